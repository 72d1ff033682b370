/*
 * Shows a document picture as an image view and, when the picture has a main title or subtitle,
 * adds a title tip view as an extra view. Enlarged viewing uses an IllustrationWatchingView, and
 * the reported zoom is relative to its minimum zoom.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.evlerio.reader.domain.document.Picture;
import com.evlerio.reader.ui.general.deprecatedDkTextView;
import com.evlerio.readercore.R;

public class IllustrationView extends DocImageView {

    public IllustrationView(Context context, DocPagePresenter source, Rect bounds, Picture image) {
        super(context, source, bounds, image);

        // The tip view is added when either title is non-empty. Both text views are then filled,
        // even if one of the titles is empty.
        if (!TextUtils.isEmpty(image.getImageContent().getMainTitle())
                || !TextUtils.isEmpty(image.getImageContent().getSubTitle())) {
            View titleView = LayoutInflater.from(getContext()).inflate(R.layout.reading__illustration_tip_view, this, false);
            deprecatedDkTextView tView = (deprecatedDkTextView) titleView.findViewById(R.id.reading__illustration_view__main_title);
            deprecatedDkTextView stView = (deprecatedDkTextView) titleView.findViewById(R.id.reading__illustration_view__sub_title);
            tView.setText(image.getImageContent().getMainTitle());
            stView.setText(image.getImageContent().getSubTitle());
            setExtraView(titleView, null);
        }
    }

    @Override
    public DocImageWatchingView newWatchingView(Picture image) {
        return new IllustrationWatchingView(getContext(), image);
    }

    @Override
    public float getZoomFactor() {
        // Zoom relative to the minimum, so it is 1.0 at minimum zoom. A zoom of 2.0 with a minimum
        // of 0.5 gives 4.0.
        return getWatchingView().getZoomFactor() / getWatchingView().getMinZoomFactor();
    }
}
