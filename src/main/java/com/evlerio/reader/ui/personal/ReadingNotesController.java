package com.evlerio.reader.ui.personal;

import com.evlerio.core.app.ManagedContextBase;

/**
 * The phone page listing the books with reading notes.
 */
public class ReadingNotesController extends StatusBarController {
    public ReadingNotesController(ManagedContextBase context) {
        super(context, true);
        setContentView(new ReadingNoteSummariesView(getContext()));
    }
}
