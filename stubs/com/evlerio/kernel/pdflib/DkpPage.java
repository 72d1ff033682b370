// Stand-in for the native layout kernel: DkpPage, served in Java.
package com.evlerio.kernel.pdflib;

public class DkpPage {
}
