// Stand-in for the comic SDK: the answer of a chapter picture request (the picture's local file, or an error).
package com.beltevo.sdk.callback;

public interface ChapterPictureCallBack {
    void onSuccess(String absolutePath);

    void onFail(Throwable e);
}
