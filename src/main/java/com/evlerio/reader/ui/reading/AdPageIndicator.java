/*
 * Lets a page hand out the View that shows its ad.
 */
package com.evlerio.reader.ui.reading;

import android.view.View;

/**
 * 可以提供广告View的接口
 */
public interface AdPageIndicator {
    View getAdView();
}
