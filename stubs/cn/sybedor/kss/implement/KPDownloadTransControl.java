// Stand-in for the KSS cloud-storage SDK's download target: the file a download is written to
// (overwritten or appended to).
package cn.sybedor.kss.implement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class KPDownloadTransControl {
    private FileOutputStream mOut;
    private File mFile;

    public void init(File file, boolean overwrite) throws IOException {
        mFile = file;
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        mOut = new FileOutputStream(file, !overwrite);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        mOut.write(buffer, offset, length);
    }

    public File getFile() {
        return mFile;
    }

    public void close() {
        if (mOut != null) {
            try {
                mOut.close();
            } catch (IOException ignored) {
                // nothing left to flush
            }
            mOut = null;
        }
    }
}
