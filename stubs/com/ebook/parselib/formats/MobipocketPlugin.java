// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.formats;

import com.ebook.parselib.book.Book;
import com.ebook.parselib.bookmodel.BookModel;
import com.ebook.parselib.core.filesystem.ZLFile;
import com.ebook.parselib.core.image.ZLImage;
import com.ebook.parselib.core.image.ZLStreamImage;
import com.ebook.parselib.core.util.SystemInfo;

import java.io.IOException;

/** Reads MOBI/AZW/AZW3 files through MobiFile. */
public class MobipocketPlugin extends FormatPlugin {
    public MobipocketPlugin(SystemInfo systemInfo) {
        super(systemInfo, "mobi");
    }

    private static MobiFile open(String path) throws BookReadingException {
        try {
            return MobiFile.open(path);
        } catch (IOException e) {
            throw new BookReadingException("errorReadingFile", path, e);
        }
    }

    @Override
    public void readMetainfo(Book book) throws BookReadingException {
        MobiFile file = open(book.getPath());
        book.setTitle(file.getTitle());
        book.setEncoding(file.getEncoding());
        book.setLanguage(file.getLanguage());
        for (String author : file.getAuthors()) {
            book.addAuthor(author);
        }
    }

    @Override
    public void readModel(BookModel model) throws BookReadingException {
        MobiFile file = open(model.Book.getPath());
        file.checkReadable();
        try {
            new MobiHtmlReader(file, model).read();
        } catch (IOException e) {
            throw new BookReadingException("errorReadingFile", model.Book.getPath(), e);
        }
    }

    @Override
    public ZLImage readCover(ZLFile zlFile) {
        try {
            MobiFile file = MobiFile.open(zlFile.getPath());
            byte[] data = file.getCoverData();
            return data == null ? null : new ZLStreamImage("image/auto", data);
        } catch (IOException e) {
            return null;
        }
    }
}
