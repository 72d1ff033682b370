/*
 * Declares the tools an annotation panel can offer and the listener interface it reports to, with
 * one callback per user action on the selected annotation, plus dismissal.
 */
package com.evlerio.reader.ui.reading;

public class AnnotationPanelView {

    public enum AnnotationPanelTool {
        COPY, DELETE, SUMMARY, NOTE, DICT, SHARE, SEARCH, CHECKERROR
    }

    public interface AnnotationPanelListener {

        void onAddAnnotation();

        void onCorrectAnnotationText();

        void onSearchAnnotationText();

        void onShareAnnotation();

        void onSummaryAnnotation();

        void onEditAnnotation();

        void onCopyAnnotationText();

        void onAnnotationColorChanged();

        void onAnnotationColorClicked(int color);

        void onDeleteAnnotation();

        void onEraseAnnotation();

        void onDismiss();
    }
}
