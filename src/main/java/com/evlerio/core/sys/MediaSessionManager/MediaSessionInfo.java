/*
 * Holds track details that MediaSessionManager.updateLocMsg copies into session metadata.
 */
package com.evlerio.core.sys.MediaSessionManager;

import android.graphics.Bitmap;

public class MediaSessionInfo {
    public String mSessionTitle = "";//标题
    public String mAuthor = "";//作者
    public String mAlbum = "";//专辑
    public long mDuration = 0;//总时长
    public Bitmap mBitMap = null;//图片
}
