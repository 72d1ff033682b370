// Stand-in for the native layout kernel: DkeErrorPage, served in Java.
package com.evlerio.kernel.epublib;

public class DkeErrorPage {
}
