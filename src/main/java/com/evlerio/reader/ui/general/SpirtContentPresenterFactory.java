/*
 * Picks the presenter implementation for spirt menus and dialogs, using the device class reported
 * by ReaderEnv or an explicit type. HD devices get the pad variants.
 */
package com.evlerio.reader.ui.general;

import com.evlerio.core.app.Controller;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.reader.ReaderEnv;

public class SpirtContentPresenterFactory {
    public enum SpirtType {
        AUTO,
        PAD,
        PHONE,
        EINK,
    }

    /**
     * The pad presenter takes only the controller; useNightTheme and portraitNavButton reach the
     * phone presenter alone.
     */
    public static ISpirtMenuContentPresenter createForSpirtMenu(Controller controller, boolean useNightTheme, boolean portraitNavButton) {
        if (ReaderEnv.get().forHd()) {
            return new PadSpirtMenuContentPresenter(controller);
        }

        return new PhoneSpirtMenuContentPresenter(controller, useNightTheme, portraitNavButton);
    }

    public static ISpirtDialogPresenter createForSpirtDialog(DialogBox dlg) {
        return createForSpirtDialog(dlg, SpirtType.AUTO);
    }

    public static ISpirtDialogPresenter createForSpirtDialog(DialogBox dlg, SpirtType type) {
        switch (type) {
            // AUTO never picks the phone dialog: non-HD devices get the e-ink presenter here,
            // unlike createForSpirtMenu, which falls back to the phone presenter.
            case AUTO:
                if (ReaderEnv.get().forHd()) {
                    return new PadSpirtDialogPresenter(dlg);
                }
                return new EInkSpirtDialogPresenter(dlg);
            case PAD:
                return new PadSpirtDialogPresenter(dlg);
            case PHONE:
                return new PhoneSpirtDialogPresenter(dlg);
            case EINK:
                return new EInkSpirtDialogPresenter(dlg);

            // Reached only by a type value not listed above.
            default:
                return new PhoneSpirtDialogPresenter(dlg);
        }
    }
}
