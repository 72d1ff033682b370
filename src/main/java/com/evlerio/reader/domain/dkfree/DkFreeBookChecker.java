/*
 * Decides whether a book should send the reader to the companion free app. It combines the book's
 * owner and authorized-device data with a gate: the early-access flag is on, the user is not VIP,
 * the device runs MIUI, and this is not the first installed version. Each qualifying countDown
 * call raises a per-book counter kept in ReaderEnv. shouldGoToDkFree turns true once that counter
 * reaches the threshold. The class also acts as the early-access feature keyed goto_dkfree, with
 * default value 0.
 */
package com.evlerio.reader.domain.dkfree;

import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.bookshelf.EpubBook;
import com.evlerio.reader.domain.bookshelf.SerialDetail;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.store.DkStoreFictionDetail;
import com.evlerio.reader.domain.user.DkEarlyAccessManager;

public class DkFreeBookChecker implements DkEarlyAccessManager.EarlyAccessFeature{
    public static final String GROUP_NAME = "goto_dkfree";
    /**
     * A stored count of 4 makes shouldGoToDkFree false; a count of 5 or more makes it true.
     */
    private static final int COUNTDOWN_THRESHOLD = 5;
    public boolean shouldGoToDkFree(Book book) {
        return checkIfDkFreeHasSameFreeBook(book) && support() && ReaderEnv.get().getGoToDkFreeCountdown(book.getBookUuid()) >= COUNTDOWN_THRESHOLD;
    }

    /**
     * Counts only under the same book and gate checks that shouldGoToDkFree uses, so a book that
     * can never qualify never accumulates a count.
     */
    public void countDown(Book book) {
        if (checkIfDkFreeHasSameFreeBook(book) && support()) {
            int countdown = ReaderEnv.get().getGoToDkFreeCountdown(book.getBookUuid());
            ReaderEnv.get().setGoToDkFreeCountdown(book.getBookUuid(), countdown + 1);
        }
    }

    /**
     * A missing serial detail, an owner other than 3 or 4, or a null device list all end in the
     * final false.
     */
    public boolean checkIfDkFreeHasSameFreeBook(Book book) {
        // 只检查非 VIP 免费的 Epub 书
        if (!(book instanceof EpubBook) || book.isVipFree()) {
            return false;
        }
        EpubBook epubBook = (EpubBook) book;
        // 连载书需归属 3 或 4，且授权设备中包含 105
        if (epubBook.isDkStoreBook() && epubBook.isSerial()) {
            SerialDetail detail = epubBook.getSerialDetail();
            if (detail != null){
                if (detail.mOwner == 3 || detail.mOwner == 4) {
                    if (detail.mAuthDevice != null){
                        return detail.mAuthDevice.contains(105);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Store-detail variant of the check above. A null fiction counts as not VIP-free, and a null
     * device list gives false.
     */
    public boolean checkIfDkFreeHasSameFreeBook(DkStoreFictionDetail detail) {
        // 只检查非 VIP 免费的书
        if (detail != null && (detail.getFiction() == null || !detail.getFiction().isVipFree())) {
            if (detail.getAuthDeviceList()!=null){
                return detail.getAuthDeviceList().contains(105) && (detail.getOwner() == 3 || detail.getOwner() == 4);
            }
        }

        return false;
    }

    /**
     * True when a store serial EPUB's local detail lacks what the checks above need: the detail is
     * missing, the owner is -1, or the device list is null or empty. Non-EPUB and non-serial books
     * give false.
     */
    public boolean checkIfLocalDetailIncomplete(DkBook book) {
        if (!(book instanceof EpubBook)){
            return false;
        }
        EpubBook epubBook = (EpubBook) book;

        if (epubBook.isDkStoreBook() && epubBook.isSerial()) {
            SerialDetail detail = epubBook.getSerialDetail();
            return detail == null || detail.mOwner == -1 || detail.mAuthDevice == null || detail.mAuthDevice.isEmpty();
        }
        return false;
    }
    @Override
    public String featureKey() {
        return GROUP_NAME;
    }

    @Override
    public int defaultFeatureValue() {
        return 0;
    }

    @Override
    public boolean support() {
        // All four conditions must hold for the feature to apply.
        return DkEarlyAccessManager.get().support(this) && !DkUserPrivilegeManager.get().isCurrentUserVip() && ReaderEnv.get().onMiui()
                && !ReaderEnv.get().isFirstInstalledVersion();

    }
}
