// Stand-in for the native layout kernel: DktRenderer, served in Java.
package com.evlerio.kernel.txtlib;

public class DktRenderer {
}
