/*
 * Represents one book suggestion from a search-hint entry. It renders a row with the cover loaded
 * by Glide, an optional marker for audio or comic sources, and the highlighted title. On click it
 * opens the book's home page for its source and source id. Views are reused through the view tag,
 * with initView copying the previous item's child views.
 */
package com.evlerio.reader.ui.general.web.hint;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.web.SearchController;
import com.evlerio.reader.ui.store.WebPageHelper;
import com.evlerio.readercore.R;

import org.json.JSONObject;

public class BookHintItem extends HintItem {

    public static final int BOOK_SOURCE_COMIC = 6;

    public static final int BOOK_SOURCE_AUDIO = 9;

    private final String mSourceId;
    private final String mCoverUri;
    private final int mSource;

    private ImageView mCoverView;
    private TextView mTitleView;
    private ImageView mCoverMarkView;

    public BookHintItem(JSONObject jsonObject) {
        mTitle = jsonObject.optString("sug");
        mSourceId = jsonObject.optString("sourceId");
        mCoverUri = jsonObject.optString("cover");
        // A missing source defaults to 1, which matches neither marker case and so hides the
        // marker.
        mSource = jsonObject.optInt("source", 1);
    }

    public void initView(BookHintItem item) {
        mCoverView = item.mCoverView;
        mTitleView = item.mTitleView;
        mCoverMarkView = item.mCoverMarkView;
    }

    @Override
    public void onClickFromController(SearchController controller) {
        // DEFAULT_TRACK is null, so null is passed as the tracking value.
        WebPageHelper.showBookHomePage(controller.getContext(), mSource, mSourceId, DEFAULT_TRACK);
    }

    @Override
    public View renderItem(View contentView, ViewGroup parent, String highlightString) {
        View view = fixView(contentView);
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store__sug_item_view__book, null);
            mCoverView = (ImageView) view.findViewById(R.id.store__sug_item_view__book_cover);
            mCoverMarkView = (ImageView) view.findViewById(R.id.store__sug_item_view__book_cover_marker);
            mTitleView = (TextView) view.findViewById(R.id.store__sug_item_view__book_title);
        } else {
            BookHintItem item = (BookHintItem) view.getTag();
            initView(item);
        }
        // The cover is requested on each render, and the bundled cover is shown until the image
        // arrives.
        Glide.with(parent.getContext())
                .load(mCoverUri)
                .placeholder(R.drawable.general__book_cover_view__evlerio_cover)
                .into(mCoverView);
        // Every branch sets the marker's visibility because a reused row may still show the marker
        // of the item it displayed before.
        switch (mSource) {
            case BOOK_SOURCE_AUDIO:
                mCoverMarkView.setVisibility(View.VISIBLE);
                mCoverMarkView.setImageResource(R.drawable.general__book_cover_view__sound);
                break;
            case BOOK_SOURCE_COMIC:
                mCoverMarkView.setVisibility(View.VISIBLE);
                mCoverMarkView.setImageResource(R.drawable.general__book_cover_view__comic);
                break;
            default:
                mCoverMarkView.setVisibility(View.GONE);
        }
        mTitleView.setText(ReaderUi.highlightString(mTitle, highlightString, COLOR_HIGHLIGHT));
        setTag(view);
        return view;
    }

    @Override
    public int getType() {
        return HintItem.LINK_BOOK;
    }
}
