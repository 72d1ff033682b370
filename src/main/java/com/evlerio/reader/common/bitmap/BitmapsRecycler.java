package com.evlerio.reader.common.bitmap;

/**
 * Callback invoked by BitmapUtils.recycleBitmaps for each registered recycler; BitmapUtils itself
 * only sends OutOfMemory.
 */
public interface BitmapsRecycler {
    /**
     * 回收位图的原因。
     * <p>
     * 应用释放：应用退出的时候释放不必要的缓存。
     *<p>
     * 内存不足：系统内存不足的时候释放不必要的缓存。
     * </p>
     */
    public static enum RecycleReason {
        ApplicationExit, OutOfMemory, LowMemory,
    }

    /**
     * <p>
     * 回收位图的回调。
     * </p>
     */
    public void recycleBitmaps(RecycleReason reason);
}
