package com.evlerio.reader.domain.ad;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product of a shopping ad: its title, picture, price and the page it opens.
 */
public class ShenghuoAdProduct {
    public String mTitle;
    public String mImageUrl;
    public String mPrice;
    public String mUrl;

    /**
     * Throws for a product without a page to open, so that the whole ad is dropped.
     */
    public static ShenghuoAdProduct fromJson(JSONObject json) throws JSONException {
        ShenghuoAdProduct product = new ShenghuoAdProduct();
        product.mTitle = json.optString("title");
        product.mImageUrl = json.optString("image");
        product.mPrice = json.optString("price");
        product.mUrl = json.optString("url");
        if (TextUtils.isEmpty(product.mUrl)) {
            throw new JSONException("product without url");
        }
        return product;
    }
}
