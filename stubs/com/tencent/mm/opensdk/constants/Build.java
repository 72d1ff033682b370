// Stand-in for the WeChat open SDK: the WeChat app versions that support payment and the timeline.
package com.tencent.mm.opensdk.constants;

public final class Build {
    public static final int PAY_SUPPORTED_SDK_INT = 1;
    public static final int TIMELINE_SUPPORTED_SDK_INT = 1;
}
