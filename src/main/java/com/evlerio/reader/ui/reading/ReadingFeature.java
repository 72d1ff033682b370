/*
 * Declares what a reading screen offers the rest of the reader UI, with no fields or code of its
 * own, so all state and behaviour live in implementations. It extends ThemeFeature and
 * DocPresenter and re-declares some of their methods with @Override so they sit beside related
 * methods here. Several operations, such as fetching page drawables, removing comments or adding
 * ideas, return void and deliver their outcome through a Runnable or ParamRunnable callback.
 * Observers register through addReadingListener to receive ReadingListener calls about page and
 * reading-mode changes.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;

import com.evlerio.core.app.BrightnessMode;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookLimitType;
import com.evlerio.reader.domain.bookshelf.BookType;
import com.evlerio.reader.domain.bookshelf.Bookmark;
import com.evlerio.reader.domain.bookshelf.Comment;
import com.evlerio.reader.domain.bookshelf.FixedInfo;
import com.evlerio.reader.domain.bookshelf.Idea;
import com.evlerio.reader.domain.cloud.DkCloudChapterIdeaCountItem;
import com.evlerio.reader.domain.cloud.DkCloudRedeemBenefit;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.Picture;
import com.evlerio.reader.domain.document.PointAnchor;
import com.evlerio.reader.domain.document.RangeAnchor;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.domain.store.DkStoreItemDetail;
import com.evlerio.reader.domain.tts.TtsManager;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.general.FixedPagesView;
import com.evlerio.reader.ui.reading.ad.BaseAdProvider;

import java.util.LinkedList;
import java.util.List;

public interface ReadingFeature extends ThemeFeature, DocPresenter {
    ReaderFeature getReaderContext();

    BookType getReadingType();

    Book getReadingBook();

    boolean inFixedMode();

    boolean supportTip();

    boolean supportsZoom();

    boolean supportsLandscapeReading();

    boolean allowsTts();

    boolean allowsChsToCht();

    boolean getChsToChtChars();

    void setChsToChtChars(boolean chsToCht);

    boolean supportsAd();

    /**
     * Deprecated, so new callers get a compiler warning; getAdFactory is the other ad-related
     * accessor declared here.
     */
    @Deprecated
    View queryAdView(Context context);

    IReaderInstanceCreator queryInstanceCreator();

    boolean isTopStatusBarVisible();

    boolean isBottomStatusBarVisible();

    boolean isSystemBarVisible();

    boolean isMinFontSize();

    boolean isMaxFontSize();

    BaseAdProvider getAdFactory();

    /**
     * Interaction and visibility each have their own lock, unlock and query methods, so the two
     * locks are tracked apart; whether repeated lock calls nest is left to implementations.
     */
    void lockInteraction();

    void lockVisible();

    boolean isVisibleLocked();

    void unlockInteraction();

    void unlockVisible();

    boolean isInteractionLocked();

    boolean isQuiting();

    int getReadingWidth();

    int getReadingHeight();

    Rect getPageBoundsInWindow();

    Rect getPageOuterPadding();

    Rect getPageInnerPadding();

    /**
     * getPrefs exposes the preference object, and applyPrefs is a separate call, so preference
     * changes and their application are distinct steps.
     */
    ReadingPrefs getPrefs();

    Rect getMenuMargin();

    Rect getPageBoundsOnScreen();

    int getPageTextColor();

    int getBodyColor();

    int getStatusColor();

    /**
     * Page and screen coordinates convert both ways for Rect and Point; the RectF overload still
     * returns an integer Rect, so its fractional input ends up in whole-number bounds.
     */
    Rect page2screen(Rect rect);

    Rect page2screen(RectF rectF);

    Rect screen2page(Rect rect);

    Point page2screen(Point point);

    Point screen2page(Point point);

    void showMoreSpeakers();

    void showSpeakerList();

    /**
     * The window mappings are asymmetric in types: window2page takes integer Rect and Point, while
     * page2window takes RectF and PointF and returns integer results.
     */
    Rect window2page(Rect rect);

    Rect page2window(RectF rectF);

    Point window2page(Point point);

    Point page2window(PointF pointF);

    void applyPrefs();

    ReadingTheme getReadingTheme();

    void setReadingTheme(ReadingTheme readingTheme);

    DocPageLayout getPageLayout();

    float getReadingProgress();

    BookLimitType getReadingLimitType();

    boolean isReadingLimited();

    void closeFontMessage();

    boolean zoomIn();

    boolean zoomOut();

    int getFontSize();

    int getNoteFontSize();

    double getLineGap();

    boolean isReadingReady();

    /**
     * Three reload and refresh forms differ only by their flags and timing: reloadPagesOnIdle
     * defers the reload, reloadPages runs it directly, and refreshPages may be asked to abort
     * rendering.
     */
    void reloadPagesOnIdle(boolean all);

    void setPageScaleType(FixedPagesView.PageScaleType pageScaleType);

    void setRunOnBack(Runnable runnable);

    Drawable getPageBackground();

    void setPageAnimationMode(PageAnimationMode pageAnimationMode);

    void setPageContentMargins(RectF[] margins);

    void setPageForegroundOpacity(float opacity);

    PageAnimationMode getPageAnimationMode();

    void requestAntiPageFlickers();

    boolean supportsCouplePageMode();

    /**
     * Re-declared from a super-interface so it sits beside supportsCouplePageMode, which is a
     * separate query.
     */
    @Override
    boolean inCouplePageMode();

    DocPageView[] hitTestViewablePageViews();

    DocPageView hitTestPageView(int x, int y);

    void takeReadingTouchEvents(View view);

    @Override
    Document getDocument();

    void refreshPages();

    void reloadPages(boolean all);

    void refreshPages(boolean abortRendering);

    /**
     * Five gotoPage overloads take different target types, and Java picks one by the argument's
     * compile-time type, so the same object held in a differently typed variable can reach a
     * different overload.
     */
    void gotoPage(ContentEntry contentEntry);

    @Override
    void gotoPage(Anchor anchor);

    void gotoPage(long pageIndex);

    void gotoPage(PageAnchor pageAnchor);

    void gotoPage(PointAnchor pointAnchor);

    boolean canPageForward();

    boolean canPageBack();

    /**
     * pageDown and pageUp come from a super-interface; pageForward and pageBack are declared here,
     * with canPageForward and canPageBack as separate queries.
     */
    @Override
    void pageDown();

    void pageForward();

    @Override
    void pageUp();

    void pageBack();

    boolean reachFirstPage();

    boolean reachLastPage();

    boolean isFirstPage(PageAnchor pageAnchor);

    boolean isLastPage(PageAnchor pageAnchor);

    void rememberCurrentPage();

    List<DocPagePresenter> listAllPages();

    /**
     * Page counts and offsets here are int, while gotoPage takes a long index, so a long value
     * passed on to these methods needs a narrowing cast.
     */
    int getPageCount();

    void gotoFirstPage();

    void gotoLastPage();

    DocPagePresenter getPage(int offset);

    DocPagePresenter getCurrentPage();

    PageDrawable getCurrentPageDrawable();

    PageAnchor getCurrentPageAnchor();

    /**
     * The drawable is handed to onDrawable rather than returned, so callers continue their work
     * inside the callback; noImages is passed through to the implementation.
     */
    void requestPageDrawable(PageAnchor pageAnchor, boolean noImages, ParamRunnable<PageDrawable> onDrawable);

    /**
     * Same callback shape as requestPageDrawable; isWholeReadable takes the PageDrawable type
     * these callbacks deliver.
     */
    void requestReadablePageDrawable(PageAnchor pageAnchor, boolean noImages, ParamRunnable<PageDrawable> onDrawable);

    boolean isWholeReadable(PageDrawable pageDrawable);

    int pageNumOf(Anchor anchor);

    boolean ownsPage(PageAnchor pageAnchor);

    /**
     * Both take a Runnable to run later, one keyed to the current page and one to all pages.
     */
    void runOnCurrentPageIdle(Runnable runnable);

    void runOnAllPagesIdle(Runnable runnable);

    void sortPageViews(DocPageView[] docPageViewArr);

    Rect[] getNoteIconRects(Comment comment);

    /**
     * mergeComment returns a LinkedList<Annotation>, the same type addComment takes as its second
     * argument.
     */
    void addComment(Comment comment, LinkedList<Annotation> linkedList);

    void editComment(Comment oldComment, Comment newComment);

    LinkedList<Annotation> mergeComment(Comment comment);

    /**
     * Comment and idea removal and idea editing signal completion through a Runnable, while
     * addIdea passes a String to its ParamRunnable.
     */
    void removeComment(Comment comment, Runnable runnable);

    boolean inCommentHotRange(int i);

    void editIdea(Idea idea, Runnable runnable);

    void removeIdea(Idea idea, Runnable runnable);

    void addIdea(Idea idea, ParamRunnable<String> onDone);

    boolean inChapterEndIdeasHotRange(int i);

    /**
     * Insert page counts are stored and read per chapter index, a long like the index in gotoPage.
     */
    void setInsertPageCount(long chapterIndex, int count);

    int getInsertPageCount(long chapterIndex);

    void drawIdeaCountDrawable(Canvas canvas, int count, int left, int top, int right, int bottom);

    Rect getIdeaRect(DocPageView docPageView, Rect rect);

    int getPageIdeaCount(PageAnchor pageAnchor);

    String getIdeaHint();

    IdeaCountDrawable getIdeaCountDrawable();

    /**
     * Both chapter-end idea methods are keyed by chapter index and bounded by a limit, a
     * pixel-style height in one and a row count in the other.
     */
    Pair<Integer, Integer> estimateChapterEndIdeasHeight(long chapterIndex, int maxHeight);

    ChapterEndIdeasView getChapterEndIdeasView(long chapterIndex, int maxRows);

    /**
     * showSearchBar comes with and without starting text; searchText takes a query string
     * directly.
     */
    boolean isSearchBarShowing();

    void showSearchBar(String text);

    void searchText(String text);

    void showSearchBar();

    /**
     * Edited and deleted annotations arrive as two separate arrays in one call.
     */
    void syncUpBookReadingInfo(Annotation[] edited, Annotation[] deleted);

    void showNavigation();

    void toggleBookmark();

    LinkedList<Bookmark> getBookmarksInCurrentPage();

    void showBookHomePage(String bookId, int from);

    /**
     * The enable and disable calls take varargs exceptions, so a caller may pass none, one or
     * several, and both return a gesture array.
     */
    void pushReadingGesture(ViewGesture viewGesture);

    ViewGesture[] findReadingGestures(Class<?>... clsArr);

    ViewGesture[] disableAllReadingGesturesExcept(ViewGesture... viewGestureArr);

    ViewGesture[] enableAllReadingGesturesExcept(ViewGesture... viewGestureArr);

    /**
     * addWriteView takes the view to attach, while removeWriteView takes none, so it acts on
     * whatever view the implementation holds.
     */
    boolean canHandWritingNote();

    boolean getTakeNoteMode();

    void setTakeNoteMode(boolean takeNote);

    WriteViewInterface.StrokeWidth getWriteNoteStrokeWidth();

    void setWriteNoteStrokeWidth(WriteViewInterface.StrokeWidth writeStrokeWidth);

    void addWriteView(WriteViewInterface writeViewInterface);

    void removeWriteView();

    boolean getShowAllReadingIdeas();

    void setShowAllReadingIdeas(boolean show);

    DkCloudRedeemBenefit getGiftCart();

    void openWifiFontTranster();

    boolean isCurrentPageHasAudioText();

    DkCloudChapterIdeaCountItem getIdeaCount(long chapterIndex);

    boolean getAutoPayNextTime();

    void setAutoPayNextTime(boolean z);

    boolean canAutoPay();

    void buyStoreBook(String str, String str2, boolean z);

    boolean onSale();

    DkStoreItemDetail getStoreDetail();

    boolean vipFree();

    void showComics(int frameIndex);

    /**
     * Listeners are added and removed by reference; duplicate handling is left to implementations.
     */
    void addReadingListener(ReadingListener readingListener);

    void removeReadingListener(ReadingListener readingListener);

    void setFixedMode(boolean fixedMode);

    FixedInfo getCurrentFixedInfo();

    boolean isLandscapeOriented();

    boolean isReadingViewTouching();

    int getCurrentPageIndex();

    boolean getTurnPageByVolKeys();

    void setTurnPageByVolKeys(boolean turn);

    /**
     * Start and stop are paired with pause and resume, and the speed is set separately as an int.
     */
    void startAutoPageTurning();

    void stopAutoPageTurning();

    void pauseAutoPageTurning();

    void resumeAutoPageTurning();

    boolean isAutoPageTurningOn();

    void setAutoPageTurningSpeed(int speed);

    boolean inNightMode();

    void setNightMode(boolean night);

    boolean inEyesSavingMode();

    void setEyesSavingMode(boolean on);

    boolean inLeftHandMode();

    void setLeftHandMode(boolean leftHand);

    boolean inCustomTheme();

    boolean inDarkTheme();

    int getCustomPageBackgroundColor();

    void setCustomPageBackgroundColor(int color);

    int getCustomPageTextColor();

    void setCustomPageTextColor(int color);

    /**
     * Brightness is a float, with getScreenBrightnessRange reporting the allowed bounds as a float
     * array alongside the separate mode setting.
     */
    float getScreenBrightness();

    void setScreenBrightness(float brightness);

    float[] getScreenBrightnessRange();

    BrightnessMode getScreenBrightnessMode();

    void setScreenBrightnessMode(BrightnessMode brightnessMode);

    void backToReading();

    boolean getReadingAudioSync();

    void setReadingAudioSync(boolean sync);

    /**
     * Reading modes are int flag sets: changeReadingMode takes flags to add and flags to remove in
     * one call, and its boolean result is returned to the caller.
     */
    boolean checkReadingModeFlags(int flags);

    boolean changeReadingMode(int addFlags, int removeFlags);

    boolean inRtlMode();

    void applyTypesetting();

    /**
     * Speech has start, resume, pause and stop, while pauseAudioText is a separate pause alongside
     * pauseSpeaking.
     */
    void startSpeaking();

    void resumeSpeaking();

    void pauseAudioText();

    void pauseSpeaking();

    void stopSpeaking();

    /**
     * Playback takes a RangeAnchor and a fromStart flag, while getLastPlayAudioAnchor returns a
     * TextAnchor.
     */
    void playAudioText(RangeAnchor anchor, boolean fromStart);

    boolean isSpeaking();

    TextAnchor getLastPlayAudioAnchor();

    void setSpeaker(TtsManager.TtsSpeaker ttsSpeaker);

    TtsManager.TtsSpeaker getSpeaker();

    float getSpeakingSpeed();

    void setSpeakingSpeed(float speed);

    /**
     * The timer is set in minutes; getSpeakingTimer and getSpeakingTimeLeft return int values read
     * back separately.
     */
    void setSpeakingTimer(int minutes);

    int getSpeakingTimer();

    int getSpeakingTimeLeft();

    SlideShowContext getSlideShowContext();

    SlideShowEffect getSlideShowEffect();

    void setSlideShowEffect(SlideShowEffect slideShowEffect);

    void requestShowMenu();

    /**
     * The first argument is an int named anchor, while the range ends are EpubCharAnchor objects.
     */
    void showIdeaDialog(int anchor, EpubCharAnchor startAnchor, EpubCharAnchor endAnchor, int type);

    void showShareDialog();

    void sharePicture(Picture picture, Rect rect);
}
