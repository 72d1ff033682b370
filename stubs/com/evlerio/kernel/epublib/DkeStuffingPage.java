// Stand-in for the native layout kernel: DkeStuffingPage, served in Java.
package com.evlerio.kernel.epublib;

public class DkeStuffingPage {
}
