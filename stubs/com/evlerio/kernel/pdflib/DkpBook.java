// Stand-in for the native layout kernel: DkpBook, served in Java.
package com.evlerio.kernel.pdflib;

public class DkpBook {
}
