/*
 * Collects TocDetail entries together with an optional bulk ChapterDiscountStrategy, which stays
 * null until set.
 */
package com.evlerio.reader.ui.personal.purchase.pojo;

import java.util.ArrayList;
import java.util.List;

public class TocDetailsContainer {
	private final List<TocDetail> mTocDetails;
	private ChapterDiscountStrategy mChapterDiscountStrategy;
	
	public TocDetailsContainer() {
		mTocDetails = new ArrayList<TocDetail>();
	}
	
	public boolean addTocDetail(TocDetail tocDetail) {
		// Duplicates are kept; add on an ArrayList always returns true.
		return mTocDetails.add(tocDetail);
	}
	
	public void setChapterDiscountStrategy(ChapterDiscountStrategy discountStrategy) {
		mChapterDiscountStrategy = discountStrategy;
	}
	
	/**
	 * Returns the internal list itself, so a caller's changes alter the container's contents.
	 */
	public List<TocDetail> getTocDetails() {
		return mTocDetails;
	}
	
	public ChapterDiscountStrategy getChapterDiscountStrategy() {
		return mChapterDiscountStrategy;
	}

}
