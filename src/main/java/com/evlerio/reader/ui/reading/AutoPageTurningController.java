package com.evlerio.reader.ui.reading;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.readercore.R;

/**
 * Turns the pages of the reading view one after another, after the reader's interval, until the
 * book's last page or until stopped.
 */
public class AutoPageTurningController extends AutoPageTurningBaseController {
    private final ReadingView mReadingView;
    private final ReadingFeature mReadingFeature;
    private final FrameLayout mContentView;
    private boolean mOn = false;
    private int mIntervalMillis = 30000;
    private Runnable mTurnPage = null;

    public AutoPageTurningController(ManagedContextBase context, ReadingView readingView) {
        super(context);
        mReadingView = readingView;
        mReadingFeature = getContext().queryFeature(ReadingFeature.class);
        mContentView = new FrameLayout(getContext());
        mContentView.setVisibility(View.INVISIBLE);
        setContentView(mContentView);
    }

    @Override
    public void startAutoPageTurning() {
        if (mOn) {
            return;
        }
        PageAnchor current = mReadingFeature.getCurrentPageAnchor();
        if (current == null || mReadingFeature.isLastPage(current)) {
            getContext().queryFeature(ReaderFeature.class).prompt(getString(R.string.reading__shared__reach_last_page));
            return;
        }
        mOn = true;
        setPageTurningSpeed(mReadingFeature.getPrefs().getAutoPageDownSpeed());
        mReadingFeature.changeReadingMode(1, 4);
        schedule();
    }

    private void schedule() {
        cancelScheduled();
        mTurnPage = new Runnable() {
            @Override
            public void run() {
                if (!mOn || mTurnPage != this) {
                    return;
                }
                mTurnPage = null;
                if (mReadingFeature.isQuiting()) {
                    return;
                }
                if (mReadingFeature.reachLastPage()) {
                    getContext().queryFeature(ReaderFeature.class).prompt(getString(R.string.reading__shared__reach_last_page));
                    cancelAutoPageTurning();
                    return;
                }
                mReadingFeature.pageDown();
                schedule();
            }
        };
        MainThread.runLater(mTurnPage, mIntervalMillis);
    }

    private void cancelScheduled() {
        mTurnPage = null;
    }

    @Override
    public void stopAutoPageTurning() {
        cancelAutoPageTurning();
    }

    @Override
    public void cancelAutoPageTurning() {
        if (!mOn) {
            return;
        }
        mOn = false;
        cancelScheduled();
        mReadingFeature.changeReadingMode(0, 4);
        DkToast.makeText(getContext(), R.string.reading__auto_pagedown_view__end, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean isAutoPageTurningOn() {
        return mOn;
    }

    @Override
    public void pauseAutoPageTurning() {
        cancelScheduled();
    }

    @Override
    public void resumeAutoPageTurning() {
        if (mOn && mTurnPage == null) {
            schedule();
        }
    }

    @Override
    public void onReadingSizeChanged() {
    }

    /**
     * The interval in hundredths of a second (3000: every 30 seconds).
     */
    @Override
    public void setPageTurningSpeed(int speed) {
        mIntervalMillis = Math.max(1000, speed * 10);
        if (mOn && mTurnPage != null) {
            schedule();
        }
    }
}
