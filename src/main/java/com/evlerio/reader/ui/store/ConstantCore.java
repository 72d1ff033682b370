/*
 * Holds the store module codes and two request sizes. Constant declares the same names with the
 * same values, so a change here must be copied there to keep the two classes equal.
 */
package com.evlerio.reader.ui.store;

public class ConstantCore {
    protected static final int BOOK_LIST = 2;
    protected static final int CATEGORY_FRESH = 8;
    protected static final int CATEGORY_HOT = 7;
    protected static final int DISCOUNT = 6;
    protected static final int FICTION_BOY_RECOMMEND = 51;
    protected static final int FICTION_GIRL_RECOMMEND = 52;
    protected static final int FICTION_RANKING_BOY = 61;
    protected static final int FICTION_RANKING_GIRL = 62;
    protected static final int FREE = 5;
    protected static final int FRESH = 1;
    /**
     * These are the two request sizes, 10 and 25; the first has the same value as LIST_AD.
     */
    public static final int GET_BOOKS_CONT_PRE_REQUEST = 10;
    public static final int GET_LAGRE_BOOKS_PRE_REQUEST = 25;
    protected static final int LIST_AD = 10;
    protected static final int PUBLISHER = 9;
    protected static final int RANKING = 40;
    protected static final int RANKING_OUTSIDE = 41;
    protected static final int RECOMMEND = 0;
    protected static final int ROCK = 11;
}
