/*
 * Represents one author suggestion parsed from a search-hint JSON entry. It keeps the author's
 * name, id and numeric subtype, and renders a row showing the highlighted name and a type label.
 * On click it opens the author's detail page in a store web page. The label starts as a generic
 * author string, and fixAuthorItemList prefixes it when a group holds several authors. Rows are
 * reused by reading the previous item from the view tag and taking over its TextViews.
 */
package com.evlerio.reader.ui.general.web.hint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.ui.FrameFeature;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.web.SearchController;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.readercore.R;

import java.util.List;

import org.json.JSONObject;

public class AuthorHintItem extends HintItem {
    private final String mAuthorName;
    private final String mAuthorId;
    private final int mAuthorType;
    private TextView mAuthorNameView;
    private TextView mAuthorTypeView;
    private String mAuthorTypeName;

    public AuthorHintItem(JSONObject jsonObject) {
        mAuthorName = jsonObject.optString("sug");
        mTitle = mAuthorName;
        mAuthorId = jsonObject.optString("id");
        // A missing subType falls back to 1, which selects the first entry of both author-type
        // arrays.
        mAuthorType = jsonObject.optInt("subType", 1);
        mAuthorTypeName = DkApp.get().getString(R.string.store_sug_item_view__author);
    }

    public void updateAuthorTypeName(String[] authorTypeNames) {
        // subType is 1-based: with three names, subType 2 yields names[1] followed by the current
        // label. A subType of 0, a negative value or one above the array length leaves the label
        // unchanged.
        if (mAuthorType <= authorTypeNames.length && mAuthorType > 0) {
            mAuthorTypeName = authorTypeNames[mAuthorType - 1] + mAuthorTypeName;
        }
    }

    private String getDetailLink() {
        return DkServerUriConfig.get().getAuthorDetailUrl(mAuthorId, mAuthorName, getAuthorTypeValue(DkApp.get(), mAuthorType));
    }

    @Override
    public void onClickFromController(SearchController ctl) {
        ManagedContextBase context = ctl.getContext();
        // The detail URL is loaded into a new store page controller, which is then pushed onto the
        // context's frame feature.
        StorePageController controller = new StorePageController(context);
        controller.loadUrl(getDetailLink());
        context.queryFeature(FrameFeature.class).pushPageSmoothly(controller, null);
    }

    @Override
    public View renderItem(View contentView, ViewGroup parent, String highlightString) {
        AuthorHintItem item;
        View view = fixView(contentView);
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store__sug_item_view, null);
            mAuthorNameView = (TextView) view.findViewById(R.id.store__sug_item_view__title);
            mAuthorTypeView = (TextView) view.findViewById(R.id.store__sug_item_view__author_category);
            // The type label is made visible only on fresh inflation. A reused view passed
            // fixView, so it came from another author item and already shows the label.
            mAuthorTypeView.setVisibility(View.VISIBLE);
            view.setTag(R.id.tag_auto_log__layout_id, "store__sug_item_view_author");
        } else {
            item = (AuthorHintItem) view.getTag();
            mAuthorNameView = item.mAuthorNameView;
            mAuthorTypeView = item.mAuthorTypeView;
        }

        mAuthorNameView.setText(ReaderUi.highlightString(mAuthorName, highlightString, COLOR_HIGHLIGHT));
        mAuthorTypeView.setText(mAuthorTypeName);
        setTag(view);
        return view;
    }

    private static String getAuthorTypeValue(Context context, int type) {
        String[] typeValues = context.getResources().getStringArray(R.array.store_sug_item_view__author_type);
        // The mapping is 1-based: type 1 reads element 0, and types outside 1..length yield "".
        Debugger.get().assertTrue(type <= typeValues.length);
        if (type <= typeValues.length && type > 0) {
            return typeValues[type - 1];
        } else {
            return "";
        }
    }

    static void fixAuthorItemList(Context context, List<HintItem> itemList) {
        // Labels are prefixed only when more than one author is present; a lone author keeps the
        // generic label. Every item is cast to AuthorHintItem, so the list must hold authors only.
        if (itemList.size() > 1) {
            String[] authorTypeName = context.getResources().getStringArray(R.array.store_sug_item_view__author_type_name);
            for (HintItem item : itemList) {
                AuthorHintItem author = (AuthorHintItem) item;
                author.updateAuthorTypeName(authorTypeName);
            }
        }
    }

    @Override
    public int getType() {
        return HintItem.LINK_AUTHOR;
    }
}
