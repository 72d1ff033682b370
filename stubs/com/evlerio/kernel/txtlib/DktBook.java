// Stand-in for the native layout kernel: DktBook, served in Java.
package com.evlerio.kernel.txtlib;

public class DktBook {
}
