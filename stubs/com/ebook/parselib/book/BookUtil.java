// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.book;

import com.ebook.parselib.core.filesystem.ZLFile;
import com.ebook.parselib.formats.BookReadingException;
import com.ebook.parselib.formats.FormatPlugin;
import com.ebook.parselib.formats.PluginCollection;

public class BookUtil {
    /** The plugin for the book's file; throws when no plugin reads that kind of file. */
    public static FormatPlugin getPlugin(PluginCollection collection, Book book) throws BookReadingException {
        FormatPlugin plugin = collection.getPlugin(ZLFile.createFileByPath(book.getPath()));
        if (plugin == null) {
            throw new BookReadingException("pluginNotFound", book.getPath());
        }
        return plugin;
    }
}
