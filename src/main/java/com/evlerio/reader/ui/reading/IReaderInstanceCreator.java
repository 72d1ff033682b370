/*
 * Declares a factory for the reading screen's pluggable parts: tap and menu gestures, the search
 * and selection-bar controllers, the automatic page-turn controller, a comment-loading view and a
 * preferences controller. Each method receives the context the part will live in and, where given,
 * the listener or reading view it should be wired to.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.view.View;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ui.reading.gestures.ClickTurnPageGesture;
import com.evlerio.reader.ui.reading.gestures.MenuGesture;

public interface IReaderInstanceCreator {


    /**
     * @brief create a click turn page gesture
     * */
    ClickTurnPageGesture createReadingClickTurnPageGesture(ReadingFeature context);

    /**
     * @brief create a callback for Menu gesture
     * */
    MenuGesture createReadingMenuGesture(ReadingFeature context);


    SearchTextControllerBase createReadingSearchController(
            ManagedContextBase context,
            SearchTextControllerBase.Listener listener);

    SelectionBarController createSelectionBarController(
            ManagedContextBase context,
            SelectionBarController.OnCommandListener listener);

    /**
     * Returns the same controller type as createSelectionBarController, so both bars report
     * commands through the same OnCommandListener contract.
     */
    SelectionBarController createSelectedAnnotationBarController(
            ManagedContextBase context,
            SelectionBarController.OnCommandListener listener);


    AutoPageTurningBaseController createAutoPageDownController(
            ManagedContextBase context,
            ReadingView readingView
    );

    View createCommentLoadingView(Context context);

    Controller createPrefsControllerController(ManagedContextBase context);
}
