// Stand-in for the native layout kernel: DkTxtLib, served in Java.
package com.evlerio.kernel.txtlib;

public class DkTxtLib {
}
