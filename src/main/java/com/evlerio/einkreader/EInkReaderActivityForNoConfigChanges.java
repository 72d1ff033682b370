/*
 * Inherits everything from EInkReaderActivity unchanged under its own class name.
 */
package com.evlerio.einkreader;

public class EInkReaderActivityForNoConfigChanges extends EInkReaderActivity {
}
