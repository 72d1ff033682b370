/*
 * Declares the purchase operations a feature module offers: buying a book outright, and buying
 * comics or fiction either whole, as a single chapter or as several chapters. Every call takes the
 * price and a source as strings and reports its result through a PurchaseListener.
 */
package com.evlerio.reader.common.features;

import com.evlerio.core.app.Feature;

/**
 * In both multi-chapter methods several chapters are passed together in one chapterIds string, and
 * pageDesc comes before price for comics but after source for fiction, so arguments must follow
 * each method's own order.
 */
public interface PurchaseFeature extends Feature {
    public interface PurchaseListener {
        public void onPurchaseSuccess();
        
        /**
         * Failure callback carrying a numeric error code with a message.
         */
        public void onPurchaseFailure(int errorCode, String errorMessage);
    }
    
    /**
     * 购买书籍。
     */
    public void purchaseBook(
            String bookId, 
            String price, 
            String source, 
            PurchaseListener listener);
    
    /**
     * 购买麦多卡麦多图书整本。
     */
    public void purchaseComicAsEntire(
            String comicId, 
            String price, 
            String source, 
            PurchaseListener listener);
    
    /**
     * 购买麦多卡麦多图书单章节。
     */
    public void purchaseComicAsSingleChapter(
            String comicId, 
            String chapterId, 
            String price, 
            String source, 
            PurchaseListener listener);
    
    /**
     * 购买麦多卡麦多图书多章节。
     */
    public void purchaseComicAsMultiChapter(
            String comicId, 
            String chapterIds, 
            String pageDesc, 
            String price, 
            String source, 
            PurchaseListener listener);
    
    /**
     * 购买麦多卡麦多传奇整本。
     */
    public void purchaseFictionAsEntire(
            String fictionId, 
            String price, 
            String source, 
            PurchaseListener listener);
    
    /**
     * 购买麦多卡麦多传奇单章节。
     */
    public void purchaseFictionAsSingleChapter(
            String fictionId, 
            String chapterId, 
            String price, 
            String source, 
            PurchaseListener listener);
    
    /**
     * 购买麦多卡麦多传奇多章节。
     */
    public void purchaseFictionAsMultiChapter(
            String fictionId, 
            String chapterIds, 
            String price, 
            String source, 
            String pageDesc, 
            PurchaseListener listener);
}
