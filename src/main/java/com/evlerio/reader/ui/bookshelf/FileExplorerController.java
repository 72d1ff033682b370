/*
 * Hosts a file explorer page whose view calls back to detach this controller when it closes. While
 * the page is active the surfing bar is disabled, and it is re-enabled on deactivation. Back
 * presses go to the view first. Opening a path adds it to the bookshelf and hands the first added
 * book to the reader. Auto import pushes a FileImportController whose callback also detaches this
 * page.
 */
package com.evlerio.reader.ui.bookshelf;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.ui.FrameFeature;
import com.evlerio.reader.ui.surfing.SurfingFeature;

import java.io.File;
import java.util.List;

public class FileExplorerController extends Controller implements FileExplorerFeature {
    /**
     * 构造一个 {@link com.evlerio.reader.ui.bookshelf.FileExplorerController}
     * 对象，并指定应用上下文。
     *
     * @param context 应用上下文
     */
    public FileExplorerController(ManagedContextBase context) {
        super(context);

        setContentView(new FileExplorerView(this.getContext(), new Runnable() {
            @Override
            public void run() {
                requestDetach();
            }
        }));
    }

    @Override
    protected void onActive(boolean deepActive) {
        super.onActive(deepActive);

        // Paired with enableSurfingBar in onDeactive, so the bar is disabled only while this page
        // is active.
        getContext().queryFeature(SurfingFeature.class).disableSurfingBar();
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();

        getContext().queryFeature(SurfingFeature.class).enableSurfingBar();
    }

    @Override
    protected boolean onBack() {
        // When the view consumes back, the controller is not detached.
        if (((FileExplorerView) getContentView()).onBack()) {
            return true;
        }

        return super.onBack();
    }

    public void onOpenBook(String path) {
        // An empty result opens nothing; when several books are added, only the first is opened.
        List<Book> addedBooks = Bookshelf.get().addLocalBooks(new File(path));
        if (!addedBooks.isEmpty()) {
            getContext().queryFeature(ReaderFeature.class).openBook(addedBooks.get(0));
        }
    }

    public void onAutoImportFiles() {
        final FileImportController importer = new FileImportController(getContext(), new Runnable() {
            @Override
            public void run() {
                requestDetach();
            }
        });
        ManagedContext.of(getContext()).queryFeature(FrameFeature.class).pushPageSmoothly(importer, null);
    }
}
