package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The reading view of comics, with a label for the chapter being read over the pages.
 */
public class SbkView extends ReadingView {
    private final TextView mChapterInfoView;

    public SbkView(Context context, ReadingController controller) {
        super(context, controller);
        mChapterInfoView = new TextView(context);
        mChapterInfoView.setTextColor(Color.WHITE);
        mChapterInfoView.setBackgroundColor(0x80000000);
        mChapterInfoView.setSingleLine(true);
        mChapterInfoView.setEllipsize(TextUtils.TruncateAt.END);
        mChapterInfoView.setVisibility(INVISIBLE);
        addView(mChapterInfoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
    }

    @Override
    protected DocFlowPagesView newFlowPagesView(Context context) {
        return new SbkPagesView(context);
    }

    /**
     * Shows (or hides, by the view visibility) the chapter name and its number over the pages.
     */
    public void setChapterInfo(int visibility, String name, String index) {
        String text = TextUtils.isEmpty(index) ? name : (TextUtils.isEmpty(name) ? index : name + " " + index);
        mChapterInfoView.setText(text);
        mChapterInfoView.setVisibility(TextUtils.isEmpty(text) ? INVISIBLE : visibility);
    }
}
