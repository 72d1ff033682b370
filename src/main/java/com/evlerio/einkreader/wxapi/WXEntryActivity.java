/*
 * Re-exposes the reader's WXEntryActivity under this package without changing any behaviour.
 */
package com.evlerio.einkreader.wxapi;

public class WXEntryActivity extends com.evlerio.reader.wxapi.WXEntryActivity {
}
