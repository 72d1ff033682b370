/*
 * Reshapes store theme lists. mergeDiscountList removes the themes with ids 242 and 238 from a
 * list and, when both are present, appends one combined theme built from a few books of each.
 * createFictionRecommendInfo builds a theme from the "data" array of a JSON object and stamps it
 * with the two public constants. No state is shared except those static values.
 */
package com.evlerio.home.domain.store;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreThemeMergeUtils {

    public static int FICTION_RECOMMENT_THEME_ID = 4545;
    public static int FICTION_RECOMMENT_TYPE_CODE = 1003;


    /**
     * Themes other than 242 and 238 keep their order, and the combined theme always goes last. If
     * only one of the two ids is found, it is dropped and nothing replaces it. If an id appears
     * twice, the later entry wins.
     */
    public static List<StoreThemeInfo> mergeDiscountList(List<StoreThemeInfo> result) {
        LinkedList<StoreThemeInfo> list = new LinkedList<>();
        StoreThemeInfo discountInfo = new StoreThemeInfo();
        StoreThemeInfo limitInfo = null;
        StoreThemeInfo fictionInfo = null;
        for (StoreThemeInfo info : result) {
            if (info.mThemeId == 242) {
                limitInfo = info;
            } else if (info.mThemeId == 238) {
                fictionInfo = info;
            } else {
                list.add(info);
            }
        }

        // The combined theme takes its layout and list type code from the 242 theme, and fiction
        // books are placed before limit books.
        if (limitInfo != null && fictionInfo != null) {
            discountInfo.mLayout = limitInfo.mLayout;
            discountInfo.mTitle = "今日限免-网文";
            discountInfo.mListTypeCode = limitInfo.mListTypeCode;

            LinkedList<StoreBookBaseInfo> bookList = new LinkedList<>();
            // A source adds its first two books only when it holds three or more. For example,
            // fiction with 5 books and limit with 2 books yields just the two fiction books.
            if (fictionInfo.mBookList.size() > 2) {
                bookList.addAll(fictionInfo.mBookList.subList(0, 2));
            }
            if (limitInfo.mBookList.size() > 2) {
                bookList.addAll(limitInfo.mBookList.subList(0, 2));
            }
            discountInfo.mBookList.addAll(bookList);
            list.add(discountInfo);
        }

        return list;
    }

    public static StoreThemeInfo createFictionRecommendInfo(JSONObject value) {
        StoreThemeInfo theme = new StoreThemeInfo();
        JSONArray array = value.optJSONArray("data");
        // When there is no data array or it is empty, a theme with default fields is returned
        // instead of null, so callers always get an object.
        if (value == null || array == null || array.length() == 0) {
            return theme;
        }
        List<StoreBookBaseInfo> bookList = new LinkedList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            // Array slots that are not JSON objects are skipped, so the book count can be lower
            // than array.length().
            if (obj != null) {
                bookList.add(new StoreBookBaseInfo(obj));
            }
        }
        theme.mBookList.addAll(bookList);
        theme.mTitle = "热门网文";
        theme.mListTypeCode = FICTION_RECOMMENT_TYPE_CODE;
        theme.mThemeId = FICTION_RECOMMENT_THEME_ID;
        return theme;
    }
}
