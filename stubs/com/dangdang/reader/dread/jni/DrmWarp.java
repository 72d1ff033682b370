// Stand-in for the DangDang reader SDK: its DRM engine. This stand-in holds no book keys, so no protected book can be unlocked.
package com.dangdang.reader.dread.jni;

public class DrmWarp {
    private static final DrmWarp sInstance = new DrmWarp();
    private byte[] mEnCryptData = new byte[0];

    public static DrmWarp getInstance() {
        return sInstance;
    }

    /**
     * Keeps the certificate's key part for initBookKey.
     */
    public synchronized void enCrypt(byte[] data) {
        mEnCryptData = data == null ? new byte[0] : data.clone();
    }

    public synchronized byte[] getEnCryptData() {
        return mEnCryptData.clone();
    }

    /**
     * The length of the client's key pair whose public half certificate requests carry; -1: this
     * stand-in makes no key pair, so no certificate can be issued for it.
     */
    public int getPublicKeyN() {
        return -1;
    }

    /**
     * The public key certificate requests carry; "" as there is no key pair.
     */
    public String getPublicKey() {
        return "";
    }

    /**
     * The book's key cannot be derived here: the check fails and the book stays closed.
     */
    public boolean initBookKey(String bookPath, byte[] encryptData, String extra, boolean trial) {
        return false;
    }
}
