/*
 * Plain public-field record of one user recommendation, with no constructor logic or validation.
 */
package com.evlerio.reader.domain.store;

public class UserRecommendInfoItem {
    public long id;
    public String creator;
    public String title;
    public String summary;
    public String cover;
    public String bookCover;
    public long favCount;
    public long commentCount;
    public long createTime;
}
