// Stand-in for the native layout kernel: DkePage, served in Java.
package com.evlerio.kernel.epublib;

public class DkePage {
}
