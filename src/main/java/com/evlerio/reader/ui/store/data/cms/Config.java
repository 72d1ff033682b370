package com.evlerio.reader.ui.store.data.cms;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Request settings of a module that loads more items (recommend module and user type).
 */
public class Config implements Serializable {
    @SerializedName("module")
    public int module;
    @SerializedName("user_type")
    public int user_type;
}
