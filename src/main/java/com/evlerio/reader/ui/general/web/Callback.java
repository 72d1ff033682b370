/*
 * Success and failure listener; both methods take any number of untyped result values.
 */
package com.evlerio.reader.ui.general.web;

interface Callback
{
    void onOk(Object... resultObject);

    void onError(Object... resultObject);
}
