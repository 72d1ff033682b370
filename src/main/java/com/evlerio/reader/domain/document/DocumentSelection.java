/*
 * Pairs a text anchor of type T with a sample of the selected text; the constructor stores both as
 * given and the setters replace them without checks.
 */
package com.evlerio.reader.domain.document;

public class DocumentSelection<T extends TextAnchor> {

    private T mTextAnchor;
    private String mSampleText;

    public DocumentSelection(T textAnchor, String sampleText) {
        mTextAnchor = textAnchor;
        mSampleText = sampleText;
    }

    public T getTextAnchor() {
        return mTextAnchor;
    }

    public void setTextAnchor(T textAnchor) {
        mTextAnchor = textAnchor;
    }

    public String getSampleText() {
        return mSampleText;
    }

    public void setSampleText(String sampleText) {
        mSampleText = sampleText;
    }
}
