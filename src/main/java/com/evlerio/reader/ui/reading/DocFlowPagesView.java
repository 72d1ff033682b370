package com.evlerio.reader.ui.reading;

import android.content.Context;
import com.evlerio.reader.ui.general.PagesView;

public abstract class DocFlowPagesView extends PagesView implements DocPresenter {
    public DocFlowPagesView(Context context) {
        super(context);
    }
}
