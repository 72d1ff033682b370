package com.evlerio.reader;

import android.graphics.drawable.Drawable;

import com.evlerio.core.app.Controller;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.sys.runtime.DkRouterInterface;
import com.evlerio.reader.common.ui.SystemUiConditioner;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.ui.FrameFeature;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.bookshelf.MenuDownController;
import com.evlerio.reader.ui.bookshelf.MenuPopupController;
import com.evlerio.reader.ui.reading.ReadingFeature;

/**
 * What the reader's main controller offers its screens: opening books, pushing pages and
 * popups, prompts, night mode, downloads and shares, and the router to other screens.
 */
public interface ReaderFeature extends FrameFeature, ThemeFeature {
    void openBook(Book book);

    void openBook(Book book, Anchor startAnchor, Runnable onOpened);

    void openBook(String bookUuid, Anchor startAnchor);

    boolean pushHalfPage(Controller controller);

    boolean pushHalfPageSmoothly(Controller controller, Runnable done);

    boolean pushFloatingPage(Controller controller);

    int getPageCount();

    /**
     * Shows the sign-in panel; the callback gets the panel's controller (null when none is shown).
     */
    void showSignInPanel(ParamRunnable<Controller> onShown);

    void prompt(String text);

    void prompt(String text, int durationMillis);

    void goHome(Runnable onFinish);

    boolean inNightMode();

    void switchNightMode(boolean nightMode, boolean animated);

    void downloadBooks(Runnable onStarted, Book... books);

    void shareBooks(Controller from, Book... books);

    void showAudioDialog();

    DkRouterInterface queryRouterInterface();

    ReadingFeature getReadingFeature();

    Drawable getHeaderBackground();

    void addSystemUiConditioner(SystemUiConditioner conditioner);

    void removeSystemUiConditioner(SystemUiConditioner conditioner);

    /** Re-asks the conditioners how the system bars should look; immersive asks again after a layout pass. */
    void updateSystemUi(boolean immersive);

    /** Keeps the screen on for the given time (0: the system's timeout; Integer.MAX_VALUE: always). */
    void setScreenTimeout(int ms);

    /** The popup menu sliding up from the bottom of the screen. */
    void showMenuFromBottom(MenuPopupController controller);

    /** The drop-down menu sliding in from the top of the screen. */
    void showMenuFromTop(MenuDownController controller);

    /**
     * Night filter of the eye-protection mode as RGB multipliers (each 0..1), applied by page
     * renderers that draw their own bitmaps; {1, 1, 1} when the mode is off.
     */
    float[] getEyesSavingModeDensity();
}
