package com.evlerio.kernel.epublib;

/**
 * The metadata of a book: title, author, publisher, language and identifier.
 */
public class DKEBookInfo {
    public String mTitle = "";
    public String mAuthor = "";
    public String mPublisher = "";
    public String mLanguage = "";
    public String mIdentifier = "";
}
