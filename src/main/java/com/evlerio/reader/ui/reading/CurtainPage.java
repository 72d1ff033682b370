package com.evlerio.reader.ui.reading;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;

/**
 * A page that covers the pages of the reading view (a notice the reader must answer), drawn on the
 * page background of the book.
 */
public class CurtainPage extends Controller {
    protected final ReadingView mReadingView;
    protected final ReadingFeature mReadingFeature;
    protected final FrameLayout mContentView;

    public CurtainPage(ManagedContextBase context, ReadingView readingView) {
        super(context);
        mReadingView = readingView;
        mReadingFeature = getContext().queryFeature(ReadingFeature.class);
        mContentView = new FrameLayout(getContext());
        if (mReadingFeature != null) {
            mContentView.setBackgroundDrawable(mReadingFeature.getPageBackground());
        }
        mContentView.setClickable(true);
        setContentView(mContentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        if (mContentView.getParent() == null) {
            mReadingView.addView(mContentView);
        }
    }

    @Override
    protected void onDetachFromStub() {
        if (mContentView.getParent() == mReadingView) {
            mReadingView.removeView(mContentView);
        }
        super.onDetachFromStub();
    }
}
