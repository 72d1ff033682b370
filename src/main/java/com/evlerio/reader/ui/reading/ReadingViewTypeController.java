/*
 * Submenu that switches fixed-layout pages between fit-inside and fit-width scaling. Each click
 * logs an analytics event, asks for the menu to hide, and applies the chosen scale type through
 * ReadingFeature only in the runnable passed to that hide request. On each activation, both
 * options' selected states are reset from the current fixed info, so the highlight matches the
 * scale type in use.
 */
package com.evlerio.reader.ui.reading;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.bookshelf.FixedInfo;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.FixedPagesView;
import com.evlerio.readercore.R;

public class ReadingViewTypeController extends ReadingSubMenuControllerBase {
    /**
     * Field initializers run after the super constructor returns, so getContext is already usable
     * here.
     */
    private final ReadingFeature mReadingFeature = getContext().queryFeature(ReadingFeature.class);
    private final View mScrollView;
    private final View mSinglePageView;

    public ReadingViewTypeController(ManagedContextBase managedContextBase) {
        super(managedContextBase);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.reading__reading_viewtype_view, null);
        // On HD screens the panel is 240dp wide, converted to pixels; on other screens it matches
        // its parent's width.
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ReaderEnv.get().forHd() ? UiUtils.dip2px(getContext(), 240.0f) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(contentView);
        this.mSinglePageView = findViewById(R.id.reading__reading_viewtype_view__single_page);
        this.mScrollView = findViewById(R.id.reading__reading_viewtype_view__scroll);
        this.mSinglePageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UmengManager.get().onEvent("V2_READING_TOP_TOOLBUTTON", "PDF-FitScreen");
                // The scale type changes inside the runnable given to the hide request instead of
                // directly in the click handler.
                ReadingViewTypeController.this.requestHideMenu(new Runnable() {
                    @Override
                    public void run() {
                        ReadingViewTypeController.this.mReadingFeature.setPageScaleType(FixedPagesView.PageScaleType.MATCH_INSIDE);
                    }
                });
            }
        });
        this.mScrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UmengManager.get().onEvent("V2_READING_TOP_TOOLBUTTON", "PDF-FitWidth");
                ReadingViewTypeController.this.requestHideMenu(new Runnable() {
                    @Override
                    public void run() {
                        ReadingViewTypeController.this.mReadingFeature.setPageScaleType(FixedPagesView.PageScaleType.MATCH_WIDTH);
                    }
                });
            }
        });
    }

    @Override
    protected void onActive(boolean firstTime) {
        // Selection is refreshed before the base activation runs, so an option chosen elsewhere is
        // shown correctly.
        refreshView();
        super.onActive(firstTime);
    }

    private final void refreshView() {
        FixedInfo currentFixedInfo = this.mReadingFeature.getCurrentFixedInfo();
        this.mSinglePageView.setSelected(currentFixedInfo.getScaleType() == FixedPagesView.PageScaleType.MATCH_INSIDE);
        this.mScrollView.setSelected(currentFixedInfo.getScaleType() == FixedPagesView.PageScaleType.MATCH_WIDTH);
    }
}
