package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContext;

/**
 * The line at the end of a chapter that leads to the book's comments.
 */
public class CommentView extends TextView {
    private final ReadingFeature mReadingFeature;

    public CommentView(Context context) {
        super(context);
        mReadingFeature = ManagedContext.of(context).queryFeature(ReadingFeature.class);
        setGravity(Gravity.CENTER);
        setText(com.evlerio.readercore.R.string.reading__comment_view__title);
        refreshViewColor();
    }

    /**
     * Takes the colour of the page status.
     */
    public void refreshViewColor() {
        if (mReadingFeature != null) {
            setTextColor(mReadingFeature.getStatusColor());
        }
    }

    /**
     * The book's store details changed: the label follows its colour again.
     */
    public void onBookDetailChange() {
        refreshViewColor();
    }

    public void onPageActive() {
        refreshViewColor();
    }
}
