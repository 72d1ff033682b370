/*
 * Base for search-hint rows: it holds the title, handles clicks on plain word hints, manages view
 * reuse through view tags, and parses the server's hint response into grouped item lists.
 * Subclasses render their own rows, calling fixView before inflating and setTag after binding.
 * That way each recycled view's tag names the item that last filled it.
 */
package com.evlerio.reader.ui.general.web.hint;

import android.content.Context;
import android.view.View;

import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.web.SearchController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HintItem implements HintItemBase {

    protected static final int COLOR_HIGHLIGHT = 0xFFFF942B;
    protected static final String DEFAULT_TRACK = null;
    /**
     * Server-side type codes read from itemsInfo. They differ from the getType values below: for
     * example, server type 3 becomes a WordHintItem whose getType is WORD_HINT (0).
     */
    protected static final int TYPE_AUTHOR = 1;
    protected static final int TYPE_BOOK = 2;
    protected static final int TYPE_SUG = 3;

    public static final int WORD_HINT = 0;
    public static final int WORD_HOT = 1;
    public static final int WORD_HISTORY = 2;
    public static final int LINK_AUTHOR = 3;
    public static final int LINK_BOOK = 4;

    protected String mTitle;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void onClickFromController(SearchController ctl) {
        // Only the three word types pass this check, and they index the event array; for example,
        // WORD_HISTORY (2) logs "history". Link types do nothing in this base method.
        if (getType() <= WORD_HISTORY) {
            ctl.setHitWord(getTitle());
            String[] eventValue = {"hint", "hot", "history"};
            UmengManager.get().onEvent("SEARCH_FROM_V1", eventValue[getType()]);
        }
    }

    // Reuses the view only when it was rendered by an item of the same type.
    protected View fixView(View contentView) {
        if (contentView != null) {
            HintItem item = (HintItem) contentView.getTag();
            if (item != null && item.getType() == getType()) {
                return contentView;
            }
        }
        return null;
    }

    protected void setTag(View view) {
        view.setTag(this);
    }

    public static List<List<HintItem>> handleHintResult(Context context, JSONObject jsonObject) throws JSONException {
        List<HintItem> authorItemList = new ArrayList<>();
        List<HintItem> bookItemList = new ArrayList<>();
        List<HintItem> sugItemList = new ArrayList<>();
        JSONArray jsonArray = jsonObject.getJSONArray("itemsInfo");
        if (jsonArray != null) {
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                // getInt throws JSONException when type is missing, and unknown type codes are
                // skipped.
                int type = obj.getInt("type");
                switch (type) {
                    case TYPE_AUTHOR:
                        authorItemList.add(new AuthorHintItem(obj));
                        break;
                    case TYPE_BOOK:
                        bookItemList.add(new BookHintItem(obj));
                        break;
                    case TYPE_SUG:
                        sugItemList.add(new WordHintItem(obj.optString("sug")));
                        break;
                }
            }
            AuthorHintItem.fixAuthorItemList(context, authorItemList);
        }
        // Groups come out in author, book, word order and empty ones are dropped, so two authors
        // plus three words yield two groups.
        List<List<HintItem>> hintItemGroups = new ArrayList<>();
        if (!authorItemList.isEmpty()) {
            hintItemGroups.add(authorItemList);
        }
        if (!bookItemList.isEmpty()) {
            hintItemGroups.add(bookItemList);
        }
        if (!sugItemList.isEmpty()) {
            hintItemGroups.add(sugItemList);
        }
        return hintItemGroups;
    }
}
