package com.evlerio.reader.domain.document;

/**
 * How to open a document: the URI of its file.
 */
public class DocOpenParams {
    public String mOpenUri = "";
}
