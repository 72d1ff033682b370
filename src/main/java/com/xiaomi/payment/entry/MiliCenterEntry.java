/*
 * Builds an Intent for the VIEW_MILI_CENTER action, copies any arguments into its extras, and
 * hands it to the caller's launcher; it reports itself as available in every context.
 */
package com.xiaomi.payment.entry;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MiliCenterEntry implements IEntry {
    private static final String ACTION_MILI_CENTER = "com.xiaomi.action.VIEW_MILI_CENTER";

    public void enterForResult(ContextEnterInterface contextEnter, Bundle args, int requestCode) {
        Intent intent = new Intent(ACTION_MILI_CENTER);
        // Resolution is limited to the launcher context's own package, so only a component in that
        // app can receive the action.
        intent.setPackage(contextEnter.getContext().getPackageName());
        if (args != null) {
            intent.putExtras(args);
        }
        contextEnter.enter(intent, requestCode);
    }

    public boolean available(Context context) {
        return true;
    }

    public String getId() {
        return "mibi.milicenter";
    }
}
