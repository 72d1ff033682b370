// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: the HTTP interceptor of its transport; passes requests through unchanged.
package com.xiaomi.ai.transport;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class TransportInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
