/*
 * Carries text layout settings as public fields; sizes and spacings default to zero and the
 * alignment type to 3.
 */
package com.evlerio.kernel.mobilib;

public class DkmLayoutOption {
    public DkmLayoutOption(){    	
    }
    
    public double mFontSize = 0;
    public double mLineGap = 0;
    public double mParaSpacing = 0;
    public double mTabStop = 0;
    public double mIndent = 0;
    public int mAlignType = 3;
    public String mZhFontPath = "";
    public String mEnFontPath = "";
}
