// Stand-in for the Mibi payment SDK: a handle that holds nothing to release on this host.
package com.mibi.sdk;

import android.content.Context;

public class MibiFactory {
    public interface Mibi {
        void release();
    }

    private static final Mibi sMibi = new Mibi() {
        @Override
        public void release() {
            // nothing is held by the stand-in
        }
    };

    public static Mibi getMibi(Context context) {
        return sMibi;
    }
}
