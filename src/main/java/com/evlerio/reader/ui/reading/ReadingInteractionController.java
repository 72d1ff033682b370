/*
 * Runs user interaction on the reading screen. It stacks the reading gestures on the ReadingView
 * and turns their callbacks into ReadingFeature actions: comments, hyperlinks, media playback,
 * footnotes, sharing and brightness. It also drives a search-result panel that steps through
 * matches, shows and hides the reading menu with animations, and passes page-turn calls to a
 * SimulationTurnPageController. A single inner listener object gets every gesture and
 * text-selection callback, so touch state and the current share controller are shared across them.
 * Child controllers are attached only when the controller becomes active at the top of the stack.
 * Subclasses supply the menu and its top, bottom and side views.
 */
package com.evlerio.reader.ui.reading;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.evlerio.core.app.BrightnessMode;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.io.FileUtils;
import com.evlerio.core.sys.CurrentThread;
import com.evlerio.core.sys.DigestUtils;
import com.evlerio.core.sys.IdleRunnable;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.DkPublic;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Comment;
import com.evlerio.reader.domain.bookshelf.CommentColorManager;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.ContentTable;
import com.evlerio.reader.domain.document.FindTextMatch;
import com.evlerio.reader.domain.document.Footnote;
import com.evlerio.reader.domain.document.Hyperlink;
import com.evlerio.reader.domain.document.Media;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.Picture;
import com.evlerio.reader.domain.document.PointAnchor;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.account.ShareEntranceController;
import com.evlerio.reader.ui.account.ThirdShareDialog;
import com.evlerio.reader.ui.general.PagesView;
import com.evlerio.reader.ui.general.WebWindow;
import com.evlerio.reader.ui.general.WebWindowUrlBlocker;
import com.evlerio.reader.ui.general.web.BookHtmlController;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.reader.ui.reading.gestures.BrightnessGesture;
import com.evlerio.reader.ui.reading.gestures.FootnoteGesture;
import com.evlerio.reader.ui.reading.gestures.HyperlinkGesture;
import com.evlerio.reader.ui.reading.gestures.ImageSelectionGesture;
import com.evlerio.reader.ui.reading.gestures.MarkPageGesture;
import com.evlerio.reader.ui.reading.gestures.MediaWatchingGesture;
import com.evlerio.reader.ui.reading.gestures.MenuGesture;
import com.evlerio.reader.ui.reading.gestures.NavigationGesture;
import com.evlerio.reader.ui.reading.gestures.PushUpGesture;
import com.evlerio.reader.ui.reading.gestures.ShowAnnotationGesture;
import com.evlerio.reader.ui.reading.gestures.ShowPageIdeasGesture;
import com.evlerio.reader.ui.reading.gestures.ShowParaIdeasGesture;
import com.evlerio.reader.ui.welcome.DkTipManager;
import com.evlerio.reader.ui.welcome.UserInputFeature;
import com.evlerio.readercore.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

/**
 * Subclasses supply the reading menu and the three views it animates. The rest of the
 * reading-screen wiring is done here.
 */
abstract class ReadingInteractionController extends PopupsController {
    protected final ReadingFeature mReadingFeature;
    protected final ReadingView mReadingView;
    private final MediaController mMediaController;
    private final View mSearchPanelView;
    private final ReadingGestureListener mGestureListener;
    protected final PopupsController mReadingMenu;
    protected final SearchTextControllerBase mSearchController;
    /**
     * Position in the search controller's match list of the match now highlighted. It stays -1
     * until a match is picked from the search list, and the prev/next buttons move it by one.
     */
    private int mShowingMatchIndex = -1;
    /**
     * isInteractionLocked reports a lock whenever this is above zero.
     */
    private int mLockCount = 0;
    public int mCommentCount;
    /**
     * Set when the menu is shown. It is cleared together with mMenuHidding only after the bottom
     * view has finished flying out.
     */
    protected boolean mMenuShown = false;
    /**
     * Guards onHideMenu so a second hide request made during the exit animation does not ask the
     * menu to detach again.
     */
    protected boolean mMenuHidding = false;
    protected AudioTextController mAudioTextController = null;

    /**
     * One instance serves the text selection controller, the reading view and every
     * SelectedImageController, so all gesture callbacks see the same touch flag and
     * share-controller slot.
     */
    private class ReadingGestureListener implements BrightnessGesture.GestureListener, TextSelectionListener,
            MenuGesture.GestureListener, ShowAnnotationGesture.GestureListener, HyperlinkGesture.GestureListener,
            MediaWatchingGesture.GestureListener, FootnoteGesture.GestureListener, ImageSelectionGesture.GestureListener, SelectedImageController.ShareBitmapListener, PushUpGesture.PushUpGestureListener {
        /**
         * Follows the down/up/cancel sequence so isReadingViewTouching can tell whether a finger
         * is on the reading view.
         */
        private boolean mTouching = false;

        private ReadingGestureListener() {
        }

        @Override
        public void onTouchDown(View view, PointF point) {
            mTouching = true;
        }

        @Override
        public void onTouchUp(View view, PointF point) {
            mTouching = false;
        }

        @Override
        public void onTouchCancel(View view, PointF point) {
            mTouching = false;
        }

        @Override
        public void onImageSelected(Picture target, Rect rect) {
            // The picture's rect comes in page coordinates and is mapped to screen coordinates
            // before the image popup is placed.
            SelectedImageController controller = new SelectedImageController(getContext(),
                    mReadingFeature.getReadingBook(), target, this);
            controller.showView(mReadingFeature.page2screen(rect));
        }

        @Override
        public void onPlayMedia(Pair<DocPageView, Integer> mediaIndex, Rect hitRect) {
            // A video's page decoration is swapped for plain black while it plays and restored
            // when the player closes. The screen timeout is raised to Integer.MAX_VALUE on start
            // and on resume, and put back to the preference value only on close.
            final DocPageView doc = mediaIndex.first;
            final Media media = doc.getPageDrawable().getMedia(mediaIndex.second);
            // The current decoration is kept before any swap so onMediaClosed can put the same
            // drawable back.
            final Drawable decorDrawable = doc.getMediaDecorDrawable(mediaIndex.second);
            if (media.isVideo()) {
                doc.setMediaDecorDrawable(mediaIndex.second, new ColorDrawable(Color.BLACK));
            }
            // The hit rect is copied, then transformed from the page view's coordinates into the
            // reading view's, which is where the player is placed.
            mMediaController.playMedia(media, UiUtils.transformRect(new Rect(hitRect), mediaIndex.first,
                    mReadingView), new MediaController.MediaListener() {
                @Override
                public void onMediaPause() {
                    doc.setActiveMedia(-1);
                }

                @Override
                public void onMediaResume() {
                    doc.setActiveMedia(mediaIndex.second);
                    mReadingFeature.getReaderContext().setScreenTimeout(Integer.MAX_VALUE);
                }

                @Override
                public void onMediaClosed() {
                    if (media.isVideo()) {
                        doc.setMediaDecorDrawable(mediaIndex.second, decorDrawable);
                    }
                    doc.setActiveMedia(-1);
                    mReadingFeature.getReaderContext().setScreenTimeout(
                            mReadingFeature.getPrefs().getScreenTimeout());
                }
            });
            mReadingFeature.getReaderContext().setScreenTimeout(Integer.MAX_VALUE);
        }

        @Override
        public void onShowHyperlink(final ViewGesture gesture, View view, final Hyperlink link) {
            // Books not from the store, and a missing book, only open http/https links, in a
            // WebWindow whose blocker rejects every other scheme. Store books go down four paths:
            // zipped HTML shown offline, the app's own scheme sent to navigation, intent URIs
            // started as activities, and anything else in an unblocked WebWindow.
            if (!TextUtils.isEmpty(link.getTargetUri())) {
                final Book book = mReadingFeature.getReadingBook();
                Uri uri = Uri.parse(link.getTargetUri());
                String scheme = uri.getScheme();
                if (book == null || !book.isDkStoreBook()) {
                    if (TextUtils.equals(scheme, "http") || TextUtils.equals(scheme, "https")) {
                        WebWindow window = new WebWindow(getContext(), new UserBookUrlBlocker());
                        window.load(link.getTargetUri());
                        window.show();
                    }
                } else {
                    // The embedded stream is opened on the calling thread. Unzipping runs on a
                    // pooled thread into a cache folder named from the URI's MD5 digest, so the
                    // same link always reuses one folder. The popup is shown at once and is later
                    // filled or detached on the main thread.
                    if (TextUtils.equals("text/html", link.getTargetType()) && link.getTargetUri().endsWith(".zip")) {
                        final InputStream inStream = new BufferedInputStream(mReadingFeature.getDocument()
                                .getEmbeddedFileStream(link.getTargetUri()), 8 * 1024);
                        final File tmpDir = new File(ReaderEnv.get().getReadingCacheDirectory(), DigestUtils.sum(link.getTargetUri(), "md5") + ".lnktar");
                        final StorePageController htmlController = new BookHtmlController(getContext());
                        htmlController.setTransparent(true);
                        getContext().queryFeature(ReaderFeature.class).showPopup(htmlController);
                        PooledThread.run(new Runnable() {
                            @Override
                            public void run() {
                                // Clears any earlier extraction so files from a previous unzip of
                                // this link cannot mix with the new ones.
                                FileUtils.safeDelete(tmpDir);
                                final boolean show = DkPublic.unzip(new ZipInputStream(inStream), tmpDir);
                                MainThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        // index.html at the folder's root is loaded as a file URI.
                                        // If the unzip fails, the empty popup is detached instead.
                                        if (show) {
                                            htmlController.loadUrl(Uri.fromFile(new File(tmpDir, "index.html")).toString());
                                        } else {
                                            htmlController.requestDetach();
                                        }
                                    }
                                });
                            }
                        });
                    } else if ("evlerio-reader".equalsIgnoreCase(scheme)) {
                        // The navigation source tag is "reading_" followed by the book's UUID. The
                        // book is known to be non-null in this branch.
                        getContext().queryFeature(ReaderFeature.class)
                                .navigate(uri.toString(), "reading_" + mReadingFeature.getReadingBook().getBookUuid(), true, null);
                    } else if ("intent".equalsIgnoreCase(scheme)) {
                        // The click is logged before parsing. Adding the BROWSABLE category and
                        // clearing the component, and the selector on API 15 and later, leaves the
                        // intent to be resolved through browsable filters, not any explicit target
                        // written in the URI. Any failure, including a malformed URI or no
                        // matching activity, is swallowed.
                        try {
                            HashMap<String, String> param = new HashMap<String, String>();
                            param.put("url", link.getTargetUri());
                            AutoLogManager.get().onClick("reading__epub__view_ad", param);
                            Intent intent = Intent.parseUri(link.getTargetUri(), Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                intent.setSelector(null);
                            }
                            DkApp.get().getTopActivity().startActivity(intent);
                        } catch (Throwable e) {

                        }
                    } else {
                        WebWindow window = new WebWindow(getContext(), new DkBookUrlBlocker());
                        window.load(link.getTargetUri());
                        window.show();
                    }
                }
            }

            // This runs whether or not a URI was handled above, so a link with both a URI and an
            // anchor does both. The current page is remembered before the jump so the reader can
            // return to it.
            if (link.getTargetAnchor() != null) {
                mReadingFeature.rememberCurrentPage();
                mReadingFeature.gotoPage(link.getTargetAnchor());
            }
        }

        @Override
        public void onShowMenu() {
            requestShowMenu();
        }

        @Override
        public void onShowAnnotation(final ViewGesture gesture, View view, final Annotation annotation, Point point) {
            // A footnote within reach of the tap takes priority over the annotation dialog.
            if (showBookNotes(point)) {
                return;
            }
            (new AnnotationOperatorDlg(getActivity(), mReadingFeature, this)).show(annotation, view);
        }

        @Override
        public void onShowFootnote(Pair<DocPageView, Integer> footnoteIndex) {
            Footnote footnote = footnoteIndex.first.getPageDrawable().getFootnote(footnoteIndex.second);
            // Pages are held visible while the footnote window is open. The matching unlockVisible
            // runs from the window's dismiss callback, so every show must reach that callback.
            mReadingFeature.lockVisible();
            // The footnote bounds are copied before being converted to screen coordinates for the
            // window's position.
            createBookAnnotationWindow(new Runnable() {
                @Override
                public void run() {
                    mReadingFeature.unlockVisible();
                }
            }).show(UiUtils.transformRectToScreen(new Rect(footnoteIndex.first.getPageDrawable()
                    .getFootnoteBounds(footnoteIndex.second)), footnoteIndex.first), footnote);
        }

        @Override
        public void onShowUserAddNote(ViewGesture gesture, View view, Annotation annotation, Rect sectionRect) {
            // The section's center point is used for the footnote check.
            if (showBookNotes(new Point(sectionRect.centerX(), sectionRect.centerY()))) {
                return;
            }
            // The same lock and unlock-on-dismiss pairing as for footnotes. The section rect is
            // copied before it is handed to the window.
            mReadingFeature.lockVisible();
            (new UserNoteWindow(getActivity(), mReadingFeature, new Runnable() {
                @Override
                public void run() {
                    mReadingFeature.unlockVisible();
                }
            })).show(annotation, new Rect(sectionRect.left, sectionRect.top, sectionRect.right, sectionRect.bottom), this);
        }

        @Override
        public void onCopyText(String text) {
            ((android.text.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
            mReadingFeature.getReaderContext().prompt(
                    getString(R.string.reading__copytext__success));
        }

        @Override
        public void onSearchText(String text) {
            mReadingFeature.searchText(text);
        }

        @Override
        public void onShareText(final TextAnchor target, final String originalText) {
            // Only one share controller is held at a time. Any earlier one is removed and
            // deactivated before it is replaced.
            if (mShareController != null) {
                removeSubController(mShareController);
                deactivate(mShareController);
            }
            // The shared text is converted from Simplified to Traditional characters when that
            // preference is on. If the user edits the text in the share dialog, the edited text is
            // saved as a new comment on the selection, with no edit dialog.
            mShareController = new ShareEntranceController(getContext(),
                    mReadingFeature.getReadingBook(),
                    mReadingFeature.getChsToChtChars() ? DkUtils.chs2chtText(originalText) : originalText,
                    null,
                    new ThirdShareDialog.ThirdShareCallBack() {
                        @Override
                        public void onThirdShareCompleted(String shareTargetType, String shareText, boolean isChanged) {
                            if (isChanged) {
                                addComment(target, originalText, shareText, false);
                            }
                        }
                    });
            addSubController(mShareController);
            activate(mShareController);
        }

        @Override
        public void onShareComment(final Comment comment) {
            if (mShareController != null) {
                removeSubController(mShareController);
                deactivate(mShareController);
            }
            mShareController = new ShareEntranceController(getContext(),
                    mReadingFeature.getReadingBook(),
                    comment,
                    mReadingFeature.getChsToChtChars(),
                    new ThirdShareDialog.ThirdShareCallBack() {
                        @Override
                        public void onThirdShareCompleted(String shareTargetType, String shareText, boolean isChanged) {
                            // The note is written back only when the dialog reports a change and
                            // the text really differs from the stored note.
                            if (isChanged && !shareText.equals(comment.getNoteText())) {
                                comment.setNoteText(shareText);
                                mReadingFeature.getReadingBook().updateAnnotation(comment);
                            }
                        }
                    });
            addSubController(mShareController);
            activate(mShareController);
        }

        @Override
        public void deleteComment(Comment comment) {
            mReadingFeature.removeComment(comment, null);
        }

        @Override
        public void editComment(final Comment comment) {
            // Pages stay visible while the dialog is open. Both confirm and cancel release the
            // lock.
            mReadingFeature.lockVisible();
            Book book = mReadingFeature.getReadingBook();
            IdeaInputDialog dialog = new IdeaInputDialog(
                    getContext(),
                    "",
                    comment.getSample(mReadingFeature.getPrefs().getChsToCht()),
                    comment.getNoteText(),
                    book.isDkStoreBook(),
                    comment.isPublic().equalsValue(true),
                    false,
                    true,
                    "text_selection",
                    new IdeaInputDialog.addIdeaListener() {
                        @Override
                        public void addNote(String note, boolean isPublic) {
                            // A copy taken before the edit is passed to editComment along with the
                            // edited comment.
                            final Comment dst = ((Comment) comment.copy());
                            comment.setNoteText(note);
                            // The public flag is written only when the user chose public or the
                            // comment already had a value. A comment with no value whose user
                            // leaves it private keeps no value.
                            if (isPublic || comment.isPublic().hasValue()) {
                                comment.setPublicValue(isPublic);
                            }
                            mReadingFeature.editComment(comment, dst);
                            mReadingFeature.unlockVisible();
                        }

                        @Override
                        public void cancel() {
                            mReadingFeature.unlockVisible();
                        }
                    }
            );
            dialog.setDimAmount(0);
            dialog.show();
        }


        @Override
        public void changeCommentColor(Comment comment) {
            // The current palette color is applied. The same object is passed as both arguments to
            // editComment, then pages are redrawn so the new color shows.
            comment.setHighlightColor(CommentColorManager.get().getCurrentColor());
            mReadingFeature.editComment(comment, comment);
            mReadingFeature.refreshPages();
        }


        @Override
        public Comment addComment(TextAnchor target, final String originalText, String noteText, boolean showEditDlg) {
            Comment comment = (Comment) Annotation.newComment(null);
            final Book book = mReadingFeature.getReadingBook();
            comment.setBookId(book.getItemId());
            comment.setSample(originalText);
            comment.setNoteText(noteText);
            comment.setHighlightColor(CommentColorManager.get().getCurrentColor());
            // The selection anchor is turned into the document's permanent anchor before its
            // endpoints are copied, and the result is cast to TextAnchor.
            TextAnchor permanentTarget = (TextAnchor) mReadingFeature.getDocument().getPermanentAnchor(target);
            comment.setStartAnchor(permanentTarget.getStartAnchor());
            comment.setEndAnchor(permanentTarget.getEndAnchor());
            if (showEditDlg) {
                mReadingFeature.lockVisible();
                IdeaInputDialog dialog = new IdeaInputDialog(
                        getContext(),
                        "",
                        comment.getSample(mReadingFeature.getPrefs().getChsToCht()),
                        comment.getNoteText(),
                        book.isDkStoreBook(),
                        comment.isPublic().equalsValue(true),
                        false,
                        true,
                        "text_selection",
                        new IdeaInputDialog.addIdeaListener() {
                            @Override
                            public void addNote(String note, boolean isPublic) {
                                comment.setNoteText(note);
                                // The same rule as when editing: the public flag is written only
                                // when chosen or already present.
                                if (isPublic || comment.isPublic().hasValue()) {
                                    comment.setPublicValue(isPublic);
                                }
                                mReadingFeature.addComment(comment, null);
                                mReadingFeature.unlockVisible();
                            }

                            @Override
                            public void cancel() {
                                mReadingFeature.unlockVisible();
                            }
                        }
                );
                dialog.setDimAmount(0);
                dialog.show();
            } else {
                mReadingFeature.addComment(comment, null);
            }
            return comment;
        }

        @Override
        public void correctError(PointAnchor anchor, String leastErrorType) {
            ContentTable contentTable = mReadingFeature.getDocument().getContentTable();
            String chapterTitle = contentTable.getTitle();
            ContentEntry entry = contentTable.findEntry(anchor);
            if (entry != null) {
                chapterTitle = entry.getTitle();
            }
            SendErrorController controller = new SendErrorController(getContext(),
                    mReadingFeature.getReadingBook(), (EpubCharAnchor) anchor, chapterTitle, leastErrorType,
                    mReadingFeature.getChsToChtChars());
            showPopup(controller, Gravity.CENTER, 2);
        }

        @Override
        public void onAdjustBrightness(float deltaY) {
            // Swipes change brightness only in manual mode, so automatic or system brightness is
            // never overridden. deltaY is added to the current value: a brightness of 0.5 and a
            // delta of 0.1 request 0.6.
            if (mReadingFeature.getScreenBrightnessMode() != BrightnessMode.MANUAL) {
                return;
            }
            getContext().queryFeature(UserInputFeature.class)
                    .userInput(getContext(), DkTipManager.UserInput.SEEK_READING_BRIGHTNESS_GESTURE);
            mReadingFeature.setScreenBrightness(mReadingFeature.getScreenBrightness() + deltaY);
        }

        @Override
        public void onShareBitmap(Book book, Picture target) {
            // The earlier share controller is dropped even if no new one is created below.
            if (mShareController != null) {
                removeSubController(mShareController);
                deactivate(mShareController);
            }
            String shareText = "";
            if (TextUtils.isEmpty(target.getImageContent().getSubTitle())) {
                shareText = target.getImageContent().getMainTitle();
            } else {
                shareText = target.getImageContent().getMainTitle() + "\n" + target.getImageContent().getSubTitle();
            }
            Bitmap originalBitmap = null;
            // Any failure while loading the bitmap is swallowed. A null bitmap then means nothing
            // is shared.
            try {
                originalBitmap = target.getPictureBitmap(null).get();
            } catch (Throwable e) {
            }
            if (originalBitmap != null) {
                mShareController = new ShareEntranceController(getContext(),
                        book,
                        shareText,
                        originalBitmap,
                        null);
                addSubController(mShareController);
                activate(mShareController);
            }
        }
    }

    /**
     * Used for books not from the store. Any URL whose scheme is not exactly "http" or "https" is
     * blocked. The comparison is case-sensitive, so "HTTP" is blocked too. Opening third-party
     * apps is always refused.
     */
    private static class UserBookUrlBlocker implements WebWindowUrlBlocker {
        @Override
        public boolean shouldBlock(String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            return !(TextUtils.equals("http", scheme) || TextUtils.equals("https", scheme));
        }

        @Override
        public boolean blockOpenThirdPartyApp() {
            return true;
        }
    }

    /**
     * Used for store books: no URL is blocked and third-party apps may be opened.
     */
    private static class DkBookUrlBlocker implements WebWindowUrlBlocker {
        @Override
        public boolean shouldBlock(String url) {
            return false;
        }

        @Override
        public boolean blockOpenThirdPartyApp() {
            return false;
        }
    }

    /**
     * Called from this class's constructor, so fields declared in a subclass are not yet set when
     * it runs.
     */
    protected abstract PopupsController newReadingMenu();

    /**
     * The menu's bottom bar. It flies in and out with the menu, and its exit animation's end is
     * what finally dismisses the menu.
     */
    protected abstract View getBottomView();

    protected abstract View getTopView();

    protected abstract View getSideButtonView();

    protected NavigationController mNavigationController = null;

    private ShareEntranceController mShareController = null;

    private TextSelectionController mTextSelectionController = null;
    private SimulationTurnPageController mSimulationController = null;

    /**
     * Construction order: the search panel, menu and search controller come first, then the shared
     * gesture listener and the child controllers, then the gestures are pushed onto the reading
     * view in a fixed order. Child controllers are only created here. They are attached later in
     * onActive.
     */
    public ReadingInteractionController(ManagedContextBase context,
                                        ReadingFeature feature, ReadingView readingView) {
        super(context);

        mReadingFeature = feature;
        mReadingView = readingView;

        mSearchPanelView = mReadingView.findViewById(R.id.reading__reading_view__search_panel);
        mReadingMenu = newReadingMenu();
        mSearchController = mReadingFeature.queryInstanceCreator().createReadingSearchController(getContext(),
                new SearchTextControllerBase.Listener() {
                    @Override
                    public void onClickMatchItem(int index) {
                        // Picking a match closes the search bar and records its index. Showing the
                        // panel is deferred to idle time, so the highlight and scroll happen after
                        // the bar has detached.
                        mSearchController.requestDetach();
                        mShowingMatchIndex = index;
                        CurrentThread.runOnIdle(new IdleRunnable() {
                            @Override
                            public boolean idleRun() {
                                showSearchPanel();
                                return false;
                            }
                        });
                    }
                });

        mGestureListener = new ReadingGestureListener();
        mTextSelectionController = new TextSelectionController(context, mReadingFeature, mReadingView, mGestureListener);
        mMediaController = new MediaController(getContext(), mReadingFeature, mReadingView);
        mNavigationController = new NavigationController(getContext(), mReadingView);
        mAudioTextController = new AudioTextController(context, mReadingFeature, mReadingView);

        pushReadingGesture(mReadingFeature.queryInstanceCreator().createReadingClickTurnPageGesture(mReadingFeature));
        mSimulationController = new SimulationTurnPageController(getContext(), mReadingFeature, mReadingView);
        pushReadingGesture(new BrightnessGesture());
        pushReadingGesture(new NavigationGesture(mNavigationController));

        // The mark-page gesture is always pushed, but it is enabled only when the resource boolean
        // says so.
        MarkPageGesture gesture = new MarkPageGesture(mReadingFeature,
                new BookMarkAnimationHelper(getContext(), mReadingFeature,
                        mReadingView));
        pushReadingGesture(gesture);
        gesture.setIsEnabled(getContext().getResources().getBoolean(R.bool.eink_reading__reading_view__mark_page_guesture_enable));
        pushReadingGesture(new PushUpGesture(mReadingFeature));
        pushReadingGesture(mReadingFeature.queryInstanceCreator().createReadingMenuGesture(mReadingFeature));
        pushReadingGesture(new ShowAnnotationGesture(mReadingFeature));
        pushReadingGesture(new ShowParaIdeasGesture(mReadingFeature));
        pushReadingGesture(new ShowPageIdeasGesture(mReadingFeature));
        pushReadingGesture(new HyperlinkGesture(mReadingFeature));
        pushReadingGesture(new MediaWatchingGesture(mReadingFeature));
        pushReadingGesture(new FootnoteGesture(mReadingFeature));
        pushReadingGesture(new ImageSelectionGesture(mReadingFeature));
        pushReadingGesture(mMediaController.getMediaPlayerGesture());

        mReadingView.setReadingGestureListener(mGestureListener);
        lockInteraction();

        mSearchPanelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchPanel();
            }
        });

        mSearchPanelView.findViewById(R.id.reading__reading_view__search_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A previous match must exist before anything changes. From index 3, the highlight
                // moves from match 3 to match 2, the text scrolls into view, and the index becomes
                // 2. At index 0, the lookup of -1 returns null and only the first-match prompt is
                // shown.
                FindTextMatch match = mSearchController.getMatchItem(mShowingMatchIndex - 1);
                if (match == null) {
                    getContext().queryFeature(ReaderFeature.class).prompt(
                            getString(R.string.reading__search_next_view__search_reach_first_match));
                } else {
                    match = mSearchController.getMatchItem(mShowingMatchIndex);
                    mReadingFeature.removeHighlight(match.mTextAnchor, DecorDrawableStyle.SELECTION_HIGHLIGHT_RECT);

                    match = mSearchController.getMatchItem(mShowingMatchIndex - 1);
                    mReadingFeature.addHighlight(match.mTextAnchor, DecorDrawableStyle.SELECTION_HIGHLIGHT_RECT);
                    mReadingFeature.requestTextViewableSmoothly(match.mTextAnchor);
                    --mShowingMatchIndex;
                }
            }
        });

        mSearchPanelView.findViewById(R.id.reading__reading_view__show_search_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchPanel();
                mReadingFeature.showSearchBar();
            }
        });

        mSearchPanelView.findViewById(R.id.reading__reading_view__search_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a loaded next match, the search controller is asked to search further.
                // The reached-end prompt appears only if searchMore returns false. The index is
                // not advanced, so the next tap checks again once more results have arrived.
                FindTextMatch match = mSearchController.getMatchItem(mShowingMatchIndex + 1);
                if (match == null) {
                    if (!mSearchController.searchMore()) {
                        getContext().queryFeature(ReaderFeature.class).prompt(
                                getString(R.string.reading__search_next_view__search_reach_last_match));
                    }
                } else {
                    match = mSearchController.getMatchItem(mShowingMatchIndex);
                    mReadingFeature.removeHighlight(match.mTextAnchor, DecorDrawableStyle.SELECTION_HIGHLIGHT_RECT);

                    match = mSearchController.getMatchItem(mShowingMatchIndex + 1);
                    mReadingFeature.addHighlight(match.mTextAnchor, DecorDrawableStyle.SELECTION_HIGHLIGHT_RECT);
                    mReadingFeature.requestTextViewableSmoothly(match.mTextAnchor);
                    ++mShowingMatchIndex;
                }
            }
        });
    }

    public void onReadingSizeChanged() {
        mSimulationController.onReadingSizeChanged();
    }

    public void setOnPageBroadcastListener(PagesView.OnPageBroadcastListener l) {
        mSimulationController.setOnPageBroadcastListener(l);
    }

    public void setPageAnimationMode(PageAnimationMode mode) {
        mSimulationController.setPageAnimationMode(mode);
        // The reading direction is passed along with the mode, so page-curl animations follow RTL
        // books.
        mSimulationController.inRtlMode(mReadingFeature.inRtlMode());
    }

    public void setPageBackground(Bitmap bitmap) {
        mSimulationController.setBackgroundBitmap(bitmap);
    }

    public boolean handlePageUp(PointF startPoint, Runnable pageCommitAccount, Runnable pageCancelAction) {
        return mSimulationController.handlePageUp(startPoint, pageCommitAccount, pageCancelAction);
    }

    public boolean handlePageDown(PointF startPoint, Runnable pageCommitAccount, Runnable pageCancelAction) {
        return mSimulationController.handlePageDown(startPoint, pageCommitAccount, pageCancelAction);
    }

    public void setPageCallback(PagesView.PageCallback callback) {
        mSimulationController.setPageCallback(callback);
    }

    public void setEyesSavingMode(boolean mode) {
        mSimulationController.setEyesSavingMode(mode);
    }

    public void showNavigation() {
        mNavigationController.showNavigationView();
    }

    public boolean isNavigationShowing() {
        return mNavigationController.isNavigationShowing();
    }

    public void hideNavigation() {
        mNavigationController.backToReadingView();
    }

    /**
     * Non-empty text starts a search at once, and an empty value only focuses the search input.
     * The menu is hidden first, and the popup is shown only if the search controller is not
     * already attached, so repeated calls never stack it.
     */
    public void showSearchBar(String text) {
        if (!TextUtils.isEmpty(text)) {
            mSearchController.searchText(text);
        } else {
            mSearchController.requestFocus();
        }
        if (isMenuShowing()) {
            requestHideMenu();
        }
        if (!mSearchController.isAttached()) {
            showPopup(mSearchController);
        }
    }

    public boolean isSearchBarShowing() {
        return isPopup(mSearchController);
    }

    public void pushReadingGesture(ViewGesture gesture) {
        mReadingView.pushReadingGesture(gesture);
    }

    /**
     * Passes through to the reading view, which owns the gesture list built in the constructor.
     */
    public ViewGesture[] findReadingGestures(java.lang.Class<?>... types) {
        return mReadingView.findReadingGestures(types);
    }

    public ViewGesture[] enableAllReadingGesturesExcept(ViewGesture... gestures) {
        return mReadingView.enableAllReadingGesturesExcept(gestures);
    }

    public ViewGesture[] disableAllReadingGesturesExcept(ViewGesture... gestures) {
        return mReadingView.disableAllReadingGesturesExcept(gestures);
    }

    public void refreshAnnotations() {
        mNavigationController.refreshAnnotations();
    }

    /**
     * Closes navigation if it is open. Otherwise every popup is dismissed, which includes the menu
     * and the search bar.
     */
    public void backToReading() {
        if (mNavigationController.isNavigationShowing()) {
            mNavigationController.backToReadingView();
        } else {
            dismissAllPopups();
        }
    }

    public boolean isInteractionLocked() {
        return mLockCount > 0;
    }

    public void lockInteraction() {
    }

    public void unlockInteraction() {
    }

    public void sharePicture(Picture picture, Rect rect) {
        mGestureListener.onImageSelected(picture, rect);
    }

    public void onCurrentPageIdle(PagesView.PagePresenter page) {

    }

    /**
     * Reads the shared listener's flag, which follows the latest down, up or cancel event.
     */
    public boolean isReadingViewTouching() {
        return mGestureListener.mTouching;
    }

    /**
     * Highlights the current match, if any, and scrolls it into view before fading the panel in.
     * The reading mode change made here is reversed in hideSearchPanel by swapping the two
     * arguments.
     */
    private void showSearchPanel() {
        FindTextMatch match = mSearchController.getMatchItem(mShowingMatchIndex);
        if (match != null) {
            mReadingFeature.addHighlight(match.mTextAnchor, DecorDrawableStyle.SELECTION_HIGHLIGHT_RECT);
            mReadingFeature.requestTextViewableSmoothly(match.mTextAnchor);
        }

        mSearchPanelView.setVisibility(View.VISIBLE);
        UiUtils.fadeViewIn(mSearchPanelView, null);

        mReadingFeature.changeReadingMode(0, 128);
    }

    private void hideSearchPanel() {
        // The current match's highlight is removed before hiding, so no highlight is left on the
        // page once the panel is gone.
        FindTextMatch match = mSearchController.getMatchItem(mShowingMatchIndex);
        if (match != null) {
            mReadingFeature.removeHighlight(match.mTextAnchor, DecorDrawableStyle.SELECTION_HIGHLIGHT_RECT);
        }

        mSearchPanelView.setVisibility(View.GONE);
        UiUtils.fadeViewOut(mSearchPanelView, null);

        mReadingFeature.changeReadingMode(128, 0);
    }

    private boolean isSearchPanelShowing() {
        return mSearchPanelView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onActive(boolean isTop) {
        // Child controllers are attached and activated only when this controller is on top.
        // unlockInteraction runs on every activation.
        if (isTop) {
            addSubController(mTextSelectionController);
            activate(mTextSelectionController);

            addSubController(mNavigationController);
            activate(mNavigationController);

            addSubController(mMediaController);
            activate(mMediaController);

            addSubController(mAudioTextController);
            activate(mAudioTextController);

            addSubController(mSimulationController);
            activate(mSimulationController);
        }

        unlockInteraction();
    }

    @Override
    protected void onDeactive() {
        lockInteraction();
    }

    @Override
    protected void onDetachFromStub() {
        // The media player is closed after the base detach, so no playback continues once the
        // reading screen leaves its stub.
        super.onDetachFromStub();
        mMediaController.closeMediaPlayer();
    }

    @Override
    protected boolean onBack() {
        // Order matters: a set mode flag 32 is cleared first and consumes the key. A lock swallows
        // the key, and an open search panel is closed. Only after all three checks does the base
        // class handle back.
        if (mReadingFeature.checkReadingModeFlags(32)) {
            mReadingFeature.changeReadingMode(0, 32);
            return true;
        }
        if (this.isInteractionLocked()) {
            return true;
        } else if (isSearchPanelShowing()) {
            hideSearchPanel();
            return true;
        }
        return super.onBack();
    }

    @Override
    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        // A non-zero repeat count returns true, so held keys are swallowed. When locked, or with
        // mode flag 16 set, false is returned so the key passes on. Mode flag 1 turns pages and
        // mode flag 2 changes slide-show frames. Volume keys act only when volume paging is
        // enabled; otherwise false leaves them to the system volume control.
        Log.e("reading_key", "ReadingInteractionController-onKeyDown--keyCode=" + keyCode + ",action()=" + event.getAction() + ",repeatCount=" + event.getRepeatCount());
        //不可长按
        if (event.getRepeatCount() != 0) {
            return true;
        } else if (this.isInteractionLocked()) {
            return false;
        } else if (mReadingFeature.checkReadingModeFlags(16)) {
            return false;
        }
        if ((mReadingFeature.checkReadingModeFlags(1))) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (mReadingFeature.getTurnPageByVolKeys()) {
                        mReadingFeature.pageUpSmoothly(null, null);
                    } else {
                        return false;
                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (mReadingFeature.getTurnPageByVolKeys()) {
                        mReadingFeature.pageDownSmoothly(null, null);
                    } else {
                        return false;
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    mReadingFeature.pageUpSmoothly(null, null);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    mReadingFeature.pageDownSmoothly(null, null);
                    return true;
                default:
                    return false;
            }
        } else if (mReadingFeature.checkReadingModeFlags(2)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (mReadingFeature.getTurnPageByVolKeys()) {
                        mReadingFeature.getSlideShowContext().showPrevFrame();
                    } else {
                        return false;
                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (mReadingFeature.getTurnPageByVolKeys()) {
                        mReadingFeature.getSlideShowContext().showNextFrame();
                    } else {
                        return false;
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    mReadingFeature.getSlideShowContext().showPrevFrame();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    mReadingFeature.getSlideShowContext().showNextFrame();
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    @TargetApi(14)
    @Override
    protected boolean onKeyUp(int keyCode, KeyEvent event) {
        // With volume paging on, the key-up of a volume key is consumed to match its consumed
        // key-down. With it off, the volume case falls through to the default and returns false.
        Log.e("reading_key", "ReadingInteractionController-onKeyUp--keyCode=" + keyCode + ",action()=" + event.getAction() + ",repeatCount=" + event.getRepeatCount());
        if (this.isInteractionLocked()) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (mReadingFeature.getTurnPageByVolKeys()) {
                    return true;
                }
            default:
                return false;
        }

    }

    @Override
    protected boolean onShowMenu() {
        // The menu refuses to open while interaction is locked, while any popup is shown, or while
        // navigation is open. The fast-operation tip is reported only for reflowable books that
        // are not comics.
        if (isInteractionLocked() ||
                (getPopupCount() > 0) ||
                this.mNavigationController.isNavigationShowing()) {
            return false;
        }
        if (!mReadingFeature.inFixedMode() && !mReadingFeature.getReadingBook().isComic()) {
            getContext().queryFeature(UserInputFeature.class)
                    .userInput(getContext(), DkTipManager.UserInput.READING_FAST_OPERATION);
        }

        mMenuShown = true;
        // Pages are held visible while the menu is open. The matching unlockVisible is in
        // onRequestDetach.
        mReadingFeature.lockVisible();
        showPopup(mReadingMenu);

        UmengManager.get().onEvent("V2_READING_MENU",
                "Expose");
        UiUtils.flyViewInFromBottom(getBottomView(), null);
        UiUtils.flyViewInFromTop(getTopView(), null);
        UiUtils.fadeViewIn(getSideButtonView(), null);
        // Each menu type brings in its own extra view: EPUB menus add the audio play view, PDF
        // menus the fixed page-number view, and comic menus only get the shown notice.
        if (mReadingMenu instanceof EpubMenu) {
            UiUtils.fadeViewIn(((EpubMenu) mReadingMenu).getAudioPlayView(), null);
            ((EpubMenu) mReadingMenu).onMenuShown();
        } else if (mReadingMenu instanceof PdfMenu) {
            UiUtils.fadeViewIn(((PdfMenu) mReadingMenu).getFixedPageNumView(), null);
        } else if (mReadingMenu instanceof ComicMenu) {
            ((ComicMenu) mReadingMenu).onMenuShown();
        }

        setupPopupDialog();
        return true;
    }

    @Override
    protected boolean onHideMenu() {
        // A hide request is issued only once per shown menu. Every call reports true.
        if (mMenuShown && !mMenuHidding) {
            mMenuHidding = true;
            mReadingMenu.requestDetach();
        }
        return true;
    }

    @Override
    protected boolean onCheckMenuShowing() {
        // The flag alone is not enough: the menu must also still be among this controller's
        // children.
        return mMenuShown && contains(mReadingMenu);
    }

    @Override
    protected boolean onRequestDetach(Controller popup) {
        // Detach requests for the menu are always taken over here and reported as handled. While
        // the menu's content view is still animating, the request does nothing, so a hide cannot
        // start during a running animation.
        if (popup.contains(mReadingMenu)) {
            if (mReadingMenu.getContentView().getAnimation() == null) {

                if (isSearchBarShowing()) {
                    // On HD builds, an open search bar is closed together with the menu.
                    if(ReaderEnv.get().forHd()){
                        dismissPopup(mSearchController);
                    }

                }
                // Releases the lock taken in onShowMenu, before the exit animation starts.
                mReadingFeature.unlockVisible();

                mReadingMenu.dismissAllPopups();
                getSideButtonView().setVisibility(View.INVISIBLE);
                if (mReadingMenu instanceof EpubMenu) {
                    ((EpubMenu) mReadingMenu).getAudioPlayView().setVisibility(View.INVISIBLE);
                } else if (mReadingMenu instanceof PdfMenu) {
                    ((PdfMenu) mReadingMenu).getFixedPageNumView().setVisibility(View.INVISIBLE);
                }
                if (getTopView().getVisibility() == View.VISIBLE) {
                    UiUtils.flyViewOutOfTop(getTopView(), null);
                }
                // The real dismissal and the reset of both menu flags wait for the bottom bar's
                // fly-out to finish. Until then the menu counts as hiding.
                UiUtils.flyViewOutOfBottom(getBottomView(), new Runnable() {
                    @Override
                    public void run() {
                        dismissPopup(mReadingMenu);
                        mMenuShown = false;
                        mMenuHidding = false;
                    }
                });
            }
            return true;
        }
        return super.onRequestDetach(popup);
    }

    /**
     * Searches the current page's footnotes for one near the point, and opens the first hit in an
     * annotation window. Each footnote's copied bounds are grown by 20 on every side: bounds
     * (100,100,120,120) become (80,80,140,140), so a point at (135,90) still hits. The point must
     * be in the same coordinates as the footnote bounds.
     */
    private boolean showBookNotes(Point point) {
        PageDrawable page = mReadingFeature.getCurrentPageDrawable();
        for (int i = 0; i < page.getFootnoteCount(); ++i) {
            Footnote footnote = page.getFootnote(i);
            Rect rect = new Rect(page.getFootnoteBounds(i));
            rect.inset(-20, -20);
            if (rect.contains(point.x, point.y)) {
                mReadingFeature.lockVisible();
                createBookAnnotationWindow(new Runnable() {
                    @Override
                    public void run() {
                        mReadingFeature.unlockVisible();
                    }
                }).show(rect, footnote);
                return true;
            }
        }
        return false;
    }

    private void setupPopupDialog() {
        // The status bar is kept visible while the menu is open.
        getPopupWindow().setShowStatusBar(new Optional<Boolean>(true));
    }

    /**
     * Footnotes and user notes share the UserNoteWindow type. onDismiss is run when the window
     * closes, which is where callers release their visibility lock.
     */
    private BaseAnnotationWindow createBookAnnotationWindow(Runnable onDismiss) {
        return new UserNoteWindow(getActivity(), mReadingFeature, onDismiss);
    }
}
