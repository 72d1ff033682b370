package com.evlerio.reader.common.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * One byte range of a download, fetched from its offset into the task's temporary file. The first
 * block also makes the handshake that tells the download's length and kind. A block reports its
 * handshake, arriving data and state changes to its listener (the task).
 */
public abstract class DownloadBlock {
    public enum BlockState {
        IDLE,
        HANDSHAKING,
        DOWNLOADING,
        SUCCEEDED,
        FAILED,
        STOPPED
    }

    protected final long mOffset;
    protected final DownloadBlockListener mListener;
    protected final DownloadTask.Logger mLogger;
    private volatile boolean mStopRequested = false;
    private volatile BlockState mState = BlockState.IDLE;
    private volatile long mDownloadedLength = 0;
    protected DownloadFailCode mFailCode = DownloadFailCode.NONE;

    protected DownloadBlock(long offset, DownloadBlockListener listener, DownloadTask.Logger logger) {
        mOffset = offset;
        mListener = listener;
        mLogger = logger;
    }

    public long getOffset() {
        return mOffset;
    }

    public long getDownloadedLength() {
        return mDownloadedLength;
    }

    public BlockState getState() {
        return mState;
    }

    public DownloadFailCode getFailCode() {
        return mFailCode;
    }

    public void stop() {
        mStopRequested = true;
    }

    protected boolean isStopRequested() {
        return mStopRequested;
    }

    protected void setState(BlockState state) {
        mState = state;
        if (mListener != null) {
            mListener.onBlockStateChanged(this, state);
        }
    }

    /**
     * Opens the source at this block's offset: fills result and returns the body stream, or null
     * when the source can't be had (mFailCode tells why).
     */
    protected abstract InputStream openStream(DownloadHandshakeResult result) throws IOException;

    protected abstract DownloadHandshakeResult newHandshakeResult();

    protected abstract void closeStream();

    /**
     * Fetches the range into file (from offset to the end of the source) and returns the final
     * state: SUCCEEDED, FAILED or STOPPED.
     */
    public BlockState download(File file) {
        setState(BlockState.HANDSHAKING);
        DownloadHandshakeResult result = newHandshakeResult();
        InputStream in = null;
        RandomAccessFile out = null;
        try {
            in = openStream(result);
            if (mListener != null) {
                mListener.onHandshaked(this, result, in != null);
            }
            if (in == null) {
                if (mFailCode == DownloadFailCode.NONE) {
                    mFailCode = DownloadFailCode.SERVER_ERROR;
                }
                setState(BlockState.FAILED);
                return BlockState.FAILED;
            }
            setState(BlockState.DOWNLOADING);
            file.getParentFile().mkdirs();
            out = new RandomAccessFile(file, "rw");
            out.seek(mOffset);
            byte[] buffer = new byte[64 * 1024];
            long pos = mOffset;
            int n;
            while ((n = in.read(buffer)) >= 0) {
                if (mStopRequested) {
                    setState(BlockState.STOPPED);
                    return BlockState.STOPPED;
                }
                if (n == 0) {
                    continue;
                }
                out.write(buffer, 0, n);
                mDownloadedLength += n;
                if (mListener != null) {
                    mListener.onDataArrived(this, pos, n);
                }
                pos += n;
            }
            out.setLength(pos);
            setState(BlockState.SUCCEEDED);
            return BlockState.SUCCEEDED;
        } catch (IOException e) {
            if (mLogger != null) {
                mLogger.log("block at " + mOffset + " failed: " + e);
            }
            mFailCode = mStopRequested ? DownloadFailCode.NONE : DownloadFailCode.NETWORK_ERROR;
            BlockState state = mStopRequested ? BlockState.STOPPED : BlockState.FAILED;
            setState(state);
            return state;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
            closeStream();
        }
    }
}
