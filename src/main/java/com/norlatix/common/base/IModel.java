package com.norlatix.common.base;

import android.content.Context;

import com.norlatix.common.data.Session;

/**
 * A data source of the payment screens, bound to a session.
 */
public interface IModel {
    String getId();

    Context getContext();

    Session getSession();
}
