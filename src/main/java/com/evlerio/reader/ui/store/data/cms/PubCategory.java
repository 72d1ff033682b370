/*
 * Same shape as Categorie, but Gson fills categoryId from the JSON key sid rather than
 * category_id, and toString labels it sid.
 */
package com.evlerio.reader.ui.store.data.cms;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PubCategory implements Serializable {
    @SerializedName("sid")
    public int categoryId;
    @SerializedName("label")
    public String label;

    @Override
    public String toString() {
        return "PubCategory{" +
                "sid = '" + categoryId + '\'' +
                ",label = '" + label + '\'' +
                "}";
    }
}
