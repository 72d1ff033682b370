package com.evlerio.reader.ui.reading;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.document.Anchor;

public abstract class ReadingController extends Controller {
    public ReadingController(ManagedContextBase context, Book book, Anchor anchor) {
        super(context);
    }

    protected abstract class ReadingFeatureImpl implements ReadingFeature {
    }

    public class PageBackgroundDrawable {
    }
}
