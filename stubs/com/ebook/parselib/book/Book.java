// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A book file and the metadata read from it. */
public class Book {
    public static final class Author {
        public final String DisplayName;
        public final String SortKey;

        public Author(String displayName, String sortKey) {
            DisplayName = displayName;
            SortKey = sortKey;
        }

        @Override
        public String toString() {
            return DisplayName;
        }
    }

    private final long myId;
    private final String myPath;
    private String myTitle;
    private String myEncoding;
    private String myLanguage;
    private final List<Author> myAuthors = new ArrayList<Author>();

    public Book(long id, String path, String title, String encoding, String language) {
        myId = id;
        myPath = path;
        myTitle = title;
        myEncoding = encoding;
        myLanguage = language;
    }

    public long getId() {
        return myId;
    }

    public String getPath() {
        return myPath;
    }

    public String getTitle() {
        return myTitle;
    }

    public void setTitle(String title) {
        myTitle = title;
    }

    public String getEncoding() {
        return myEncoding;
    }

    public void setEncoding(String encoding) {
        myEncoding = encoding;
    }

    public String getLanguage() {
        return myLanguage;
    }

    public void setLanguage(String language) {
        myLanguage = language;
    }

    public List<Author> authors() {
        return Collections.unmodifiableList(myAuthors);
    }

    public void addAuthor(String name) {
        if (name != null && name.trim().length() > 0) {
            myAuthors.add(new Author(name.trim(), name.trim()));
        }
    }

    public String authorsString(String separator) {
        StringBuilder sb = new StringBuilder();
        for (Author a : myAuthors) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(a.DisplayName);
        }
        return sb.toString();
    }
}
