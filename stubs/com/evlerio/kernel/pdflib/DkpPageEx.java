// Stand-in for the native layout kernel: DkpPageEx, served in Java.
package com.evlerio.kernel.pdflib;

public class DkpPageEx {
}
