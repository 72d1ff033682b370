// Stand-in for the native layout kernel: DkeBookEx, served in Java.
package com.evlerio.kernel.epublib;

public class DkeBookEx {
}
