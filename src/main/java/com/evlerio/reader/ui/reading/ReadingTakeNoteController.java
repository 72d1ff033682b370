package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.io.FileOutputStream;
import com.evlerio.core.io.FileSystem;
import com.evlerio.core.io.VirtualFileSystem;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.reader.domain.bookshelf.FixedInfo;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.reading.gestures.TakeNoteSettingBar;
import com.evlerio.reader.ui.reading.gestures.TakeNoteSettingResultListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ReadingTakeNoteController extends PopupsController {
    private final ReadingFeature mReadingFeature;
    private ReadingView mReadingView;
    private final String mTakeNoteLogTag = "save_note";
    private final String mWriteNoteDirName = "WriteNote";
    /**
     * True while the write view is in use; it decides whether a page change saves and reloads the
     * write view or only swaps static overlays.
     */
    private boolean mTakeNoteMode = false;
    /**
     * Set while the setting bar is shown; onCheckMenuShowing reports it, and both onHideMenu and
     * the bar's dismiss listener clear it.
     */
    private boolean mShowMenu = false;
    /**
     * Opened lazily by acquireResourceBundle and set back to null by releaseResourceBundle; every
     * access holds mResBundleLock.
     */
    private FileSystem mResBundle = null;
    private Object mResBundleLock = new Object();
    private FrameLayout mContentView;
    private TakeNoteSettingBar mTakeNoteSettingBar;
    /**
     * Strokes captured on pause or on a setting-bar refresh, used later to rebuild the write view;
     * they are not written to disk from here.
     */
    private Bitmap mLastNoteBitmap = null;
    /**
     * Null whenever no write view is attached; loadWriteView creates it on demand, and each
     * removeWriteView call here also sets it back to null.
     */
    private WriteViewInterface mWriteViewInterface = null;

    public ReadingTakeNoteController(ManagedContextBase managedContextBase, ReadingView readingView, ReadingFeature readingFeature) {
        super(managedContextBase);
        this.mReadingFeature = readingFeature;
        this.mReadingView = readingView;
        // The controller's own view is transparent and hidden; the visible note content lives in
        // the write view and in the page-view overlays.
        this.mContentView = new FrameLayout((Context) managedContextBase);
        this.mContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.mContentView.setVisibility(View.GONE);
        this.mContentView.setBackgroundColor(Color.TRANSPARENT);
        setContentView(this.mContentView);
        acquireResourceBundle();
        this.mReadingFeature.addReadingListener(new ReadingListener() {
            @Override
            public void onReadingModeChanged(ReadingFeature feature, int oldMode, int newMode) {
            }

            @Override
            public void onCurrentPageChanged(ReadingFeature feature, final PageAnchor oldAnchor, PageAnchor newAnchor) {
                // Waits until all pages are idle so the page views are laid out before they are
                // snapshotted or changed.
                ReadingTakeNoteController.this.mReadingFeature.runOnAllPagesIdle(new Runnable() {
                    @Override
                    public void run() {
                        if (ReadingTakeNoteController.this.mTakeNoteMode) {
                            // Strokes on screen still belong to the old page, so they are saved
                            // under oldAnchor's page index before the write view is redrawn for
                            // the new page.
                            if (ReadingTakeNoteController.this.mWriteViewInterface.hasWriteNote()) {
                                ReadingTakeNoteController.this.mWriteViewInterface.stopHandwritten();
                                final Bitmap writePlanBitmap = ReadingTakeNoteController.this.getWritePlanBitmap();
                                ReadingTakeNoteController.this.mWriteViewInterface.startHandwritten();
                                ReadingTakeNoteController.this.saveWriteNoteView(writePlanBitmap, oldAnchor);
                            }
                            // A second wait for the current page to be idle, so
                            // getCurrentPageBitmap captures the new page rather than the old one.
                            ReadingTakeNoteController.this.mReadingFeature.runOnCurrentPageIdle(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap writeNotePicBitmap = ReadingTakeNoteController.this.getWriteNotePicBitmap();
                                    ReadingTakeNoteController.this.loadWriteView(writeNotePicBitmap);
                                }
                            });
                            return;
                        }
                        // Outside the mode, overlays are removed from every page, and then only
                        // the current page gets its saved note back; a missing note gives null, so
                        // nothing is added.
                        ReadingTakeNoteController.this.removeCurrentPageNote();
                        Bitmap writeNotePicBitmap = ReadingTakeNoteController.this.getWriteNotePicBitmap();
                        ReadingTakeNoteController.this.loadCurrentPageNoteBitmap(writeNotePicBitmap);
                    }
                });
            }
        });
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        // On first activation, any saved note for the opening page is shown as an overlay.
        if (firstTime) {
            loadCurrentPageNoteBitmap(getWriteNotePicBitmap());
        }
        // onActivityPaused dropped the write view, so it is rebuilt here from the strokes captured
        // at pause time.
        if (this.mTakeNoteMode) {
            this.mReadingView.runOnCurrentPageIdle(new Runnable() {
                @Override
                public void run() {
                    ReadingTakeNoteController.this.loadWriteView(ReadingTakeNoteController.this.mLastNoteBitmap);
                }
            });
        }
    }

    @Override
    protected void onActivityPaused() {
        // Keeps the current strokes in memory before detaching the write view, so onActive can
        // restore them.
        if (this.mTakeNoteMode && this.mWriteViewInterface != null) {
            this.mWriteViewInterface.stopHandwritten();
            this.mLastNoteBitmap = getWritePlanBitmap();
            this.mWriteViewInterface.startHandwritten();
            this.mReadingFeature.removeWriteView();
            this.mWriteViewInterface = null;
        }
        super.onActivityPaused();
    }

    @Override
    protected boolean onBack() {
        return super.onBack();
    }

    @Override
    protected boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back in the mode saves the current page's strokes, sends the reader home and consumes
        // the key; any other key, or Back outside the mode, goes to the base class.
        if (!this.mTakeNoteMode || keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        synchronized (this) {
            this.mWriteViewInterface.stopHandwritten();
            final Bitmap writePlanBitmap = getWritePlanBitmap();
            this.mWriteViewInterface.startHandwritten();
            saveWriteNoteView(writePlanBitmap, this.mReadingFeature.getCurrentPageAnchor());
            this.mReadingFeature.getReaderContext().goHome(null);
        }
        return true;
    }

    @Override
    protected void onDeactive() {
        // Detaches the write view and closes the bundle; a later acquireResourceBundle call
        // reopens it.
        this.mReadingFeature.removeWriteView();
        this.mWriteViewInterface = null;
        releaseResourceBundle();
        super.onDeactive();
    }

    public void setTakeNoteMode(boolean takeNoteMode) {
        // While the document is not yet paginated, this only shows a toast and leaves the mode
        // unchanged.
        if (!this.mReadingFeature.getDocument().isPaginated()) {
            DkToast.makeText(getContext(), "分页中请稍后。。。", Toast.LENGTH_SHORT).show();
            return;
        }
        this.mTakeNoteMode = takeNoteMode;
        // Entering the mode turns off zoom and resets the zoom factor to 1. It removes the static
        // overlays so they do not show under the write view, then loads the write view with this
        // page's saved note.
        if (this.mTakeNoteMode) {
            this.mReadingView.getFixedPagesView().setZoomEnabled(false);
            FixedInfo fixedInfo = this.mReadingFeature.getReadingBook().getReadingPosition().getFixedInfo();
            fixedInfo.setZoomFactor(1.0f);
            ((PdfView) this.mReadingView).setPageScaleType(fixedInfo.getScaleType());
            ((PdfView) this.mReadingView).zoomAt(0, 0, 1.0f);
            removeCurrentPageNote();
            this.mReadingFeature.runOnCurrentPageIdle(new Runnable() {
                @Override
                public void run() {
                    Bitmap writeNotePicBitmap = ReadingTakeNoteController.this.getWriteNotePicBitmap();
                    ReadingTakeNoteController.this.loadWriteView(writeNotePicBitmap);
                }
            });
            DkToast.makeText(getContext(), "已进入批注模式，可以边看边做笔记了", Toast.LENGTH_LONG).show();
            return;
        }
        // Leaving the mode turns zoom back on, shows the saved note as a static overlay, and
        // detaches the write view; strokes are not saved on this path.
        this.mReadingView.getFixedPagesView().setZoomEnabled(true);
        loadCurrentPageNoteBitmap(getWriteNotePicBitmap());
        this.mReadingFeature.removeWriteView();
        this.mWriteViewInterface = null;
        DkToast.makeText(getContext(), "已退出批注，当前为阅读模式", Toast.LENGTH_LONG).show();
    }

    @Override
    protected boolean onHideMenu() {
        if (this.mShowMenu) {
            this.mTakeNoteSettingBar.dismiss();
            this.mShowMenu = false;
        }
        return super.onHideMenu();
    }

    @Override
    protected boolean onShowMenu() {
        // Only in the mode does the setting bar replace the normal menu; it is built once and
        // reused on later shows.
        if (this.mTakeNoteMode) {
            this.mShowMenu = true;
            if (this.mTakeNoteSettingBar == null) {
                this.mTakeNoteSettingBar = new TakeNoteSettingBar(getContext(), new TakeNoteSettingResultListener() {
                    @Override
                    public void refreshView() {
                        ReadingTakeNoteController.this.mWriteViewInterface.stopHandwritten();
                        ReadingTakeNoteController.this.mLastNoteBitmap = ReadingTakeNoteController.this.getWritePlanBitmap();
                        ReadingTakeNoteController.this.mWriteViewInterface.startHandwritten();
                        ReadingTakeNoteController.this.loadWriteView(ReadingTakeNoteController.this.mLastNoteBitmap);
                    }

                    @Override
                    public void setNoteViewRubber() {
                        if (ReadingTakeNoteController.this.mWriteViewInterface != null) {
                            ReadingTakeNoteController.this.mWriteViewInterface.setRubberEnable(true);
                        }
                    }

                    @Override
                    public void writeNoteViewSave() {
                        // The strokes are captured at once. Saving, leaving the mode and reopening
                        // the regular menu wait for a later main-thread turn.
                        ReadingTakeNoteController.this.mWriteViewInterface.stopHandwritten();
                        final Bitmap writePlanBitmap = ReadingTakeNoteController.this.getWritePlanBitmap();
                        ReadingTakeNoteController.this.mWriteViewInterface.startHandwritten();
                        MainThread.runLater(new Runnable() {
                            @Override
                            public void run() {
                                ReadingTakeNoteController.this.saveWriteNoteView(writePlanBitmap, ReadingTakeNoteController.this.mReadingFeature.getCurrentPageAnchor());
                                ReadingTakeNoteController.this.setTakeNoteMode(false);
                                ReadingTakeNoteController.this.mReadingFeature.requestShowMenu();
                            }
                        });
                    }

                    @Override
                    public void nextPage() {
                        ReadingTakeNoteController.this.mReadingFeature.pageDown();
                    }

                    @Override
                    public void prePage() {
                        ReadingTakeNoteController.this.mReadingFeature.pageUp();
                    }

                    @Override
                    public void setWriteStroke(WriteViewInterface.StrokeWidth strokeWidth) {
                        if (ReadingTakeNoteController.this.mWriteViewInterface != null) {
                            ReadingTakeNoteController.this.mWriteViewInterface.setHandwrittenStrokeWidth(strokeWidth);
                        }
                        ReadingTakeNoteController.this.mReadingFeature.setWriteNoteStrokeWidth(strokeWidth);
                    }
                });
                this.mTakeNoteSettingBar.setOnDismissListener(new DialogBox.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogBox dialogBox) {
                        ReadingTakeNoteController.this.mShowMenu = false;
                    }
                });
            }
            this.mTakeNoteSettingBar.show();
            return true;
        }
        return super.onShowMenu();
    }

    @Override
    protected boolean onCheckMenuShowing() {
        return this.mShowMenu;
    }

    private Bitmap getCurrentPageBitmap() {
        // Uses the reading view's current size in ARGB_8888, four bytes per pixel, and draws the
        // view into it; this becomes the write view's background.
        Bitmap createBitmap = Bitmap.createBitmap(this.mReadingView.getWidth(), this.mReadingView.getHeight(), Bitmap.Config.ARGB_8888);
        this.mReadingView.draw(new Canvas(createBitmap));
        return createBitmap;
    }

    public boolean getTakeNoteMode() {
        return this.mTakeNoteMode;
    }

    /**
     * The first call creates the write view and attaches it. Later calls reuse it, clearing its
     * strokes and redrawing the page snapshot with the given note bitmap, which may be null when
     * the page has no saved note.
     */
    private void loadWriteView(Bitmap bitmap) {
        EinkFeature einkFeature = getContext().queryFeature(EinkFeature.class);
        Bitmap currentPageBitmap = getCurrentPageBitmap();
        if (this.mWriteViewInterface == null) {
            this.mWriteViewInterface = einkFeature.createWriteViewView(currentPageBitmap, bitmap);
            this.mWriteViewInterface.setHandwrittenStrokeWidth(this.mReadingFeature.getWriteNoteStrokeWidth());
            this.mReadingFeature.addWriteView(this.mWriteViewInterface);
            return;
        }
        this.mWriteViewInterface.clearHandwrittenPanel();
        this.mWriteViewInterface.drawBackGround(currentPageBitmap, bitmap);
    }

    private void saveWriteNoteView(Bitmap bitmap, PageAnchor pageAnchor) {
        // A failed capture yields null, and nothing is written.
        if (bitmap == null) {
            return;
        }
        String notePath = "file:///writeNotes/" + this.mReadingFeature.getDocument().getPageIndex(pageAnchor);
        try {
            FileSystem fileSystem = acquireResourceBundle();
            // An existing note is deleted first. The new file is created with the bitmap's raw
            // byte count, so a 1000x1400 ARGB_8888 capture reserves 5,600,000 bytes before the PNG
            // is written.
            if (fileSystem.fileExists(notePath)) {
                fileSystem.deleteFile(notePath);
            }
            fileSystem.createFile(notePath, bitmap.getByteCount());
            FileOutputStream outputStream = fileSystem.openOutputFile(notePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            Debugger.get().printLine(LogLevel.INFO, "save_note", "save write note error");
        }
    }

    private Bitmap getWriteNotePicBitmap() {
        Bitmap bitmap;
        // Reads the note for the feature's current page index. An I/O failure gives null, and
        // BitmapFactory.decodeStream also returns null for data it cannot decode.
        String notePath = "file:///writeNotes/" + this.mReadingFeature.getCurrentPageIndex();
        try {
            InputStream inputStream = acquireResourceBundle().openInputFile(notePath);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Turns a capture IOException into a null result, which saveWriteNoteView then skips.
     */
    private Bitmap getWritePlanBitmap() {
        Bitmap bitmap;
        try {
            bitmap = this.mWriteViewInterface.getWriteNoteViewBitmap();
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    private FileSystem acquireResourceBundle() {
        synchronized (this.mResBundleLock) {
            if (this.mResBundle != null) {
                return this.mResBundle;
            }
            File externalFilesDirectory = ReaderEnv.get().getExternalFilesDirectory();
            File writeNoteDir = new File(externalFilesDirectory, "WriteNote");
            // mkdir creates one level only, so WriteNote must exist before the per-book folder is
            // made.
            if (!writeNoteDir.exists()) {
                writeNoteDir.mkdir();
            }
            String itemName = this.mReadingFeature.getReadingBook().getItemName();
            String bookUuid = this.mReadingFeature.getReadingBook().getBookUuid();
            File bookDir = new File(writeNoteDir, itemName + bookUuid);
            File bundleFile = new File(bookDir, "resources.vfs");
            if (!bookDir.exists()) {
                bookDir.mkdir();
            }
            this.mResBundle = VirtualFileSystem.open(Uri.fromFile(bundleFile).toString());
            // A failed mount is ignored, and the bundle is returned anyway.
            try {
                File notesFile = new File(bookDir, "writeNotes.bin");
                this.mResBundle.mount(notesFile.getName(), Uri.fromFile(notesFile).toString(), "file:///writeNotes");
            } catch (Throwable th) {
                // mount failures are ignored
            }
            return this.mResBundle;
        }
    }

    private void releaseResourceBundle() {
        synchronized (this.mResBundleLock) {
            if (this.mResBundle != null) {
                this.mResBundle.close();
                this.mResBundle = null;
            }
        }
    }

    /**
     * Goes through every page view and removes the first DkWriteNoteView child it finds in each
     * one.
     */
    private void removeCurrentPageNote() {
        for (DocPagePresenter docPagePresenter : this.mReadingFeature.listAllPages()) {
            FrameLayout frameLayout = (FrameLayout) docPagePresenter.getPageView();
            DkWriteNoteView dkWriteNoteView = null;
            int i = 0;
            while (true) {
                if (i >= frameLayout.getChildCount()) {
                    break;
                }
                View childAt = frameLayout.getChildAt(i);
                if (childAt instanceof DkWriteNoteView) {
                    dkWriteNoteView = (DkWriteNoteView) childAt;
                    break;
                }
                i++;
            }
            if (dkWriteNoteView != null) {
                frameLayout.removeView(dkWriteNoteView);
            }
        }
    }

    private void loadCurrentPageNoteBitmap(Bitmap bitmap) {
        int headerPaddingTop;
        if (bitmap == null) {
            return;
        }
        FrameLayout frameLayout = (FrameLayout) this.mReadingFeature.getCurrentPage().getPageView();
        if (bitmap != null) {
            DkWriteNoteView dkWriteNoteView = new DkWriteNoteView(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Only fixed mode subtracts the theme's header padding from the page height.
            if (this.mReadingFeature.inFixedMode()) {
                headerPaddingTop = this.mReadingFeature.getTheme().getPageHeaderPaddingTop();
            } else {
                headerPaddingTop = 0;
            }
            int width = frameLayout.getWidth();
            int height = frameLayout.getHeight();
            int readingViewWidth = this.mReadingView.getWidth();
            int pageHeight = this.mReadingView.getPageHeight() - headerPaddingTop;
            // Half the size difference is used as a negative margin on both sides. A 1080-wide
            // reading view over a 1000-wide page frame gives 40, so margins of -40 stretch the
            // overlay to the full 1080. The top margin also lifts by the header padding, less one
            // pixel.
            int horizontalOffset = (readingViewWidth - width) / 2;
            int verticalOffset = (pageHeight - height) / 2;
            // negative margins stretch the note view over the whole reading area
            layoutParams.setMargins(-horizontalOffset, ((-verticalOffset) - headerPaddingTop) + 1, -horizontalOffset, -verticalOffset);
            frameLayout.addView(dkWriteNoteView, layoutParams);
            ((FrameLayout) frameLayout.getParent()).setClipChildren(false);
            dkWriteNoteView.setImageBitmap(bitmap);
        }
    }
}
