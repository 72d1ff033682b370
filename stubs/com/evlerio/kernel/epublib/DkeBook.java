// Stand-in for the native layout kernel: DkeBook, served in Java.
package com.evlerio.kernel.epublib;

public class DkeBook {
}
