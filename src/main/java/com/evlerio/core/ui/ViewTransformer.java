package com.evlerio.core.ui;

import android.graphics.Matrix;
import android.view.View;

/**
 * A view group that draws a child through a transform of its own. The matrix works in the
 * child's coordinates before its left/top offset.
 */
public interface ViewTransformer {
    Matrix getChildTransformMatrix(View child);
}
