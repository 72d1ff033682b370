// Stand-in for the native layout kernel: DkeDummyPage, served in Java.
package com.evlerio.kernel.epublib;

public class DkeDummyPage {
}
