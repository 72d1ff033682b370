// Stand-in for the native layout kernel: DkeFlexPage, served in Java.
package com.evlerio.kernel.epublib;

public class DkeFlexPage {
}
