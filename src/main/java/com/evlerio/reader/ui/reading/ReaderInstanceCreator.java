/*
 * Supplies the reader's concrete components through IReaderInstanceCreator: for each requested
 * role it returns a new object of one fixed class, built from the arguments given. It keeps no
 * state and caches nothing, so each call yields a separate instance. Listener arguments are passed
 * straight to the new controller.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.view.View;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ui.general.LoadingCircleViewCore;
import com.evlerio.reader.ui.reading.gestures.ClickTurnPageGesture;
import com.evlerio.reader.ui.reading.gestures.MenuGesture;

public class ReaderInstanceCreator implements IReaderInstanceCreator {
    @Override
    public AutoPageTurningBaseController createAutoPageDownController(ManagedContextBase context, ReadingView view) {
        return new AutoPageTurningController(context, view);
    }

    @Override
    public Controller createPrefsControllerController(ManagedContextBase context) {
        return new ReadingPrefsController(context);
    }

    @Override
    public View createCommentLoadingView(Context context) {
        return new LoadingCircleViewCore(context);
    }

    /**
     * Text selection and annotation selection share the SelectionBarController type but are built
     * from different classes; the same kind of command listener is handed to each.
     */
    @Override
    public SelectionBarController createSelectionBarController(ManagedContextBase context, SelectionBarController.OnCommandListener listener) {
        return new SelectedTextBarController(context,listener);
    }

    @Override
    public SelectionBarController createSelectedAnnotationBarController(ManagedContextBase context, SelectionBarController.OnCommandListener listener) {
        return new SelectedAnnotationBarController(context,listener);
    }

    @Override
    public SearchTextControllerBase createReadingSearchController(ManagedContextBase context, SearchTextControllerBase.Listener listener) {
        return new SearchTextController(context,listener);
    }

    @Override
    public ClickTurnPageGesture createReadingClickTurnPageGesture(ReadingFeature feature) {
        return new ClickTurnPageGesture(feature);
    }

    @Override
    public MenuGesture createReadingMenuGesture(ReadingFeature feature) {
        return new MenuGesture(feature);
    }

}
