// Stand-in for the TwinklingRefreshLayout SDK: told when a header's finish animation ends.
package com.lcodecore.tkrefreshlayout;

public interface OnAnimEndListener {
    void onAnimEnd();
}
