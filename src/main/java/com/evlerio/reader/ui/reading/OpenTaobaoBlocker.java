/*
 * Blocks a URI only when it is non-empty and its parsed scheme equals tbopen.
 * blockOpenThirdPartyApp always returns true.
 */
package com.evlerio.reader.ui.reading;

import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.reader.ui.general.WebWindowUrlBlocker;

public class OpenTaobaoBlocker implements WebWindowUrlBlocker {
    @Override
    public boolean shouldBlock(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        } else {
            return TextUtils.equals(Uri.parse(uri).getScheme(), "tbopen");
        }
    }

    @Override
    public boolean blockOpenThirdPartyApp() {
        return true;
    }
}
