/*
 * Builds the reading navigation panel: a tab bar above a TabFlipperView whose pages are a
 * table-of-contents list with a download row, a bookmark list and, for every format but SBK, a
 * notes list with an export row. init loads the document's content table into mContentTable once
 * and sets the colors. updateToc then finds the entry for the current reading position on a pooled
 * thread and highlights and scrolls to it on the main thread. refreshAnnotations sorts the book's
 * annotations by start anchor and pairs each with its content entry for the two AnnotationAdapter
 * subclasses. Taps move the reader through ReadingFeature, while long presses and export go to the
 * OnCommandListener. While attached, the view also follows bookshelf transfer progress so the
 * download state shown stays current.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.OkCancelDialog;
import com.evlerio.core.sys.CurrentThread;
import com.evlerio.core.sys.IdleRunnable;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.core.ui.ExpandableListAdapter;
import com.evlerio.core.ui.ItemsAdapterBase;
import com.evlerio.core.ui.ItemsView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookFormat;
import com.evlerio.reader.domain.bookshelf.BookPackageType;
import com.evlerio.reader.domain.bookshelf.Bookmark;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.Comment;
import com.evlerio.reader.domain.bookshelf.CommentColorManager;
import com.evlerio.reader.domain.bookshelf.EpubBook;
import com.evlerio.reader.domain.bookshelf.Idea;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.ContentTable;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.DocumentListener;
import com.evlerio.reader.domain.document.FindTextResult;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.epub.EpubContentEntry;
import com.evlerio.reader.domain.document.epub.EpubDocument;
import com.evlerio.reader.domain.document.epub.EpubResource;
import com.evlerio.reader.domain.document.pdf.PdfDocument;
import com.evlerio.reader.domain.document.txt.TxtDocument;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.DkListPager;
import com.evlerio.reader.ui.general.DkListView;
import com.evlerio.reader.ui.general.DkTextView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.TabFlipperHelper;
import com.evlerio.reader.ui.general.TabFlipperView;
import com.evlerio.readercore.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * Receives bookshelf transfer progress through LocalBookshelf.OnBookTransferInProgressListener. It
 * is registered in onAttachedToWindow and removed in onDetachedFromWindow, so callbacks only
 * arrive while the view is in a window.
 */
public class NavigationView extends LinearLayout implements LocalBookshelf.OnBookTransferInProgressListener {

    private final ReadingFeature mReadingFeature;
    private final OnCommandListener mListener;

    /**
     * Stays null until init loads it, and is set back to null when the document content changes.
     * Every refresh path checks it for null first, and the TOC adapter reads it directly.
     */
    private ContentTable mContentTable = null;
    /**
     * The entry drawn with the highlight style. updateToc sets it on the main thread, and getView
     * compares it by identity, so it must be the same object the content table holds.
     */
    private ContentEntry mHighlightEntry = null;
    /**
     * True when at least one top-level entry has children. This switches TocAdapter between
     * grouped mode (groups with flattened descendants) and flat mode (top-level entries only).
     */
    private boolean mHasSubContentEntry = false;

    /**
     * The theme's page header height plus 15dp on e-ink devices; the tab bar is given exactly this
     * height.
     */
    private final int mTabBarHeight;
    private final TabFlipperView mFlipperView;
    private final NavigationBottomView mDownloadRootView;

    private final DkListView mTocListView;
    private final ExpandableListAdapter mTocAdapter;
    private final DkListView mBookmarkListView;
    private final DkListView mNoteListView;
    private final View mExportRootView;
    private final TextView mExportView;

    private final NavigationTabBarView mTabBarView;
    private final TabFlipperHelper mFlipperHelper;


    public NavigationView(Context context, ReadingFeature readingFeature, OnCommandListener listener) {
        super(context);
        setOrientation(VERTICAL);

        this.mReadingFeature = readingFeature;
        this.mListener = listener;

        // The tab bar's top padding is the theme's header top padding plus an extra 15dp on e-ink.
        // For example, 24px from the theme plus 15dp at density 2 gives 54px.
        int theme_padding_offset_top = ManagedContext.of(getContext()).queryFeature(ThemeFeature.class).getTheme().getPageHeaderPaddingTop();
        int footer_default_height_for_eink = DkApp.get().forEInk() ? UiUtils.dip2px(getContext(), 15) : 0;
        int paddingTop_suit_in_eink = theme_padding_offset_top + footer_default_height_for_eink;

        int theme_footer_height = ManagedContext.of(getContext()).queryFeature(ThemeFeature.class).getTheme().getPageHeaderHeight();
        int navi_footer_default_height_for_eink = DkApp.get().forEInk() ? UiUtils.dip2px(getContext(), 15) : 0;
        // Uses the same e-ink extra as the top padding, so on e-ink the bar grows by as much as
        // its content is pushed down.
        mTabBarHeight = theme_footer_height + navi_footer_default_height_for_eink;
        //TabBar
        mTabBarView = new NavigationTabBarView(context);
        // The tab icons are inset 45dp on the left and right. There is no bottom padding, so the
        // icons sit on the bar's lower edge.
        mTabBarView.setPadding(UiUtils.dip2px(getContext(), 45), paddingTop_suit_in_eink,
                UiUtils.dip2px(getContext(), 45), 0);
        this.addView(mTabBarView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, mTabBarHeight));
        //Content
        mFlipperView = new TabFlipperView(getContext());
        // A height of 0 with weight 1 makes the flipper take all vertical space left under the tab
        // bar. updatePadding later replaces these params with MATCH_PARENT ones that keep the same
        // side margins.
        LinearLayout.LayoutParams flipLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,
                0, 1.0f);
        int paddingLeftAndRight = mReadingFeature.getTheme().getPagePaddingLeft();
        flipLayoutParam.setMargins(paddingLeftAndRight, 0, paddingLeftAndRight, 0);
        addView(mFlipperView, flipLayoutParam);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        //目录、书签、笔记Tab
        final ImageView tocTabView = (ImageView) inflater.inflate(R.layout.reading__navigation_tab_view, this, false);
        tocTabView.setContentDescription(getResources().getString(R.string.reading__shared__toc));
        tocTabView.setImageResource(R.drawable.reading__navigation_view__toc);
        final ImageView bookmarkTabView = (ImageView) inflater.inflate(R.layout.reading__navigation_tab_view, this, false);
        bookmarkTabView.setContentDescription(getResources().getString(R.string.reading__shared__bookmarks));
        bookmarkTabView.setImageResource(R.drawable.reading__navigation_view__mark);
        final ImageView noteTabView = (ImageView) inflater.inflate(R.layout.reading__navigation_tab_view, this, false);
        noteTabView.setContentDescription(getResources().getString(R.string.reading__shared__annotations));
        noteTabView.setImageResource(R.drawable.reading__navigation_view__note);
        //目录列表
        DkListPager tocListPager;
        LinearLayout tocView = new LinearLayout(getContext());
        tocView.setOrientation(VERTICAL);
        // This anonymous subclass turns off child clipping on each cell it creates, so cell
        // content may draw past the cell's bounds.
        mTocListView = new DkListView(getContext()) {
            @Override
            protected ItemCellView newCellView() {
                ItemCellView cell = super.newCellView();
                cell.setClipChildren(false);
                return cell;
            }
        };
        mTocListView.setSeekEnabled(true);
        mTocListView.setRowSpacing(0);
        mTocAdapter = new TocAdapter();
        // Lets several groups be expanded at the same time, so expanding the current chapter's
        // group in updateToc does not collapse the others.
        mTocAdapter.supportMuiltExpand(true);
        mTocListView.setAdapter(mTocAdapter);
        // Runs updateToc again only when the list's bottom edge moves, so the highlighted entry is
        // scrolled back into view after a height change. A relayout with the same bottom skips the
        // trip to the worker thread.
        mTocListView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                if (bottom == oldBottom) {
                    return;
                }
                updateToc();
            }
        });
        // A tap on a group header jumps to that top-level entry. Returning true reports the click
        // as handled. jump also calls backToReading, so backToReading runs twice on this path.
        mTocAdapter.setOnGroupClickListener(new ExpandableListAdapter.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(View view, int groupPosition) {
                mReadingFeature.backToReading();
                ContentEntry contentEntry = (ContentEntry) ((ExpandableListAdapter) mTocListView.getAdapter())
                        .getGroup(groupPosition);
                jump(contentEntry);
                return true;
            }
        });
        mTocListView.setOnItemClickListener(new ItemsView.OnItemClickListener() {
            @Override
            public void onItemClick(ItemsView items, View view, int position) {
                // Maps the flat list position to a pair of indexes: index 0 is the group and index
                // 1 is the child inside it, which getChild then turns into an entry.
                int[] groupPosition = mTocAdapter.getGroupPosition(position);
                ContentEntry contentEntry = (ContentEntry) ((ExpandableListAdapter) mTocListView.getAdapter())
                        .getChild(groupPosition[0], groupPosition[1]);
                jump(contentEntry);
            }
        });
        tocListPager = new DkListPager(getContext());
        tocListPager.setListView(mTocListView);
        // The pager takes weight 1, so the download row added below at a later step keeps its own
        // height at the bottom of the TOC page.
        tocView.addView(tocListPager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                0, 1.0f));

        // Inflated with tocView as parent only to build its layout params, without attaching. It
        // is added under the pager at a later step and also registered as a transfer listener
        // while attached.
        mDownloadRootView = (NavigationBottomView) LayoutInflater.from(context).inflate(R.layout.reading__download_chapters_view, tocView, false);
        mDownloadRootView.setReadingFeature(mReadingFeature);
        // Only store books that are not CM books react. A running download is paused. A serial
        // book whose download is delayed or paused is resumed, with a confirmation first on a
        // mobile connection. Any other case falls through to ChapterFeature.downloadChapters,
        // which needs mReadingFeature to be a ChapterFeature, or the cast throws.
        mDownloadRootView.setDownLoadRunnable(new Runnable() {
            @Override
            public void run() {
                final Book readingBook = mReadingFeature.getReadingBook();
                if (!readingBook.isDkStoreBook()) {
                    return;
                }
                if (readingBook.isCmBook()) {
                    return;
                }
                if (readingBook.isDownloading()) {
                    readingBook.pauseDownload();
                } else {
                    if (readingBook.isSerial() && (readingBook.isDownloadDelayed() || readingBook.isDownloadPaused())) {
                        // On a mobile connection the resume waits for the user. Cancel does
                        // nothing, and OK resumes with false flags instead of the true ones used
                        // otherwise.
                        if (NetworkMonitor.get().isMobileConnected()) {
                            final ConfirmDialogBox downloadPrompt = new ConfirmDialogBox(getContext());
                            downloadPrompt.setOkLabel(R.string.general__shared__continue);
                            downloadPrompt.setCancelLabel(R.string.general__shared__cancel);
                            downloadPrompt.setTitle(R.string.bookshelf__book__download_dialog__title);
                            downloadPrompt.setPrompt(R.string.bookshelf__book__download_dialog__serial_prompt);
                            downloadPrompt.open(new OkCancelDialog.OnOkCancelListener() {

                                @Override
                                public void onOk(OkCancelDialog dialog) {
                                    readingBook.resumeDownload(false, new Optional<>(false));
                                }

                                @Override
                                public void onCancel(OkCancelDialog dialog) {
                                }
                            });
                        } else {
                            readingBook.resumeDownload(true, new Optional<>(true));
                        }
                    } else {
                        ((ChapterFeature) mReadingFeature).downloadChapters();
                    }
                }
                // Runs right after the action is started, even while the confirmation dialog is
                // still open. So the export row reflects the current note count, not the download
                // result.
                updateOperationView();
            }
        });
        tocView.addView(mDownloadRootView);
        //书签列表
        DkListPager bookmarkListPager;
        mBookmarkListView = new DkListView(getContext());
        mBookmarkListView.setAdapter(new BookmarkAdapter());
        mBookmarkListView.setOnItemClickListener(new ItemsView.OnItemClickListener() {
            @Override
            public void onItemClick(ItemsView items, View view, int position) {
                mReadingFeature.backToReading();
                // Bookmarks are reached by page only, through their start anchor. Notes, by
                // contrast, scroll the full annotated range into view.
                Annotation mark = (Annotation) items.getAdapter().getItem(position);
                mReadingFeature.gotoPage(mark.getStartAnchor());
            }
        });
        mBookmarkListView.setOnItemLongPressListener(new ItemsView.OnItemLongPressListener() {
            @Override
            public void onItemLongPress(ItemsView items, View view, int position) {
                AnnotationAdapter adapter = (AnnotationAdapter) items.getAdapter();
                // Passes the adapter's whole sorted list together with the pressed bookmark, so
                // the listener can act on that item in context.
                mListener.onBookmarkLongClick(adapter.mAnnotations, (Bookmark) adapter.getItem(position));
            }
        });
        bookmarkListPager = new DkListPager(getContext());
        bookmarkListPager.setListView(mBookmarkListView);
        //笔记列表
        LinearLayout noteView;
        DkListPager noteListPager;
        noteView = new LinearLayout(getContext());
        noteView.setOrientation(LinearLayout.VERTICAL);
        mNoteListView = new DkListView(getContext());
        mNoteListView.setAdapter(new CommentAdapter());
        mNoteListView.setOnItemClickListener(new ItemsView.OnItemClickListener() {
            @Override
            public void onItemClick(ItemsView items, View view, int position) {
                mReadingFeature.backToReading();
                Annotation comment = (Annotation) items.getAdapter().getItem(position);
                // Both anchors are cast to CharAnchor, so every item in the notes list must carry
                // character anchors. The document turns the pair into one text anchor, which the
                // reader scrolls into view smoothly.
                mReadingFeature.requestTextViewableSmoothly(mReadingFeature.getDocument().getTextAnchor(
                        (CharAnchor) comment.getStartAnchor(), (CharAnchor) comment.getEndAnchor()));
            }
        });
        mNoteListView.setOnItemLongPressListener(new ItemsView.OnItemLongPressListener() {
            @Override
            public void onItemLongPress(ItemsView items, View view, int position) {
                AnnotationAdapter adapter = (AnnotationAdapter) items.getAdapter();
                mListener.onCommentLongClick(adapter.mAnnotations, (Annotation) adapter.getItem(position));
            }
        });
        noteListPager = new DkListPager(getContext());
        noteListPager.setListView(mNoteListView);
        noteView.addView(noteListPager, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1.0f));
        // Inflated against noteView for its layout params only. It starts hidden, and
        // updateOperationView shows it once the notes adapter has items.
        mExportRootView = LayoutInflater.from(context).inflate(R.layout.reading__export_comments_view, noteView, false);
        mExportView = (TextView) mExportRootView.findViewById(R.id.reading__export_comments_view__text);
        mExportView.setText(R.string.reading__export_comments_view__export);
        mExportRootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnnotationAdapter adapter = (AnnotationAdapter) mNoteListView.getAdapter();
                // Sends the two parallel lists held by the notes adapter, where entries[i] is the
                // chapter of annotations[i], so the export can be grouped by chapter.
                mListener.onExportComments(adapter.mAnnotations, adapter.mEntries);
            }
        });
        mExportRootView.setVisibility(GONE);
        noteView.addView(mExportRootView);

        updatePadding();

        // Pages are added in order, so index 0 is the TOC, 1 is bookmarks and, when present, 2 is
        // notes. setShowingChild(0) and selectTab(0) depend on the TOC being first.
        mFlipperHelper = new TabFlipperHelper(mTabBarView, mFlipperView, null);
        mFlipperHelper.addPage(tocTabView, tocView);
        mFlipperHelper.addPage(bookmarkTabView, bookmarkListPager);

        // SBK books get no notes tab, so their flipper has only two pages and the notes list is
        // built but never shown.
        boolean isSbk = mReadingFeature.getReadingBook().getBookFormat() == BookFormat.SBK;
        if (!isSbk) {
            mFlipperHelper.addPage(noteTabView, noteView);
        }

        mFlipperHelper.setShowingChild(0);
        mFlipperHelper.setOnFlipListener(new TabFlipperView.TabListener() {
            @Override
            public void onFlip(int prevChildIndex, int currChildIndex) {
            }

            @Override
            public void onScroll(float ratio, int offset) {
                // Only the scroll ratio is forwarded, so the tab bar can move its indicator while
                // the pages are dragged; onFlip does nothing.
                mTabBarView.onScroll(ratio);
            }
        });

        mReadingFeature.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void onDocOpened(Document document) {
            }

            @Override
            public void onDocOpenFailed(Document document) {
            }

            @Override
            public void onDocClosed(Document document) {
            }

            // Clearing the table before init forces init to load a new content table and recompute
            // mHasSubContentEntry, instead of keeping entries from the old content.
            @Override
            public void onDocContentChanged(Document document) {
                mContentTable = null;
                init();
            }

            @Override
            public void onPaginating(Document document) {
            }

            @Override
            public void onPageCountChanged(Document document) {
            }

            @Override
            public void onFindTextCompleted(Document document, FindTextResult result) {
            }
        });
        // On e-ink the notes list gets a dashed divider, and drag and fling between pages are
        // turned off, so pages change only through the tab bar.
        if (ReaderEnv.get().forEInk()) {
            mNoteListView.setRowDivider(getResources().getDrawable(R.drawable.general__shared__dash_line_light));
            mFlipperView.canDragFling(false);
            mFlipperView.canHorzDrag(false);
        }
    }

    /**
     * Must run before the lists show data. refreshAnnotations and refreshChapter do nothing while
     * mContentTable is null, and the TOC adapter reads the table directly.
     */
    public void init() {
        // Sets the color fields first, so the adapters invalidated by the steps below draw with
        // the theme colors instead of 0.
        setTheme(null, 0);
        if (mContentTable == null) {
            mContentTable = getDocument().getContentTable();
            mHasSubContentEntry = false;
            // Stops at the first top-level entry with children. A table with no top-level entries
            // leaves the flag false and so uses flat mode.
            for (int i = 0; i < mContentTable.getTopLevelEntryCount(); i++) {
                if (mContentTable.getTopLevelEntries()[i].getChildCount() > 0) {
                    mHasSubContentEntry = true;
                    break;
                }
            }
        }
        updateToc();
        refreshAnnotations();
        // When reading mode flag 2 is set, the tab bar is hidden and tab 0 is selected, so only
        // the TOC can be reached. updateToc also takes its position from the slide show context
        // under the same flag.
        if (mReadingFeature.checkReadingModeFlags(2)) {
            mTabBarView.setVisibility(View.GONE);
            mTabBarView.selectTab(0);
        } else {
            mTabBarView.setVisibility(View.VISIBLE);
        }
        // Called again after the visibility change because updatePadding adds top padding only
        // when the tab bar is hidden.
        updatePadding();
    }

    public void refreshAnnotations() {
        // Lookups of each annotation's entry need mContentTable, so nothing is refreshed before
        // init.
        if (mContentTable != null) {
            refreshNotes();
            refreshBookmarks();
        }
    }

    public void refreshChapter() {
        if (mContentTable != null) {
            // Redraws the TOC rows, for example to update lock and color state, without moving the
            // highlight or the scroll.
            mTocAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable background = getBackground();
        if (background != null) {
            // Stretches the background to the view's full current size before each draw, so it
            // always covers the whole panel.
            background.setBounds(0, 0, getWidth(), getHeight());
        }
        super.draw(canvas);
    }

    @Override
    public void onBookTransferInProgress(Book book) {
        // Returns early when the reader is quitting, when no table is loaded yet, or when the
        // event is for another book. It also returns for books that are neither serial nor linear,
        // and while the book has a download task that is running. Only then are the TOC rows and
        // the export row refreshed.
        if (mReadingFeature.isQuiting()) {
            return;
        }
        if (mContentTable == null) {
            return;
        }
        if (mReadingFeature.getReadingBook() != book) {
            return;
        }
        if (!book.isSerial() && !book.isLinear()) {
            return;
        }
        if (book.hasDownloadTask() && book.isDownloading()) {
            return;
        }
        mTocAdapter.notifyItemsChanged();
        updateOperationView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Adds both the download row and this view. onDetachedFromWindow removes the same pair, so
        // neither stays registered with the shelf after the panel leaves the window.
        Bookshelf.get().addOnBookTransferInProgressListener(mDownloadRootView);
        Bookshelf.get().addOnBookTransferInProgressListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Bookshelf.get().removeOnBookTransferInProgressListener(mDownloadRootView);
        Bookshelf.get().removeOnBookTransferInProgressListener(this);
    }

    private void updatePadding() {
        LinearLayout.LayoutParams fillParent = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        int paddingLeftAndRight = mReadingFeature.getTheme().getPagePaddingLeft();
        fillParent.setMargins(paddingLeftAndRight, 0, paddingLeftAndRight, 0);
        // Replaces the weighted params set in the constructor with MATCH_PARENT in both
        // directions, keeping the theme's left page padding as the margin on both sides.
        mFlipperView.setLayoutParams(fillParent);

        ThemeFeature theme = ManagedContext.of(getContext()).queryFeature(ThemeFeature.class);
        int paddingTop = theme.getTheme().getHeaderPaddingTop();
        // Top padding is added only when the theme gives a positive value and the tab bar is
        // hidden. Nothing here sets it back to zero when the bar becomes visible again.
        if (paddingTop > 0 && mTabBarView.getVisibility() == View.GONE) {
            setPadding(0, paddingTop, 0, 0);
        }

        int padding;
        // On HD the bookmark and note lists get 25dp side padding and 30dp bottom padding.
        // Otherwise every value is 15dp. The TOC list never gets side padding, because its rows
        // indent themselves.
        if (ReaderEnv.get().forHd()) {
            padding = UiUtils.dip2px(getContext(), 25);
            int bottomPadding = UiUtils.dip2px(getContext(), 30);
            mTocListView.setPadding(0, 0, 0, bottomPadding);
            mBookmarkListView.setPadding(padding, 0, padding, bottomPadding);
            mNoteListView.setPadding(padding, 0, padding, bottomPadding);
        } else {
            padding = UiUtils.dip2px(getContext(), 15);
            mTocListView.setPadding(0, 0, 0, padding);
            mBookmarkListView.setPadding(padding, 0, padding, padding);
            mNoteListView.setPadding(padding, 0, padding, padding);
        }
    }

    private void updateToc() {
        // Finding the entry for an anchor runs on a pooled queue named updateTOC, and all view
        // work is posted back to the main thread.
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                // Reads the shared field once into a local, so resetting mContentTable to null
                // from the document listener cannot change the table this run is using.
                final ContentTable contentTable = mContentTable;
                if (contentTable == null) {
                    return;
                }
                // An empty table only triggers a notify, so the adapter can show its empty view;
                // there is nothing to highlight or scroll to.
                if (contentTable.getTopLevelEntryCount() < 1) {
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            mTocAdapter.notifyItemsChanged();
                        }
                    });
                    return;
                }
                // When reading mode flag 2 is set, the position comes from the slide show's
                // showing frame anchor. Otherwise it comes from the current page anchor.
                ContentEntry curEntry = mReadingFeature.checkReadingModeFlags(2) ? contentTable
                        .findEntry(mReadingFeature.getSlideShowContext().getShowingFrameAnchor()) : contentTable
                        .findEntry(mReadingFeature.getCurrentPageAnchor());
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        // If no entry matches, the old highlight and scroll position are left as
                        // they are.
                        if (curEntry == null) {
                            return;
                        }
                        mHighlightEntry = curEntry;

                        // The list's content box in its parent's coordinates, inset by its
                        // padding. Rows are scrolled to the top edge of this box.
                        Rect rect = new Rect(mTocListView.getLeft() + mTocListView.getPaddingLeft(),
                                mTocListView.getTop() + mTocListView.getPaddingTop(), mTocListView.getRight()
                                - mTocListView.getPaddingRight(), mTocListView.getBottom()
                                - mTocListView.getPaddingBottom());
                        // Finds the group index that contains the highlight, and how many
                        // descendants come before it. Example: A has 3 descendants and B has 2,
                        // and the highlight is B's second descendant. A adds 3, then B's first
                        // descendant adds 1, giving scrollToPosition 4 and scrollToTocPosition 1.
                        if (mHasSubContentEntry) {
                            int scrollToPosition = 0;
                            int scrollToTocPosition = 0;
                            for (; scrollToTocPosition < mContentTable.getTopLevelEntryCount(); ++scrollToTocPosition) {
                                ContentEntry item = mContentTable.getTopLevelEntries()[scrollToTocPosition];
                                if (item.contains(mHighlightEntry)) {
                                    for (ContentEntry child : item.getDescendantEntries()) {
                                        if (child == mHighlightEntry) {
                                            break;
                                        }
                                        ++scrollToPosition;
                                    }
                                    // -1 marks the group itself as the highlighted entry
                                    if (item == mHighlightEntry) {
                                        scrollToPosition = -1;
                                    }
                                    break;
                                }
                                // Only descendant counts are summed; group headers are not counted
                                // in scrollToPosition.
                                scrollToPosition += item.getDescendantCount();
                            }
                            // The group must be expanded for a child row to exist to scroll to.
                            if (!mTocAdapter.isExpanded(scrollToTocPosition)) {
                                mTocAdapter.expandGroup(scrollToTocPosition);
                            }

                            // If the adapter did not expand the group, the highlight moves to the
                            // group entry itself, and the group header is scrolled to instead.
                            if (!mTocAdapter.isExpanded(scrollToTocPosition)) {
                                mHighlightEntry = mContentTable.getTopLevelEntries()[scrollToTocPosition];
                                mTocAdapter.notifyItemsChanged();
                                mTocListView.requestGroupInRect(scrollToTocPosition, rect, Gravity.TOP);
                                return;
                            }
                            // Notifies before scrolling, so the rows with the new highlight exist
                            // when the scroll runs.
                            mTocAdapter.notifyItemsChanged();
                            if (scrollToPosition == -1) {
                                mTocListView.requestGroupInRect(scrollToTocPosition, rect, Gravity.TOP);
                            } else {
                                mTocListView.requestItemInRect(scrollToPosition, rect, Gravity.TOP);
                            }
                        } else {
                            mTocAdapter.notifyItemsChanged();
                            // In flat mode the row position is taken from the entry's content
                            // index.
                            mTocListView.requestItemInRect(mHighlightEntry.getContentIndex(), rect, Gravity.TOP);
                        }
                    }
                });
            }
        }, "updateTOC");
    }

    /**
     * Two modes, chosen by mHasSubContentEntry. In grouped mode each top-level entry is a group
     * and its children are all of its descendants, flattened. In flat mode there are no groups,
     * the item count is the top-level count, and getChild ignores the group index.
     */
    private class TocAdapter extends ExpandableListAdapter {
        final int mInvalidColor = Color.rgb(0xcc, 0xcc, 0xcc);
        /**
         * Makes sure only one idle refresh for weak EPUB page anchors is pending at a time. It is
         * cleared only when that refresh runs and the reader is not quitting.
         */
        private boolean mIdleRefresh = false;

        @Override
        public View getEmptyView(View convertView, ViewGroup parent) {
            View emptyContentView = LayoutInflater.from(getContext()).inflate(R.layout.reading__toc_empty_view,
                    parent, false);
            ((ImageView) emptyContentView.findViewById(R.id.reading__toc_empty_view__icon)).setColorFilter(Color
                            .argb((int) Math.round(255 * 0.1), Color.red(mBodyColor), Color.green(mBodyColor),
                                    Color.blue(mBodyColor)),
                    PorterDuff.Mode.SRC_IN);
            ((TextView) emptyContentView.findViewById(R.id.reading__toc_empty_view__no_toc)).setTextColor(Color
                    .argb((int) Math.round(255 * 0.4), Color.red(mBodyColor), Color.green(mBodyColor),
                            Color.blue(mBodyColor)));
            return emptyContentView;
        }

        @Override
        public int getItemCount() {
            if (mHasSubContentEntry) {
                return super.getItemCount();
            }
            // In flat mode getChildrenCount ignores its argument and returns the top-level count,
            // so 0 is just a placeholder.
            return getChildrenCount(0);
        }

        @Override
        public int getGroupCount() {
            if (mHasSubContentEntry) {
                return mContentTable.getTopLevelEntryCount();
            }
            return 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (mHasSubContentEntry) {
                return mContentTable.getTopLevelEntries()[groupPosition].getDescendantCount();
            }
            return mContentTable.getTopLevelEntryCount();
        }

        @Override
        public ContentEntry getGroup(int groupPosition) {
            if (mHasSubContentEntry) {
                return mContentTable.getTopLevelEntries()[groupPosition];
            }
            return null;
        }

        @Override
        public ContentEntry getChild(int groupPosition, int childPosition) {
            if (mHasSubContentEntry) {
                return mContentTable.getTopLevelEntries()[groupPosition].getDescendantEntries()[childPosition];
            }
            return mContentTable.getTopLevelEntries()[childPosition];
        }

        private View getView(ContentEntry contentEntry, final int position, boolean isChild, View convertView, ViewGroup parent) {
            // A recycled view is reused only if its root has the TOC item id; anything else is
            // inflated again.
            if (convertView == null || convertView.getId() != R.id.reading__toc_item_view__root) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.reading__toc_item_view, parent, false);
            }
            // Stays false for document types matched by no branch below, and then the page number
            // is hidden.
            boolean isValid = false;

            final DkLabelView titleView = (DkLabelView) convertView.findViewById(R.id.reading__toc_item_view__title);
            final String title = contentEntry.getTitle();
            titleView.setText(mReadingFeature.getChsToChtChars() ? DkUtils.chs2chtText(title) : title);
            View divider = convertView.findViewById(R.id.reading__toc_item_view__divider);
            // On e-ink the divider is hidden and bold is reset, because setHighlight may have
            // bolded this recycled view earlier.
            if (ReaderEnv.get().forEInk()) {
                divider.setVisibility(View.INVISIBLE);
                titleView.getPaint().setFakeBoldText(false);
            }
            divider.setBackgroundColor(mDividerColor);
            ImageView lock = (ImageView) convertView.findViewById(R.id.reading__toc_item_view__lock);
            // Hidden by default for recycled rows; only the serial and EPUB branches can show the
            // lock.
            lock.setVisibility(View.INVISIBLE);
            if (mReadingFeature.getReadingBook().isSerial()) {
                SerialFeature serailReadingFeature = (SerialFeature) mReadingFeature;
                long contentIndex = contentEntry.getContentIndex();
                String chapterId = serailReadingFeature.getChapterId(contentIndex);
                // Locked only when the chapter is not known to be purchased, is not available, and
                // is not free to the user. A chapter is free when the book is VIP-free and the
                // current user is VIP. The purchase check compares to true, so an unknown result
                // counts as not purchased.
                if (!serailReadingFeature.checkSerialChapterPurchased(contentIndex).equalsValue(true)
                        && !serailReadingFeature.isSerialChapterAvailable(chapterId)
                        && (!serailReadingFeature.vipFree()
                        || !DkUserPrivilegeManager.get().isCurrentUserVip())) {
                    lock.setVisibility(View.VISIBLE);
                } else {
                    lock.setVisibility(View.INVISIBLE);
                }
                // A serial entry counts as valid only when it is unlocked and the entry reports
                // itself valid. Page numbers depend on this.
                isValid = (lock.getVisibility() != View.VISIBLE) && contentEntry.isValid();

                int depth = contentEntry.getDepth();
                // Nested entries are indented by 45dp plus one text-size per level. For example,
                // 135px (45dp at density 3) plus a 42px text size times depth 2 gives 219px.
                if (depth > 0) {
                    int horizontalPadding = UiUtils.dip2px(getContext(), 45);
                    titleView.setPadding(horizontalPadding + (int) titleView.getTextSize() * depth, 0, 0, 0);
                } else {
                    titleView.setPadding(0, 0, 0, 0);
                }
                // Color here follows chapter availability only, not the lock. The highlight takes
                // priority over both.
                if (mHighlightEntry == contentEntry) {
                    setHighlight(titleView);
                } else {
                    if (serailReadingFeature.isSerialChapterAvailable(chapterId)) {
                        titleView.setTextColor(mBodyColor);
                    } else {
                        titleView.setTextColor(mInvalidColor);
                    }
                }
            } else if (getDocument() instanceof TxtDocument) {
                // Plain text entries are always treated as valid and get no indent.
                isValid = true;
                if (mHighlightEntry == contentEntry) {
                    setHighlight(titleView);
                } else {
                    titleView.setTextColor(mBodyColor);
                }
            } else if (getDocument() instanceof PdfDocument) {
                int depth = contentEntry.getDepth();
                if (depth > 0) {
                    int horizontalPadding = UiUtils.dip2px(getContext(), 45);
                    titleView.setPadding(horizontalPadding + (int) titleView.getTextSize() * depth, 0, 0, 0);
                } else {
                    titleView.setPadding(0, 0, 0, 0);
                }
                if (contentEntry.isValid()) {
                    if (mHighlightEntry == contentEntry) {
                        setHighlight(titleView);
                    } else {
                        titleView.setTextColor(mBodyColor);
                    }
                } else {
                    titleView.setTextColor(mInvalidColor);
                }
                isValid = contentEntry.isValid();
            } else if (getDocument() instanceof EpubDocument) {
                EpubDocument epubDocument = (EpubDocument) mReadingFeature.getDocument();
                EpubBook book = (EpubBook) mReadingFeature.getReadingBook();
                // An EPUB row is locked for a preview book whose entry is invalid, or for a DRM
                // chapter when the book lacks a valid full certificate.
                if (book.isPreview() && !contentEntry.isValid()) {
                    lock.setVisibility(View.VISIBLE);
                } else if (epubDocument.isDrmChapter(((EpubContentEntry) contentEntry).getChapterIndex())
                        && !book.hasValidFullCert()) {
                    lock.setVisibility(View.VISIBLE);
                } else {
                    lock.setVisibility(View.INVISIBLE);
                }
                isValid = (lock.getVisibility() != View.VISIBLE) && contentEntry.isValid();

                int depth = contentEntry.getDepth();
                if (depth > 0) {
                    int horizontalPadding = UiUtils.dip2px(getContext(), 45);
                    titleView.setPadding(horizontalPadding + (int) titleView.getTextSize() * depth, 0, 0, 0);
                } else {
                    titleView.setPadding(0, 0, 0, 0);
                }
                // For EPUB_OPF packages, color follows the unbound chapter resource. A missing
                // resource keeps the body color, and only a resource that exists but is
                // unavailable turns grey. Other packages use the entry's own validity.
                if (book.getPackageType() == BookPackageType.EPUB_OPF) {
                    EpubResource resource = epubDocument
                            .getUnboundChapterResource(((EpubContentEntry) contentEntry).getChapterIndex());
                    if (mHighlightEntry == contentEntry) {
                        setHighlight(titleView);
                    } else if (resource != null && !resource.isAvailable()) {
                        titleView.setTextColor(mInvalidColor);
                    } else {
                        titleView.setTextColor(mBodyColor);
                    }
                } else {
                    if (contentEntry.isValid()) {
                        if (mHighlightEntry == contentEntry) {
                            setHighlight(titleView);
                        } else {
                            titleView.setTextColor(mBodyColor);
                        }
                    } else {
                        titleView.setTextColor(mInvalidColor);
                    }
                }
            }
            DkLabelView pageNumView = (DkLabelView) convertView.findViewById(R.id.reading__toc_item_view__page_num);
            // The number is shown only once pages have been counted and the row is valid;
            // otherwise the view is removed from layout.
            if (mReadingFeature.getPageCount() > 0 && isValid) {
                pageNumView.setContentMode(DkLabelView.ContentMode.NUM);
                pageNumView.setTextColor(mLabelColor);
                if (getDocument() instanceof EpubDocument) {
                    PageAnchor anchor = contentEntry.getPageAnchor();
                    // A weak EPUB page anchor cannot give a page number yet. The row shows blank
                    // and asks the document to make the anchor strong. After all pages are idle,
                    // one full re-notify fills in the numbers.
                    if (anchor.getIsStrong()) {
                        pageNumView.setText(String.valueOf(mReadingFeature.pageNumOf(anchor)));
                    } else {
                        pageNumView.setText("");
                        getDocument().makeAnchorStrong(anchor);
                        if (!mIdleRefresh) {
                            mIdleRefresh = true;
                            CurrentThread.runOnIdle(new IdleRunnable() {
                                @Override
                                public boolean idleRun() {
                                    mReadingFeature.runOnAllPagesIdle(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mReadingFeature.isQuiting()) {
                                                return;
                                            }
                                            mIdleRefresh = false;
                                            // Reads the same adapter through the outer field, and
                                            // re-binds every row so each weak anchor gets checked
                                            // again.
                                            mTocAdapter.notifyItemsModified(0, mTocAdapter.getItemCount());
                                        }
                                    });
                                    return false;
                                }
                            });
                        }
                    }
                } else {
                    pageNumView.setText(String.valueOf(mReadingFeature.pageNumOf(contentEntry.getContentAnchor())));
                }
                pageNumView.setVisibility(View.VISIBLE);
            } else {
                pageNumView.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final ContentEntry contentEntry = getGroup(groupPosition);
            // The group position is passed as the row position, and isChild is false.
            View view = getView(contentEntry, groupPosition, false, convertView, parent);
            ImageView expandable = (ImageView) view.findViewById(R.id.reading__toc_item_view__expand);
            expandable.setVisibility(View.VISIBLE);
            // A group with descendants gets the expand indicator, a state-based description and a
            // toggle. A leaf group gets a dot with no click handler.
            if (contentEntry.getDescendantCount() > 0) {
                expandable.setImageResource(R.drawable.general__shared__expandable_group_black_indicator);
                expandable.setSelected(isExpanded);
                expandable.setContentDescription(isExpanded ? getResources().getString(
                        R.string.reading__shared__collapse) : getResources().getString(
                        R.string.reading__shared__expand));
                expandable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the toggle has just collapsed the group, the list is notified and
                        // the group header is scrolled to the top. The box used runs from the
                        // list's top padding to this navigation view's width and height.
                        mTocAdapter.trigger(groupPosition);
                        if (!mTocAdapter.isExpanded(groupPosition)) {
                            mTocAdapter.notifyItemsChanged();
                            Rect rect = new Rect(0, mTocListView.getPaddingTop(), getWidth(), getHeight());
                            mTocListView.requestGroupInRect(groupPosition, rect, Gravity.TOP);
                        }
                    }
                });
            } else {
                expandable.setImageResource(R.drawable.reading__toc_item_view__dot);
                expandable.setContentDescription("");
                // Clears any listener left from a recycled group view, so tapping a leaf's dot
                // does nothing.
                expandable.setOnClickListener(null);
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
            ContentEntry contentEntry = getChild(groupPosition, childPosition);
            View view = getView(contentEntry, childPosition, true, convertView, parent);
            View expandable = view.findViewById(R.id.reading__toc_item_view__expand);
            // Child rows never show the indicator, even for entries with their own children,
            // because all descendants are already flattened under the group.
            expandable.setVisibility(View.GONE);
            return view;
        }

        @Override
        public void requestGroupViewable(int groupPosition) {
            // After scrolling the group into view, the list moves up by its top padding and
            // springs back to a valid scroll range.
            mTocListView.requestGroupViewable(groupPosition);
            mTocListView.scrollBy(0, -mTocListView.getPaddingTop());
            mTocListView.springBack();
        }

        private void setHighlight(TextView chapterView) {
            // On e-ink the highlight is black and bold. Otherwise it is a fixed accent color
            // without bold, which also clears bold left on a recycled view.
            if (ReaderEnv.get().forEInk()) {
                chapterView.setTextColor(Color.BLACK);
                TextPaint paint = chapterView.getPaint();
                paint.setFakeBoldText(true);
            } else {
                chapterView.setTextColor(Color.rgb(0xed, 0x6c, 0x00));
                TextPaint paint = chapterView.getPaint();
                paint.setFakeBoldText(false);
            }
        }
    }

    /**
     * Differs from the notes adapter only in its empty view. Its notifyItemsChanged does not touch
     * the export row.
     */
    private class BookmarkAdapter extends AnnotationAdapter {
        @Override
        public View getEmptyView(View convertView, ViewGroup parent) {
            return LayoutInflater.from(getContext()).inflate(R.layout.reading__bookmark_empty_view, parent, false);
        }
    }
    private class CommentAdapter extends AnnotationAdapter {
        @Override
        public View getEmptyView(View convertView, ViewGroup parent) {
            View emptyContentView = LayoutInflater.from(getContext()).inflate(R.layout.reading__comment_empty_view,
                    parent, false);
            ((ImageView) emptyContentView.findViewById(R.id.reading__comment_empty_view__icon)) //ARGB
                    .setColorFilter(Color.argb((int) Math.round(255 * 0.1), Color.red(mBodyColor), Color.green(mBodyColor), Color.blue(mBodyColor)), PorterDuff.Mode.SRC_IN);
            ((TextView) emptyContentView.findViewById(R.id.reading__comment_empty_view__no_comment)).setTextColor(Color.argb((int) Math.round(255 * 0.4), Color.red(mBodyColor), Color.green(mBodyColor), Color.blue(mBodyColor)));
            ((TextView) emptyContentView.findViewById(R.id.reading__comment_empty_view__hint)).setTextColor(Color.argb((int) Math.round(255 * 0.4), Color.red(mBodyColor), Color.green(mBodyColor), Color.blue(mBodyColor)));
            return emptyContentView;
        }

        /**
         * update calls notifyItemsChanged, so each notes refresh also updates the export row and
         * the download row before the base notification.
         */
        @Override
        public void notifyItemsChanged() {
            updateOperationView();
            mDownloadRootView.updateView();
            super.notifyItemsChanged();
        }
    }

    /**
     * Holds two parallel lists of equal length: mEntries[i] is the content entry of
     * mAnnotations[i], or null when none was found. Both stay null, and the count 0, until the
     * first update.
     */
    private abstract class AnnotationAdapter extends ItemsAdapterBase {
        protected List<? extends Annotation> mAnnotations = null;
        protected List<ContentEntry> mEntries = null;

        public void update(List<? extends Annotation> annotations, List<ContentEntry> entries) {
            // Stores the given lists as they are; the refresh methods build new lists on each
            // call.
            mAnnotations = annotations;
            mEntries = entries;
            notifyItemsChanged();
        }

        @Override
        public int getItemCount() {
            return mAnnotations == null ? 0 : mAnnotations.size();
        }

        @Override
        public Object getItem(int index) {
            return mAnnotations == null ? null : mAnnotations.get(index);
        }

        @Override
        public View getItemView(int index, View convertView, ViewGroup parent) {
            // A view with a tag already had a chapter header inserted at index 0, so it is never
            // reused; a fresh layout is inflated instead, which stops headers from piling up.
            if (convertView == null || convertView.getId() != R.id.reading__comment_item_view__root
                    || convertView.getTag() != null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.reading__comment_item_view,
                        parent, false);
            }
            Annotation annotation = (Annotation) getItem(index);
            TextView timeView = (TextView) convertView.findViewById(R.id.reading__comment_item_view__add_time);
            // Idea timestamps get the default time zone's raw offset added before formatting, and
            // other annotations are formatted as stored. For example, a +8h zone adds 28,800,000
            // ms.
            timeView.setText(ReaderUi.formatDate(getContext(), annotation.getAddedDate()
                    + ((annotation instanceof Idea) ? TimeZone.getDefault().getRawOffset() : 0)));
            timeView.setTextColor(mLabelColor);
            DkLabelView pageNumView = (DkLabelView) convertView.findViewById(R.id.reading__comment_item_view__page_num);
            // With no pages counted, the page number view is left as inflated.
            if (mReadingFeature.getPageCount() > 0) {
                pageNumView.setContentMode(DkLabelView.ContentMode.NUM);
                pageNumView.setTextColor(mLabelColor);
                pageNumView.setText(String.valueOf(mReadingFeature.pageNumOf(annotation.getStartAnchor())));
            }
            // A chapter header goes before a row whose entry is non-null, has a non-empty title,
            // and is a different object from the previous row's entry. For entries [A, A, B], rows
            // 0 and 2 get headers.
            if (mEntries.get(index) != null
                    && ((index == 0) || (mEntries.get(index) != mEntries.get(index - 1)))
                    && !TextUtils.isEmpty(mEntries.get(index).getTitle())) {
                View header = View.inflate(getContext(), R.layout.reading__comment_splitter_view, null);

                DkTextView title = (DkTextView) header
                        .findViewById(R.id.reading__comment_splitter_view__chapter_name);
                title.setChsToChtChars(mReadingFeature.getChsToChtChars());
                title.setText(mEntries.get(index).getTitle());
                title.setTextColor(mBoldColor);

                View split = header.findViewById(R.id.reading__comment_splitter_view__chapter_split);
                // The split line is hidden above the first header, so the list does not start with
                // a divider.
                split.setVisibility((index == 0) ? View.GONE : View.VISIBLE);
                split.setBackgroundColor(mDividerColor);
                ((ViewGroup) convertView).addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
                convertView.setTag(header);
            }
            DkTextView contentView = (DkTextView) convertView.findViewById(R.id.reading__comment_item_view__content);
            contentView.setTextColor(mBodyColor);
            contentView.setChsToChtChars(mReadingFeature.getChsToChtChars());

            ImageView colorView = (ImageView) convertView.findViewById(R.id.reading__comment_item_view__color);
            View sampleView = convertView.findViewById(R.id.reading__comment_item_view__sample);
            DkTextView sampleMarkView = (DkTextView) convertView.findViewById(R.id.reading__comment_item_view__sample_mark);
            DkTextView sampleTextView = (DkTextView) convertView.findViewById(R.id.reading__comment_item_view__sample_text);
            sampleTextView.setMaxLines(1);
            sampleTextView.setEllipsize(TextUtils.TruncateAt.END);
            sampleMarkView.setTextColor(mLabelColor);
            sampleTextView.setTextColor(mLabelColor);
            // Comments show a color dot from their corrected highlight color. When note text
            // exists, it becomes the main text and the quoted sample goes on a single ellipsized
            // line; otherwise the sample is the main text.
            if (annotation instanceof Comment) {
                Comment comment = (Comment) annotation;
                colorView.setImageDrawable(new CircleDrawable(CommentColorManager.get().getCorrectedColor(comment
                        .getHighlightColor())));
                if (!TextUtils.isEmpty(comment.getNoteText())) {
                    contentView.setText(comment.getNoteText());
                    sampleView.setVisibility(View.VISIBLE);
                    sampleTextView.setText(comment.getOriginalSample());
                } else {
                    contentView.setText(annotation.getOriginalSample());
                    sampleView.setVisibility(View.GONE);
                }
            } else if (annotation instanceof Idea) {
                Idea idea = (Idea) annotation;
                // Ideas use the corrected color for index 0 and otherwise follow the same text
                // layout as comments.
                colorView.setImageDrawable(new CircleDrawable(CommentColorManager.get().getCorrectedColor(0)));
                if (!TextUtils.isEmpty(idea.getNoteText())) {
                    contentView.setText(idea.getNoteText());
                    sampleView.setVisibility(View.VISIBLE);
                    sampleTextView.setText(idea.getOriginalSample());
                } else {
                    contentView.setText(annotation.getOriginalSample());
                    sampleView.setVisibility(View.GONE);
                }
            } else {
                // Any other annotation, such as a bookmark, gets the mark icon tinted with the
                // body color at alpha 26, and shows only its sample.
                colorView.setImageResource(R.drawable.reading__toc_item_view__mark_icon);
                colorView.setColorFilter(Color.argb((int) Math.round(255 * 0.1), Color.red(mBodyColor),
                        Color.green(mBodyColor), Color.blue(mBodyColor)), PorterDuff.Mode.SRC_IN);
                contentView.setText(annotation.getOriginalSample());
                sampleView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Both arguments are ignored, and fixed colors are always applied on a white background. On
     * e-ink the export and download labels keep the text color from their layouts.
     */
    private void setTheme(Drawable background, int foreground) {
        setBackgroundColor(Color.WHITE);
        mBoldColor = Color.rgb(0x58, 0x58, 0x58);
        mBodyColor = Color.rgb(0x5c, 0x5c, 0x5c);
        mLabelColor = Color.rgb(0x99, 0x99, 0x99);
        mDividerColor = Color.rgb(0xcc, 0xcc, 0xcc);
        if (!DkApp.get().forEInk()) {
            mExportView.setTextColor(mBodyColor);
            mDownloadRootView.setLabelTextColor(mBodyColor);
        }
    }

    private Document getDocument() {
        return mReadingFeature.getDocument();
    }

    private void jump(ContentEntry contentEntry) {
        mReadingFeature.backToReading();
        // In slide show mode, a valid entry opens the frame at its anchor, and an invalid one
        // opens the last frame (frame count minus 1). In normal reading, an invalid entry goes to
        // the last page.
        if (mReadingFeature.checkReadingModeFlags(2)) {
            if (contentEntry.isValid()) {
                mReadingFeature.getSlideShowContext().showFrame(contentEntry.getContentAnchor(),
                        true);
            } else {
                mReadingFeature.getSlideShowContext().showFrame(
                        mReadingFeature.getSlideShowContext().getFrameCount() - 1, true);
            }
        } else if (contentEntry.isValid()) {
            mReadingFeature.gotoPage(contentEntry);
        } else {
            mReadingFeature.gotoLastPage();
        }
    }

    /**
     * The color dot used by note rows. Its intrinsic size is a 12dp square, and setAlpha and
     * setColorFilter have no effect.
     */
    private class CircleDrawable extends Drawable {
        private Paint mPaint = new Paint();
        private final int mDiameter = UiUtils.dip2px(getContext(), 12);

        public CircleDrawable(int color) {
            mPaint.setColor(color);
            mPaint.setAntiAlias(true);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect rect = getBounds();
            // The radius is centerX, which is half the width only when the bounds start at x 0.
            // For bounds (0,0,36,36) the dot is centered at 18,18 with radius 18.
            canvas.drawCircle(rect.centerX(), rect.centerY(), rect.centerX(), mPaint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // Returns UNKNOWN because the dot leaves the corners of its bounds transparent.
            return PixelFormat.UNKNOWN;
        }

        @Override
        public int getIntrinsicWidth() {
            return mDiameter;
        }

        @Override
        public int getIntrinsicHeight() {
            return mDiameter;
        }
    }

    public interface OnCommandListener {
        void onBookmarkLongClick(List<? extends Annotation> bookmarks, Bookmark mark);

        void onCommentLongClick(List<? extends Annotation> comments, Annotation comment);

        void onExportComments(List<? extends Annotation> annotations, List<ContentEntry> entries);
    }

    private void refreshBookmarks() {
        // Filters only Bookmark objects out of the book's annotations, so the list holds bookmarks
        // alone.
        List<Annotation> bookmarkList = Arrays.asList(mReadingFeature.getReadingBook()
                .getAnnotations());
        LinkedList<Bookmark> bookmarks = new LinkedList<>();
        for (Annotation annotation : bookmarkList) {
            if (annotation instanceof Bookmark) {
                bookmarks.add((Bookmark) annotation);
            }
        }
        // Sorting before the entry lookup keeps mEntries in the same order as the bookmarks.
        Collections.sort(bookmarks, comparator);
        LinkedList<ContentEntry> entries = new LinkedList<>();
        for (int index = 0; index < bookmarks.size(); ++index) {
            // findEntry may return null, and getItemView then skips the chapter header for that
            // row.
            entries.add(mContentTable.findEntry(bookmarks.get(index).getStartAnchor()));
        }
        ((BookmarkAdapter) mBookmarkListView.getAdapter()).update(bookmarks, entries);
    }

    private void refreshNotes() {
        // Notes are merged from two sources: Comments and Ideas found in the annotation array, and
        // every element of the separate ideas array.
        List<Annotation> commentList = Arrays.asList(mReadingFeature.getReadingBook().getAnnotations());
        List<Idea> ideaList = Arrays.asList(mReadingFeature.getReadingBook().getIdeas());
        LinkedList<Annotation> comments = new LinkedList<>();
        for (Annotation annotation : commentList) {
            if (annotation instanceof Comment || annotation instanceof Idea) {
                comments.add(annotation);
            }
        }
        comments.addAll(ideaList);
        // Sorted into one reading-order list; this goes through update, and so through
        // CommentAdapter's export row refresh.
        Collections.sort(comments, comparator);
        LinkedList<ContentEntry> entries = new LinkedList<>();
        for (int index = 0; index < comments.size(); ++index) {
            entries.add(mContentTable.findEntry(comments.get(index).getStartAnchor()));
        }
        ((AnnotationAdapter) mNoteListView.getAdapter()).update(comments, entries);
    }

    private void updateOperationView() {
        // The export row is visible only while the notes adapter has at least one item.
        mExportRootView.setVisibility(mNoteListView.getAdapter().getItemCount() > 0
                ? VISIBLE : GONE);
    }

    /**
     * Orders annotations by start anchor and treats two as equal when neither is before or after
     * the other. Collections.sort is stable, so tied items keep the order in which they were
     * added.
     */
    private final Comparator<Annotation> comparator = new Comparator<Annotation>() {
        @Override
        public int compare(Annotation object1, Annotation object2) {
            if (object1.getStartAnchor().isAfter(object2.getStartAnchor())) {
                return 1;
            }
            if (object1.getStartAnchor().isBefore(object2.getStartAnchor())) {
                return -1;
            }
            return 0;
        }
    };

    /**
     * These colors are 0, which is fully transparent, until setTheme assigns them from init; the
     * adapters read them when binding rows.
     */
    private int mBoldColor = 0;
    private int mBodyColor = 0;
    private int mDividerColor = 0;
    private int mLabelColor = 0;
}
