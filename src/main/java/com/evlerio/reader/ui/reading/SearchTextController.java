/*
 * Controls the in-book text search bar. The cancel button requests detach. When attached, the bar
 * takes its text, divider and background colours from the document's render params and its padding
 * from both themes, and only then runs the base attach step.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.ui.Theme;
import com.evlerio.readercore.R;

class SearchTextController extends SearchTextControllerBase {
    public SearchTextController(ManagedContextBase managedContextBase, SearchTextControllerBase.Listener listener) {
        super(managedContextBase, listener);
        findViewById(R.id.reading__search_text_view__cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchTextController.this.requestDetach();
            }
        });
    }

    @Override
    protected void onAttachToStub() {
        DocRenderParams renderParams = this.mDocument.getRenderParams();
        // A render text colour of 0 means none is set. The fallback is black, or white at alpha
        // 153 (about 60%) for night or dark-background rendering.
        if (renderParams.mTextColor == 0) {
            this.mTextColor = (!renderParams.mOptimizeForNight && !renderParams.mOptimizeForDarkBackground) ? Color.BLACK : Color.argb(Math.round(153.0f), 255, 255, 255);
        } else {
            this.mTextColor = renderParams.mTextColor;
        }
        // Fixed mode always uses plain white. Otherwise a mutated render background is used, so
        // its state is not shared with other users of that drawable.
        getContentView().setBackgroundDrawable(getContext().queryFeature(ReadingFeature.class).inFixedMode() ? new ColorDrawable(Color.WHITE) : renderParams.mBackgroundDrawable.mutate());
        // The divider keeps the text colour's RGB at alpha 51, so black text gives argb(51, 0, 0,
        // 0).
        this.mDividerColor = Color.argb(Math.round(51.0f), Color.red(this.mTextColor), Color.green(this.mTextColor), Color.blue(this.mTextColor));
        setPadding();
        super.onAttachToStub();
    }

    private void setPadding() {
        Theme theme = ManagedContext.of(getContext()).queryFeature(ReaderFeature.class).getTheme();
        Theme readingTheme = ManagedContext.of(getContext()).queryFeature(ReadingFeature.class).getTheme();
        // Left and right padding are 15dp plus the reading theme's page padding, top is 10dp plus
        // the reader theme's header padding, and bottom is 10dp. At density 2, for example, the
        // left is 30px plus the page padding.
        findViewById(R.id.reading__search_text_view__bar).setPadding(UiUtils.dip2px(getContext(), 15.0f) + readingTheme.getPagePaddingLeft(), UiUtils.dip2px(getContext(), 10.0f) + theme.getHeaderPaddingTop(), UiUtils.dip2px(getContext(), 15.0f) + readingTheme.getPagePaddingRight(), UiUtils.dip2px(getContext(), 10.0f));
    }
}
