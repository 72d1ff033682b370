/*
 * Immutable personal-center entry made of a description, an image URL and an action URL.
 */
package com.evlerio.reader.ui.personal;

import android.text.TextUtils;

public class PersonalCenterEvent {
    public final String actionUrl;
    public final String contentDescription;
    public final String imgUrl;
    public PersonalCenterEvent(String contentDescription, String imgUrl, String actionUrl){
        this.contentDescription = contentDescription;
        this.imgUrl = imgUrl;
        this.actionUrl = actionUrl;
    }

    /**
     * Both URLs must be non-null and non-empty, while the description may be empty.
     */
    public boolean isValid(){
        return !TextUtils.isEmpty(imgUrl) &&  !TextUtils.isEmpty(actionUrl);
    }
}
