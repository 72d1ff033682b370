/*
 * Shows a file path as a horizontally scrolling row of clickable segments. setPath splits the path
 * into pairs of a segment title and the cumulative path up to that segment, and rebuilds one label
 * per pair with that path stored as its tag. Tapping a label passes its tag to the registered
 * listener, and after each rebuild the row scrolls to its end so the deepest segment is in view.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.evlerio.core.ui.LinearScrollView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.readercore.R;

import java.util.ArrayList;

public class FilePathGalleryView extends LinearScrollView {
    private String mPath;
    /**
     * Each pair holds a segment title and the path prefix ending at that segment, in path order.
     */
    private ArrayList<Pair<String, String>> mPathSegments;
    private FilePathGalleryListener mListener;

    public interface FilePathGalleryListener {
        void onFilePathGalleryItemClicked(String itemPath);
    }

    public FilePathGalleryView(Context context) {
        super(context);

        setThumbEnabled(false);
        setOrientation(LinearLayout.HORIZONTAL);

        mPathSegments = new ArrayList<Pair<String, String>>();
    }

    /**
     * The order of steps matters: segments must be parsed before the views are rebuilt from them.
     */
    public void setPath(String path) {
        mPath = path;
        parsePathSegments();
        addPathSegmentViews();
    }

    public void setPathGalleryListener(FilePathGalleryListener listener) {
        mListener = listener;
    }

    private void addPathSegmentViews() {
        removeAllViews();

        int paddingUnit = UiUtils.dip2px(getContext(), 12f);
        int normalColor = getResources().getColor(R.color.general__shared__333333);

        for (int i = 0; i < mPathSegments.size(); i++) {
            Pair<String, String> pathItem = mPathSegments.get(i);
            DkLabelView pathSegmentView = new DkLabelView(getContext());
            pathSegmentView.setText(pathItem.first);
            pathSegmentView.setTag(pathItem.second);
            pathSegmentView.setTextColor(normalColor);
            pathSegmentView.setGravity(Gravity.CENTER);
            pathSegmentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.general_font__shared__b));
            // Padding on the left, top and bottom only. The gap on the right comes from the
            // separator drawable.
            pathSegmentView.setPadding(paddingUnit, paddingUnit, 0, paddingUnit);

            bindViewClickListener(pathSegmentView);

            // Every segment except the last gets the separator drawable on its right.
            if (i != mPathSegments.size() - 1) {
                Drawable icon = getResources().getDrawable(R.drawable.bookshelf__path_gallery_item_bg);
                pathSegmentView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                pathSegmentView.setCompoundDrawablePadding(paddingUnit);
            }
            addView(pathSegmentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // The scroll waits for layout because the content width is known only after the new labels
        // are measured.
        UiUtils.runAfterLayout(this, new Runnable() {
            @Override
            public void run() {
                scrollSmoothlyTo(getContentWidth() - getWidth(), 0, 0, null, null);
            }
        });
    }

    private void parsePathSegments() {
        // A null or empty path returns before the list is cleared, so the following rebuild shows
        // the previous segments again.
        if(TextUtils.isEmpty(mPath)) return;

        mPathSegments.clear();
        int start = 0;
        // Traces "/sdcard/Books" as follows. A slash at index 0 gives ("/", "/"), the slash at 7
        // gives ("sdcard", "/sdcard"), and with no slash left the rest gives ("Books",
        // "/sdcard/Books"). A trailing slash ends the loop without adding an empty segment.
        for(int end = 0; start < mPath.length(); start = end + 1) {
            end = mPath.indexOf("/", start);
            if(end < 0) {
                if(start < mPath.length()) {
                    String segmentTitle = mPath.substring(start);
                    String segmentPath = mPath;
                    mPathSegments.add(new Pair<String, String>(segmentTitle, segmentPath));
                }
                break;
            }
            else if(start == end) mPathSegments.add(new Pair<String, String>("/", "/"));
            else {
                String segmentTitle = mPath.substring(start, end);
                String segmentPath = mPath.substring(0, end);
                mPathSegments.add(new Pair<String, String>(segmentTitle, segmentPath));
            }
        }
    }

    private void bindViewClickListener(View view) {
        OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The tag holds the cumulative path that was set when the label was built.
                    mListener.onFilePathGalleryItemClicked((String) v.getTag());
                }
            }
        };
        view.setOnClickListener(clickListener);
    }
}
