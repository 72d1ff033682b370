/*
 * Contract for an entry that reports whether it can be used, names itself by id, and launches by
 * passing an Intent and request code to a launcher supplied by the caller.
 */
package com.xiaomi.payment.entry;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlatix.core.runtime.ExtensionExecutable;

public interface IEntry extends ExtensionExecutable {
    final String KEY_ARGUMENTS = "arguments";
    final String KEY_RESULT = "result";

    boolean available(Context context);

    void enterForResult(ContextEnterInterface contextEnter, Bundle bundle, int requestCode);

    String getId();

    public interface ContextEnterInterface {
        void enter(Intent intent, int requestCode);

        Context getContext();
    }
}
