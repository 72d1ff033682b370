/*
 * Gathers the string constants named after cached lists in one place, so callers share a single
 * spelling of each; the strings, not the field names, are what callers receive.
 */
package com.evlerio.reader.common.cache;

/**
 * Abstract with only a private constructor, so it can be neither instantiated nor extended from
 * outside; every member is a static constant.
 */
public abstract class ListCacheNamePrefixes {
    /**
     * No two of the 25 values here are equal, and they follow no single pattern: some end in
     * Cache, some in CachePrefix, some in CacheKey, and some add a trailing 2.
     */
    public static final String SystemMessagesCachePrefix = "SystemMessagesCache";
    public static final String FeedMessagesCachePrefix = "FeedMessagesCache";
    public static final String NewFollowersMessagesCachePrefix = "NewFollowersMessagesCachePrefix";
    public static final String FollowersCachePrefix = "FollowersCachePrefix";
    /**
     * The value drops the Personal part of the field name, so readers of this constant get
     * FeedsCachePrefix.
     */
    public static final String PersonalFeedsCachePrefix = "FeedsCachePrefix";
    public static final String UserInvolvedCommentsCachePrefix = "UserInvolvedCommentsCache";
    public static final String UsefulCommentsCachePrefix = "UsefulCommentsCache";
    public static final String CloudBookshelfCachePrefix = "CloudBookshelfCachePrefix";
    public static final String UserShoppingCartCacheKey2 = "UserShoppingCartCacheKey2";
    public static final String UserFavouriteCachePrefix2 = "UserFavouriteCachePrefix2";
    /**
     * The value says Redeems although the field says Redeem.
     */
    public static final String UserRedeemCachePrefix = "UserRedeemsCachePrefix";
    public static final String UserRecommendCachePrefix = "UserRecommendCachePrefix";
    public static final String UserPurchasedBooksCachePrefix = "UserPurchasedBooksCache";
    public static final String UserPurchasedFictionsCachePrefix = "UserPurchasedFictionsCache";
    public static final String UserCouponCachePrefix2 = "UserCouponCachePrefix2";
    public static final String InputContentsCachePrefix = "InputContentsCachePrefix";
    public static final String AnonymousOrdersCacheKey = "AnonymousOrdersCacheKey";
    /**
     * The value uses the singular PushMessage although the field name is plural.
     */
    public static final String PushMessagesCachePrefix = "PushMessageCachePrefix";
    public static final String MiCloudDirectoryStructCacheKey = "MiCloudDirectoryStructCacheKey";
    public static final String MiCloudCreateFileTaskCacheKey = "MiCloudCreateFileTaskCacheKey";
    public static final String MiCloudDownloadFileTaskCacheKey = "MiCloudDownloadFileTaskCacheKey";
    public static final String CloudReadingHistoryCachePrefix = "CloudReadingHistoryCachePrefix";
    public static final String UserPurchasedHidedBooksCachePrefix = "UserPurchasedHidedBooksCachePrefix";
    public static final String UserPurchasedHidedFictionsCachePrefix = "UserPurchasedHidedFictionsCachePrefix";
    public static final String UserReadingNotesCachePrefix = "UserReadingNotesCachePrefix";

    /**
     * Private, so the constants are reached only through the class name.
     */
    private ListCacheNamePrefixes() {
    }
}
