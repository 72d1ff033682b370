/*
 * Search text panel for e-ink reading. Its cancel button detaches it, and on attach it derives
 * text, divider and background styling from the document's render parameters before the base
 * attach runs.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.einkreader.R;
import com.evlerio.reader.domain.document.DocRenderParams;

public class EInkSearchTextController extends SearchTextControllerBase {

    public EInkSearchTextController(ManagedContextBase context, Listener listener) {
        super(context, listener);
        View btnCancel = findViewById(R.id.reading__search_text_view__cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDetach();
            }
        });
    }

    @Override
    protected void onAttachToStub() {
        final DocRenderParams renderParams = mDocument.getRenderParams();

        // A transparent text color means none was set: night or dark-background rendering uses
        // white at alpha round(255 * 0.6) = 153, and anything else uses black.
        if (renderParams.mTextColor == Color.TRANSPARENT) {
            mTextColor = renderParams.mOptimizeForNight || renderParams.mOptimizeForDarkBackground ? Color.argb(Math.round(255 * 0.6F), 255, 255, 255) : Color.BLACK;
        } else {
            mTextColor = renderParams.mTextColor;
        }


        // Fixed-layout reading always gets plain white; otherwise the document background is used
        // through mutate(), so changes to this view's drawable stay separate from other users of
        // it.
        getContentView().setBackgroundDrawable(getContext().queryFeature(ReadingFeature.class).inFixedMode() ? new ColorDrawable(Color.WHITE) : renderParams.mBackgroundDrawable.mutate());

        // The divider uses the text color's RGB at alpha round(255 * 0.2) = 51.
        mDividerColor = Color.argb(Math.round(255 * 0.2F), Color.red(mTextColor), Color.green(mTextColor), Color.blue(mTextColor));

        super.onAttachToStub();
    }

}
