// Stand-in for the native layout kernel: DktPage, served in Java.
package com.evlerio.kernel.txtlib;

public class DktPage {
}
