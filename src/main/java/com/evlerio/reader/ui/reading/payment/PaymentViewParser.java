/*
 * Builds one view from a JSON item; type() is the item "type" handled.
 */
package com.evlerio.reader.ui.reading.payment;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public interface PaymentViewParser {
    View parse(JSONObject jsonObject, ViewGroup parent, int textColor);

    String type();
}
