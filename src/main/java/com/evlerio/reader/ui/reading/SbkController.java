/*
 * Drives reading of an SBK serial book on top of SerialController, which calls the factory methods
 * here for the SBK view, interaction controller, feature object, layout parameters and render
 * parameters. Once the current page is ready, it works out the chapter number and
 * page-within-chapter text for the SbkView from the page's start anchor. The inner feature class
 * answers chapter queries from the SbkDocument and fixes several reading options. When the open
 * book item changes, it refreshes the cached book fields and reloads pages. While attached to its
 * stub, the controller is registered with NetworkMonitor.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.app.OkCancelDialog;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookContent;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.bookshelf.ReadingPosition;
import com.evlerio.reader.domain.bookshelf.SbkBook;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.SinglePageDrawable;
import com.evlerio.reader.domain.document.sbk.SbkCharAnchor;
import com.evlerio.reader.domain.document.sbk.SbkDocument;
import com.evlerio.reader.domain.document.sbk.SbkDocumentListener;
import com.evlerio.reader.domain.document.sbk.SbkLayoutParams;
import com.evlerio.reader.domain.document.sbk.SbkRenderParams;
import com.evlerio.reader.domain.document.sbk.SbkSinglePageDrawable;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.PagesView;
import com.evlerio.readercore.R;

public class SbkController extends SerialController implements SbkDocumentListener {
    protected PageAnimationMode mPageAnimationMode;
    /**
     * These initialisers run after the superclass constructor returns, so mReadingBook must
     * already be set by then. Both values are read only once, and onItemChanged does not refresh
     * them later.
     */
    private final boolean mSupportsAd = this.mReadingBook.getHasAd();
    private final boolean mVipFree = this.mReadingBook.isVipFree();

    public SbkController(ManagedContextBase context, Book book, Anchor countingFrom) {
        super(context, book, countingFrom);
    }

    @Override
    protected ReadingInteractionController newInteractionController() {
        return new SbkInteractionController(getContext(), this.mReadingFeature, this.mReadingView);
    }

    @Override
    protected ReadingView newReadingView() {
        return new SbkView(getContext(), this);
    }

    @Override
    protected ReadingFeatureImpl newReadingFeature() {
        return new SbkReadingFeatureImpl();
    }

    @Override
    protected DocLayoutParams newDocLayoutParams() {
        SbkLayoutParams docLayoutParams = new SbkLayoutParams();
        initDocLayoutParams(docLayoutParams);
        return docLayoutParams;
    }

    @Override
    protected DocRenderParams newDocRenderParams() {
        SbkRenderParams docRenderParams = new SbkRenderParams();
        initDocRenderParams(docRenderParams);
        return docRenderParams;
    }

    @Override
    protected void initDocRenderParams(DocRenderParams docRenderParams) {
        super.initDocRenderParams(docRenderParams);
        // Set after the superclass defaults so the transparent flag overrides whatever they chose.
        docRenderParams.mTransparent = true;
    }

    @Override
    protected PageAnchor getPageAnchor(ContentEntry tocEntry) {
        return this.mDocument.getSinglePageAnchor(tocEntry.getContentAnchor());
    }

    @Override
    protected float getPagePercentPos(PageAnchor pageAnchor) {
        // Scales the document's page position by 100; for example, 0.25 becomes 25.0.
        return sbkDoc().getPagePosition(pageAnchor) * 100.0f;
    }

    @Override
    protected void fillCurrentReadingPosition(ReadingPosition position) {
        super.fillCurrentReadingPosition(position);
        // The fixed-info object is taken from the feature and changed in place. The orientation
        // and animation mode are written onto it, so the saved position records them.
        position.mFixedInfo = this.mReadingFeature.getCurrentFixedInfo();
        position.mFixedInfo.setReadingOrientation(this.mReadingFeature.isLandscapeOriented() ? ReadingOrientation.LANDSCAPE : ReadingOrientation.PORTRAIT);
        position.mFixedInfo.setPageAnimationMode(this.mReadingFeature.getPageAnimationMode());
    }

    @Override
    protected void onCurrentPageReady(PagesView.PagePresenter pagePresenter) {
        super.onCurrentPageReady(pagePresenter);
        // Both casts assume the current page drawable is an SbkSinglePageDrawable whose start
        // anchor is an SbkCharAnchor; any other type throws ClassCastException.
        SbkCharAnchor charAnchor = (SbkCharAnchor) ((SbkSinglePageDrawable) this.mReadingFeature.getCurrentPageDrawable()).getPageAnchor().getStartAnchor();
        long paraIndex = charAnchor.getParaIndex();
        long chapterIndex = charAnchor.getChapterIndex();
        int chapterPageCount = (int) sbkDoc().getChapterPageCount(chapterIndex);
        // The page number within the chapter is the paragraph index plus one, and the chapter
        // label is the chapter index plus one. For example, paraIndex 2 and chapterIndex 0 in a
        // 10-page chapter give chapter 1 and "3 / 10".
        long chapterPageIndex = 1 + paraIndex;
        // A chapter page count below 1, or a negative paragraph index, sends code 4 with empty
        // strings instead of code 0 with text.
        if (Math.min(chapterPageIndex, (long) chapterPageCount) < 1) {
            ((SbkView) this.mReadingView).setChapterInfo(4, "", "");
            return;
        }
        ((SbkView) this.mReadingView).setChapterInfo(0, String.format(getString(R.string.reading__comic_view__chapter), Long.valueOf(1 + chapterIndex)), String.format("%d / %d", Long.valueOf(chapterPageIndex), Integer.valueOf(chapterPageCount)));
    }

    @Override
    protected void askPullSerialStuffsByMobileNetwork(final Runnable allowPull, final Runnable disallowPull) {
        ConfirmDialogBox dlg = new ConfirmDialogBox(getContext());
        dlg.setTitle(R.string.reading__pull_comic_by_mobile_network_dlg__title);
        dlg.setPrompt(R.string.reading__pull_comic_by_mobile_network_dlg__prompt);
        dlg.setOkLabel(R.string.general__shared__allow);
        dlg.setCancelLabel(R.string.general__shared__disallow);
        dlg.open(new OkCancelDialog.OnOkCancelListener() {
            @Override
            public void onOk(OkCancelDialog dialog) {
                allowPull.run();
            }

            @Override
            public void onCancel(OkCancelDialog dialog) {
                disallowPull.run();
            }
        });
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // Registration is paired with the removal in onDetachFromStub, so NetworkMonitor only
        // calls this controller while it is attached.
        NetworkMonitor.get().addNetworkListener(this);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        NetworkMonitor.get().removeNetworkListener(this);
    }

    protected SbkDocument sbkDoc() {
        return (SbkDocument) this.mDocument;
    }

    /**
     * Left empty, so no orientation change is applied for this book type.
     */
    @Override
    protected void applyReadingOrientation() {
    }

    @Override
    protected int maxPrepullSerialChapters() {
        // Returns 2 as the serial prepull limit that SerialController asks for.
        return 2;
    }

    /**
     * The feature object the reading UI queries. Chapter answers come from sbkDoc(), ad and VIP
     * answers come from the flags captured at construction, and zoom, couple-page and fixed mode
     * are answered with constants.
     */
    protected class SbkReadingFeatureImpl extends SerialController.SerialFeatureImpl {
        protected SbkReadingFeatureImpl() {
            super();
        }

        @Override
        public boolean supportsAd() {
            return SbkController.this.mSupportsAd;
        }

        @Override
        public boolean supportsZoom() {
            return true;
        }

        @Override
        public boolean supportsCouplePageMode() {
            return false;
        }

        @Override
        public boolean inFixedMode() {
            return false;
        }

        @Override
        public void setFixedMode(boolean fixed) {
        }

        @Override
        public View queryAdView(Context context) {
            // Returns no ad view even when supportsAd() is true.
            return null;
        }

        @Override
        public boolean vipFree() {
            return SbkController.this.mVipFree;
        }

        @Override
        public long getChapterCount() {
            return SbkController.this.sbkDoc().getChapterCount();
        }

        @Override
        public long getChapterIndex(SinglePageDrawable pageDrawable) {
            return ((SbkSinglePageDrawable) pageDrawable).getChapterIndex();
        }

        @Override
        public long[] getChapterIndices(PageAnchor anchor) {
            // The anchor must first be made strong and then waited on. If either step fails, an
            // empty array is returned.
            if (!SbkController.this.mDocument.makeAnchorStrong(anchor) || !anchor.waitForStrong()) {
                return new long[0];
            }
            SbkCharAnchor startSbkAnchor = (SbkCharAnchor) anchor.getStartAnchor();
            SbkCharAnchor endSbkAnchor = (SbkCharAnchor) anchor.getEndAnchor();
            // A page inside chapter 3 gives {3}, and a page running from chapter 3 into chapter 4
            // gives {3, 4}. Chapters between the start and end anchors are never listed.
            if (startSbkAnchor.getChapterIndex() == endSbkAnchor.getChapterIndex()) {
                return new long[]{startSbkAnchor.getChapterIndex()};
            }
            return new long[]{startSbkAnchor.getChapterIndex(), endSbkAnchor.getChapterIndex()};
        }

        @Override
        public String getChapterId(long chapterIndex) {
            return SbkController.this.sbkDoc().getChapterId(chapterIndex);
        }

        @Override
        public String getChapterName(long chapterIndex) {
            ContentEntry root = SbkController.this.sbkDoc().getContentTable().findChapterEntry(chapterIndex);
            // Falls back to an empty title when the content table has no entry for the index.
            return root == null ? "" : root.getTitle();
        }

        @Override
        public boolean checkSerialChapterLoaded(long chapterIndex) {
            return !SbkController.this.sbkDoc().isChapterMissing(chapterIndex);
        }

        @Override
        public boolean inNightMode() {
            return SbkController.this.getContext().queryFeature(ReaderFeature.class).inNightMode();
        }

        @Override
        public ReadingTheme getReadingTheme() {
            // Always returns THEME19, whatever theme is set elsewhere.
            return ReadingTheme.THEME19;
        }

        @Override
        public int getPageTextColor() {
            return getBodyColor();
        }

        @Override
        public PageAnimationMode getPageAnimationMode() {
            // For vertical comics the field is overwritten with VSCROLL on every read, so a mode
            // passed to setPageAnimationMode never takes effect for them.
            if (SbkController.this.mReadingBook.getBookContent() == BookContent.VERTICAL_COMIC) {
                SbkController.this.mPageAnimationMode = PageAnimationMode.VSCROLL;
            }
            return SbkController.this.mPageAnimationMode;
        }

        @Override
        public void setPageAnimationMode(PageAnimationMode mode) {
            SbkController.this.mPageAnimationMode = mode;
        }

        @Override
        public void onItemChanged(BookshelfItem item, final int changedFlags) {
            super.onItemChanged(item, changedFlags);
            // Only changes to the book being read trigger the refresh below.
            if (item == SbkController.this.mReadingBook) {
                // The work waits until all pages are idle, and the mQuit check stops it if the
                // controller quit in the meantime.
                runOnAllPagesIdle(new Runnable() {
                    @Override
                    public void run() {
                        if (!SbkController.this.mQuit) {
                            SbkDocument doc = SbkController.this.sbkDoc();
                            // Refreshes the cached book type, limit type and certificate expiry
                            // from the changed book item.
                            SbkController.this.mReadingType = SbkController.this.mReadingBook.getBookType();
                            SbkController.this.mReadingLimitType = SbkController.this.mReadingBook.getLimitType();
                            SbkController.this.mReadingExpiryTime = ((DkBook) SbkController.this.mReadingBook).getCertExpiryTime();
                            // Flag 2048 together with a chapter change against the manifest
                            // triggers a reload. If the chapter count differs, the document is
                            // reopened and pages reload at once; otherwise pages only reload when
                            // idle.
                            if (DkBook.checkAnyChanged(changedFlags, 2048) && ((SbkBook) SbkController.this.mReadingBook).anySerialChapterChanged(doc.getManifest())) {
                                if (doc.getChapterCount() != ((SbkBook) SbkController.this.mReadingBook).getSerialChapterCount()) {
                                    doc.open(null);
                                    SbkReadingFeatureImpl.this.reloadPages(true);
                                } else {
                                    SbkReadingFeatureImpl.this.reloadPagesOnIdle(true);
                                }
                            }
                            if (Book.checkAnyChanged(changedFlags, 16)) {
                                SbkReadingFeatureImpl.this.reloadPagesOnIdle(true);
                            }
                        }
                    }
                });
            }
        }
    }
}
