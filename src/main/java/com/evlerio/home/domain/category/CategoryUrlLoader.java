/*
 * Chooses the request paths and offered sort rules for a category by its display name.
 * createCategoryUrlLoader returns the book loader for "图书", the comic loader for "漫画" and the
 * fiction loader for any other name, including "男生", "女生" and null. Each loader appends the
 * category id to one fixed path for the book list and another for the submenu, and RequestRule
 * turns a sort choice into a display label and a request parameter name.
 */
package com.evlerio.home.domain.category;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class CategoryUrlLoader implements CategoryUrlLoaderInterface {

    private static final String CATEGORY_BOOKS_REQUEST_URL = "/store/v0/android/category/";
    private static final String SUB_CATEGORY_BOOKS_REQUEST_URL = "/hs/v0/android/store/category/";

    private static final String CATEGORY_FICTION_REQUEST_URL = "/store/v0/fiction/category/";
    private static final String SUB_CATEGORY_FICTION_REQUEST_URL = "/hs/v0/android/fiction/category/";

    private static final String CATEGORY_COMIC_REQUEST_URL = "/store/v0/comic/category/";
    private static final String SUB_CATEGORY_COMIC_REQUEST_URL = "/hs/v0/android/comic/category/";

    /**
     * TextUtils.equals compares null-safely, so a null name falls through to the fiction loader;
     * for example "漫画" with id "12" later yields the book URL "/store/v0/comic/category/12".
     */
    public static CategoryUrlLoader createCategoryUrlLoader(String name) {

        if (TextUtils.equals("图书", name)) {
            return new BookCategoryUrlLoader();
        } else if (TextUtils.equals("漫画", name)) {
            return new ComicCategoryUrlLoader();
        } else {
            return new FictionCategoryUrlLoader();
        }
    }

    /**
     * Sort orders offered in a category list; each constant maps to a display label and to the
     * parameter name CategoryService sends with value "1".
     */
    public enum RequestRule {
        HOT, RECENTLY, COMPLETE;

        public String getName() {
            String name = "";
            if (this == HOT) {
                name = "最热";
            } else if (this == RECENTLY) {
                name = "最新";
            } else if (this == COMPLETE) {
                name = "完结";
            }

            return name;
        }

        /**
         * HOT maps to "click", RECENTLY to "latest" and COMPLETE to "finish"; the empty default
         * matches no current constant.
         */
        public String transitionToPara() {
            String para = "";
            if (this == HOT) {
                para = "click";
            } else if (this == RECENTLY) {
                para = "latest";
            } else if (this == COMPLETE) {
                para = "finish";
            }

            return para;
        }
    }

    private static class BookCategoryUrlLoader extends CategoryUrlLoader {

        @Override
        public String getQueryBookUrl(String categoryId) {
            return CATEGORY_BOOKS_REQUEST_URL + categoryId;
        }

        @Override
        public String getQuerySubmenuItemUrl(String categoryId) {
            return SUB_CATEGORY_BOOKS_REQUEST_URL + categoryId;
        }

        /**
         * Book categories offer only HOT and RECENTLY; each call builds a new list, so a caller's
         * changes do not affect later calls.
         */
        @Override
        public List<RequestRule> getRequestRuleList() {
            List<RequestRule> ruleList = new ArrayList<>();
            ruleList.add(RequestRule.HOT);
            ruleList.add(RequestRule.RECENTLY);
            return ruleList;
        }
    }

    private static class ComicCategoryUrlLoader extends CategoryUrlLoader {

        @Override
        public String getQueryBookUrl(String categoryId) {
            return CATEGORY_COMIC_REQUEST_URL + categoryId;
        }

        @Override
        public String getQuerySubmenuItemUrl(String categoryId) {
            return SUB_CATEGORY_COMIC_REQUEST_URL + categoryId;
        }

        /**
         * Comic categories, like fiction ones, also offer COMPLETE, in the order HOT, RECENTLY,
         * COMPLETE.
         */
        @Override
        public List<RequestRule> getRequestRuleList() {
            List<RequestRule> ruleList = new ArrayList<>();
            ruleList.add(RequestRule.HOT);
            ruleList.add(RequestRule.RECENTLY);
            ruleList.add(RequestRule.COMPLETE);
            return ruleList;
        }
    }

    private static class FictionCategoryUrlLoader extends CategoryUrlLoader {

        @Override
        public String getQueryBookUrl(String categoryId) {
            return CATEGORY_FICTION_REQUEST_URL + categoryId;
        }

        @Override
        public String getQuerySubmenuItemUrl(String categoryId) {
            return SUB_CATEGORY_FICTION_REQUEST_URL + categoryId;
        }

        @Override
        public List<RequestRule> getRequestRuleList() {
            List<RequestRule> ruleList = new ArrayList<>();
            ruleList.add(RequestRule.HOT);
            ruleList.add(RequestRule.RECENTLY);
            ruleList.add(RequestRule.COMPLETE);
            return ruleList;
        }
    }

}
