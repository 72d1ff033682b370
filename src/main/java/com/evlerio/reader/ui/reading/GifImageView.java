/*
 * Picture on a document page showing a GIF, with white title and subtitle labels laid over it from
 * the image content. A click calls requestOpen, and newWatchingView supplies a GifWatchingView
 * built from the image's original bounds, which fixes the size of the frame bitmaps it requests.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evlerio.reader.domain.document.GifImage;
import com.evlerio.reader.domain.document.Picture;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.readercore.R;

public class GifImageView extends DocImageView {

    public GifImageView(Context context, DocPagePresenter docPagePresenter, Rect rect, GifImage gifImage) {
        super(context, docPagePresenter, rect, gifImage);
        setDrawBorder(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestOpen();
            }
        });

        // Title and subtitle are set up the same way and differ only in text and font-size
        // resource.
        DkLabelView titleLabelView = new DkLabelView(context);
        titleLabelView.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
        titleLabelView.setText(gifImage.getImageContent().getMainTitle());
        titleLabelView.setTextColor(Color.WHITE);
        // getDimension already returns pixels, so the size is applied with the pixel unit to avoid
        // scaling it a second time.
        titleLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.general_font__shared__b));

        DkLabelView subTitleLabelView = new DkLabelView(context);
        subTitleLabelView.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
        subTitleLabelView.setText(gifImage.getImageContent().getSubTitle());
        subTitleLabelView.setTextColor(Color.WHITE);
        subTitleLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.general_font__shared__c));

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // The title sits above the subtitle, each as wide as the layout and as tall as its text.
        layout.addView(titleLabelView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(subTitleLabelView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // The label stack is handed to the base class as its extra view; the second argument is
        // left null.
        setExtraView(layout, null);
    }

    @Override
    public DocImageWatchingView newWatchingView(Picture picture) {
        // The picture is cast to GifImage. The original bounds become the frame size, which the
        // watching view uses both to request frames and to find them.
        return new GifWatchingView(getContext(), (GifImage)picture, getOriginBounds());
    }
}
