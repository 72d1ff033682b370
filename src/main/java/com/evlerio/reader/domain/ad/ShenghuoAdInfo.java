/*
 * Holds an ordered list of product ads parsed from a JSON array. The int constants name the layout
 * kinds: single, horizontal and vertical.
 */
package com.evlerio.reader.domain.ad;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ShenghuoAdInfo extends AdInfo {
    @Retention(RetentionPolicy.SOURCE)
    public @interface AdType {}

    public static final int SINGLE = 0;
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 2;

    private final List<ShenghuoAdProduct> mList = new ArrayList<>();

    /**
     * Parsing is all-or-nothing. Any element that is not an object, or any throwable from product
     * parsing, makes the whole result null. An empty array gives an empty ad, not null.
     */
    public static ShenghuoAdInfo fromJson(JSONArray json) {
        if (json == null) {
            return null;
        }
        try {
            ShenghuoAdInfo ad = new ShenghuoAdInfo();
            for (int i = 0; i < json.length(); i++) {
                ShenghuoAdProduct product = ShenghuoAdProduct.fromJson(json.getJSONObject(i));
                ad.add(product);
            }
            return ad;
        } catch (Throwable e) {
            return null;
        }
    }

    public void add(ShenghuoAdProduct product) {
        mList.add(product);
    }

    public ShenghuoAdProduct get(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size() minus 1.
        return mList.get(index);
    }

    public boolean isEmpty() {
        return mList.isEmpty();
    }

    public int size() {
        return mList.size();
    }
}
