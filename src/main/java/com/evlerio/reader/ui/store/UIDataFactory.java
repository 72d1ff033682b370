/*
 * Turns CMS channel and recommendation responses into the flat list of FeedItem rows that a store
 * page renders. createFeedItemListFromChannel walks the channel's ads and diverts layer and float
 * ads into the layerItem and floatItemList fields. It maps every other ad by its extend type
 * through createFeedItemList, and subclasses handle the types that do not match. An ad of an
 * infinite type has its data kept as a pending list; later createFeedItemListFromRecommend calls
 * append recommended books and splice one pending entry in after every fourth book. State carries
 * across calls until invalidate() resets it, so a channel load must come before recommendation
 * loads.
 */
package com.evlerio.reader.ui.store;

import android.text.TextUtils;

import com.evlerio.reader.ui.store.audio.data.AudioBookItem;
import com.evlerio.reader.ui.store.book.data.BookFeedItem;
import com.evlerio.reader.ui.store.book.data.DiscountNotifyItem;
import com.evlerio.reader.ui.store.comic.data.ComicBookItem;
import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.BannerItem;
import com.evlerio.reader.ui.store.data.BookBannerItem;
import com.evlerio.reader.ui.store.data.BookItem;
import com.evlerio.reader.ui.store.data.CategoryItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.FloatItem;
import com.evlerio.reader.ui.store.data.Grid2BookItem;
import com.evlerio.reader.ui.store.data.Grid3BookItem;
import com.evlerio.reader.ui.store.data.GridBookDetailItem;
import com.evlerio.reader.ui.store.data.GridBookListItem;
import com.evlerio.reader.ui.store.data.GroupItem;
import com.evlerio.reader.ui.store.data.LayerItem;
import com.evlerio.reader.ui.store.data.NewbieEntryItem;
import com.evlerio.reader.ui.store.data.PlaceHolderItem;
import com.evlerio.reader.ui.store.data.SingleBannerItem;
import com.evlerio.reader.ui.store.data.StoreAdItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.AudioBook;
import com.evlerio.reader.ui.store.data.cms.Book;
import com.evlerio.reader.ui.store.data.cms.Channel;
import com.evlerio.reader.ui.store.data.cms.ComicBook;
import com.evlerio.reader.ui.store.data.cms.Data;
import com.evlerio.reader.ui.store.data.cms.Fiction;
import com.evlerio.reader.ui.store.data.cms.Persistent;
import com.evlerio.reader.ui.store.data.cms.RecommendAd;
import com.evlerio.reader.ui.store.data.cms.RecommendResponse;
import com.evlerio.reader.ui.store.fiction.data.FictionItem;
import com.evlerio.reader.ui.store.fiction.data.PageConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class UIDataFactory {
	
	/**
	 * Float ads found while building the latest channel list; it is recreated by each
	 * createFeedItemListFromChannel call, which must run before skipAddFeedList adds to it.
	 */
	public List<FloatItem> floatItemList;
	public LayerItem layerItem;
	public DiscountNotifyItem notifyItem;
	public PageConfig pageConfig;
	/**
	 * Ad of the infinite section found in the channel; its data and track info seed the
	 * recommendation stream, and createBookItem compares against it to flag fiction that comes
	 * from that stream.
	 */
	protected Advertisement mInfiniteAd;
	/**
	 * Inner ads of type "comment" collected from infinite sections and left for callers to
	 * request.
	 */
	public List<Advertisement> mNeedRequestList = new ArrayList<Advertisement>();
	public List<FeedItem> mLackDataItemList = new ArrayList<FeedItem>();
	/**
	 * Newbie entry items added to the feed, collected so callers can sync them.
	 */
	public List<FeedItem> mSyncRequestList = new ArrayList<FeedItem>();

	protected List<FeedItem> mCurrentItemList;
	private String mPageTrackInfo;
	/**
	 * Pending entries to splice into the recommendation stream; they are taken from the front one
	 * at a time, and persist ads are appended at the end.
	 */
	private List<Data> mInfiniteList = new ArrayList<Data>();
	/**
	 * Last index used for infinite list entries; recordInfiniteData sets it to size minus one so
	 * each persist ad takes the next number, e.g. three data entries give the first persist ad
	 * index 3.
	 */
	private int mInfiniteAdIndex = 0;
	/**
	 * Number of books emitted in the infinite stream since the section was recorded; it is also
	 * used as each new book's position.
	 */
	private int mInfiniteBookListSize;
	private int mUserType = 3;

	/**
	 * Resets per-page state before a reload; the user type, the current item list and the page
	 * track info are kept.
	 */
	public void invalidate() {
		layerItem = null;
		floatItemList = null;
		notifyItem = null;
		mInfiniteAd = null;
		mLackDataItemList.clear();
		mNeedRequestList.clear();
		pageConfig = null;
		mInfiniteList.clear();
		mInfiniteAdIndex = 0;
		mInfiniteBookListSize = 0;
		mSyncRequestList.clear();
	}
	
	public void setUserType(int type) {
		mUserType = type;
	}
	
	protected int getUserType() {
		return mUserType;
	}
	
	/**
	 * Returns an empty list, without a placeholder, when the channel has no ads; otherwise a first
	 * page starts with a PlaceHolderItem row.
	 */
	public List<FeedItem> createFeedItemListFromChannel(Channel channel, boolean isFirstPage) {
		mCurrentItemList = new ArrayList<FeedItem>();
		floatItemList = new ArrayList<FloatItem>();

		if (channel.adItems == null || channel.adItems.size() == 0) {
			return mCurrentItemList;
		}
		
		if (isFirstPage) {
			mCurrentItemList.add(new PlaceHolderItem());
		}

		String pageTrackInfo = channel.getPageTrackInfo();
		for (Advertisement ad : channel.adItems) {
			if (skipAddFeedList(ad, pageTrackInfo)) {
				continue;
			}
			List<FeedItem> itemList = createFeedItemList(ad, pageTrackInfo, false);
			mCurrentItemList.addAll(itemList);
		}
		return mCurrentItemList;
	}
	
	/**
	 * Returns true for ads that stay out of the feed: a layer ad becomes layerItem, replacing any
	 * earlier one, with one book item per data entry; a float ad is appended to floatItemList.
	 */
	protected boolean skipAddFeedList(Advertisement ad, String pageTrackInfo) {
		String type = ad.getExtendType();
		if (type.equals("layer")) {
			layerItem = new LayerItem(ad, pageTrackInfo);
			if (ad.hasData()) {
				List<? extends Data> dataList = ad.dataInfo.datas;
				List<BookItem> itemList = new ArrayList<BookItem>();
				for (Data data : dataList) {
					itemList.add(createBookItem(data, ad, pageTrackInfo, 0, ad));
				}
				layerItem.setBookList(itemList);
			}
			return true;
		} else if (type.equals("float")) {
			FloatItem item = new FloatItem(ad, pageTrackInfo);
			floatItemList.add(item);
			return true;
		}
		return false;
	}
	
	/**
	 * Each non-null book gets the infinite book type and a position equal to the running count.
	 * After every fourth book overall, one pending entry is spliced in, that book is marked TAIL
	 * and the next one HEAD; all others are BODY. E.g. from a count of 0, books 1-3 are BODY, book
	 * 4 is TAIL followed by the inserted rows, and book 5 is HEAD. needInsert is local, so a HEAD
	 * never carries across calls.
	 */
	public List<FeedItem> createFeedItemListFromRecommend(RecommendResponse response) {
		List<FeedItem> itemList = new ArrayList<FeedItem>();
		if (response.bookList == null) {
			return itemList;
		}
		boolean needInsert = false;
		for (int i = 0; i < response.bookList.size(); i++) {
			Data data = response.bookList.get(i);
			BookItem item = createBookItem(data, mInfiniteAd, mPageTrackInfo, mInfiniteBookListSize, mInfiniteAd);
			if (item == null) {
				continue;
			}
			item.bookType = getInfiniteBookType();
			itemList.add(item);
			mInfiniteBookListSize++;
			if (needInsertInfiniteToFeed()) {
				insertInfiniteToFeed(itemList);
				item.setGroupStyle(GroupStyle.TAIL);
				needInsert = true;
				continue;
			}
			if (needInsert) {
				item.setGroupStyle(GroupStyle.HEAD);
				needInsert = false;
			} else {
				item.setGroupStyle(GroupStyle.BODY);
			}
		}
		return itemList;
	}
	
	protected boolean needInsertInfiniteToFeed() {
		return (mInfiniteBookListSize > 0) && (mInfiniteBookListSize % 4 == 0);
	}
	
	/**
	 * Dispatches on the ad's extend type; an infinite-type ad both records the stream data and
	 * queues its comment ads. Nulls added by any branch are removed before the list is returned.
	 */
	protected List<FeedItem> createFeedItemList(Advertisement ad, 
			String pageTrackInfo, boolean isFromInfinite) {
		List<FeedItem> lists = new ArrayList<FeedItem>();
		String type = ad.getExtendType();
		if (type.equals("slider")) {
			addSlider(lists, ad, pageTrackInfo);
		} else if (type.equals("tab")) {
			lists.add(new CategoryItem(ad, pageTrackInfo));
		} else if (type.equals("banner") && (!isFromInfinite || supportBanner())) {  // 无限流中的banner仅在supportBanner()时添加
			lists.add(new SingleBannerItem(ad, pageTrackInfo));
		} else if (type.equals("ad")) {
			lists.add(new StoreAdItem(ad, pageTrackInfo));
		} else if ("newbie-entry".equals(type)) {
			addNewbieEntry(lists, ad, pageTrackInfo);
		} else if (isInfiniteType(type)) {
			recordInfiniteData(lists, ad, pageTrackInfo);
			addNeedRequestData(ad);
		} else if ("grid".equals(type)) {
			addBookGirdItem(lists, ad, pageTrackInfo);
		} else {  // 由子类处理自定义类型和无法匹配的类型
			createSelfFeedItem(lists, ad, pageTrackInfo);
		}
		lists.removeAll(Collections.singleton(null));
		return lists;
	}
	
	/**
	 * Wrapped ads are unwrapped recursively to their first data entry, with the inner ad as the
	 * item's ad, while rootAd stays the same so track info and the book discount come from the
	 * outermost ad. Returns null for null data, empty wrappers or unknown data types.
	 */
	protected BookItem createBookItem(Data book, Advertisement ad, String pageTrackInfo, int position, Advertisement rootAd) {
		if (book == null) {
			return null;
		}
		if (book instanceof Advertisement) {
			Advertisement innerAd = (Advertisement) book;
			if (!innerAd.hasData()) {
				return null;
			}
			return createBookItem(innerAd.dataInfo.datas.get(0), innerAd, pageTrackInfo, position, rootAd);
		}
		BookItem item = null;
		if (book instanceof Fiction) {  
			item = createFictionItem((Fiction) book, pageTrackInfo, ad, position, ad == mInfiniteAd);
		} else if (book instanceof Book) {
			item = createBookFeedItem((Book) book, pageTrackInfo, rootAd.getExtendMaxDiscount(), ad, position);
		} else if (book instanceof ComicBook) {  
			item = new ComicBookItem((ComicBook) book, pageTrackInfo, ad, position);
		} else if (book instanceof AudioBook) {
			item = new AudioBookItem((AudioBook) book, pageTrackInfo, ad, position);
		}
		if (item != null) {
			item.updateTrackInfo(rootAd);
		}
		return item;
	}
	
	protected FictionItem createFictionItem(Fiction fiction, String pageTrackInfo, Advertisement ad, int position, boolean isFromInfinite) {
		return new FictionItem(fiction, pageTrackInfo, ad, position);
	}

	/**
	 * Uses the root ad's max discount and falls back to the item's own ad when that value is
	 * empty.
	 */
	protected BookFeedItem createBookFeedItem(Book book, String pageTrackInfo, String discount, Advertisement ad, int position) {
		BookFeedItem item = new BookFeedItem(book, pageTrackInfo,
                TextUtils.isEmpty(discount) ? ad.getExtendMaxDiscount() : discount, ad, position);
		return item;
	}

	protected abstract void createSelfFeedItem(List<FeedItem> itemList, Advertisement ad, String pageTrackInfo);

    protected boolean supportBanner() {
        return true;
    }

	/**
	 * Only Advertisement entries become slides: autoBanner 1 builds a book banner from the slide's
	 * first data, and any other slide needs a banner URL. The banner row is added even if no slide
	 * qualifies.
	 */
	protected void addSlider(List<FeedItem> itemList, Advertisement ad, String pageTrackInfo) {
		if (!ad.hasData()) {
			return;
		}
		BannerItem bannerItem = new BannerItem(ad, pageTrackInfo);
		if (ad.dataInfo != null && ad.dataInfo.datas != null) {
			for (Data data : ad.dataInfo.datas) {
				if (data instanceof Advertisement) {
					Advertisement slideAd = (Advertisement) data;
					if (slideAd.extend.autoBanner == 1) {
						BookBannerItem item = getBookBannerItem(slideAd, pageTrackInfo);
						if (item != null) {
							bannerItem.addItem(item);
						}
						continue;
					}
					if (TextUtils.isEmpty(slideAd.bannerUrl)) {
						continue;
					}
					bannerItem.addItem(new AdItem(slideAd, pageTrackInfo));
				}
			}
		}
		itemList.add(bannerItem);
	}
	
	/**
	 * Always false in the base class because supportInfinite() returns false; a subclass that
	 * enables it still needs an infinite ad recorded from the channel.
	 */
	protected boolean hasInfinite() {
		if (!supportInfinite()) {
			return false;
		}
		return mInfiniteAd != null;
	}

	public boolean supportInfinite() {
		return false;
	}

    public boolean supportPersistAd() {
        return true;
    }

	private BookBannerItem getBookBannerItem(Advertisement ad, String pageTrackInfo) {
		if (!ad.hasData()) {
			return null;
		}
		BookItem item = createBookItem(ad.dataInfo.datas.get(0), ad, pageTrackInfo, 0, ad);
		if (item == null) {
			return null;
		}
		return new BookBannerItem(ad, pageTrackInfo, item);
	}
	
	public int getInfiniteListSize() {
		return mInfiniteList.size();
	}
	
	/**
	 * Appends persist ads after the pending entries and numbers each one with the next infinite
	 * index.
	 */
	public void addPersistAds(Persistent persistent) {
		for(RecommendAd ad : persistent.adItems) {
			mInfiniteList.add(ad.toAdvertisement(mInfiniteAd, ++ mInfiniteAdIndex));
		}
	}

	protected abstract int getRecommendModule();

	/**
	 * Relative API path whose module number comes from the subclass.
	 */
	protected String getRecommendApi() {
		return "/rock/book/zt/recommend?module="
				+ getRecommendModule() + "&top_count=0&filter_count=6"
				+ "&withid=1";
	}

	protected int getInfiniteBookType() {
		return 945;
	}
	
	/**
	 * Removes the front entry, casts it to Advertisement and adds the rows it maps to, with
	 * isFromInfinite set so banners follow supportBanner().
	 */
	private void insertInfiniteToFeed(List<FeedItem> itemList) {
		if (mInfiniteList.size() == 0) {
			return;
		}
		// 每次插入一个
		Data data = mInfiniteList.remove(0);
		itemList.addAll(createFeedItemList((Advertisement) data, mPageTrackInfo, true));
	}
	
	/**
	 * Replaces any earlier stream state, emits a GroupItem header row and stores the page track
	 * info later used for recommendation items.
	 */
	private void recordInfiniteData(List<FeedItem> itemList,
			Advertisement ad, String pageTrackInfo) {
		mInfiniteList.clear();
		mInfiniteBookListSize = 0;
		mInfiniteAd = ad;
		FeedItem item = new GroupItem(ad, pageTrackInfo);
		itemList.add(item);
		mPageTrackInfo = pageTrackInfo;
		if (ad.hasData()) {
			mInfiniteList.addAll(ad.dataInfo.datas);
		}
		mInfiniteAdIndex = mInfiniteList.size() - 1;
	}
	
	private void addNeedRequestData(Advertisement ad) {
		if (ad.dataInfo == null || ad.dataInfo.datas == null || ad.dataInfo.datas.size() == 0) {
			return;
		}
		for (int i = 0; i < ad.dataInfo.datas.size(); i++) {
			Data data = ad.dataInfo.datas.get(i);
			if (!(data instanceof Advertisement)) {
				continue;
			}
			 Advertisement adInfo = (Advertisement) data;
			if ("comment".equals(adInfo.getExtendType())) {
				mNeedRequestList.add(adInfo);
			}
		}
	}
	
	/**
	 * Adds nothing when NewbieEntryItem.shouldShowLocal() is false.
	 */
	private void addNewbieEntry(List<FeedItem> itemList,
			Advertisement ad, String pageTrackInfo) {
		if (!NewbieEntryItem.shouldShowLocal()) {
			return;
		}
		NewbieEntryItem item = new NewbieEntryItem(ad, pageTrackInfo);
		itemList.add(item);
		mSyncRequestList.add(item);
	}
	
	/**
	 * Needs at least two grid items. With threeLayout "1", three or more items and a book detail
	 * first, all items go into one Grid3BookItem. Otherwise items fill Grid2BookItem rows, a new
	 * row starting whenever the current row's addItem returns false, and only the first row gets
	 * mIsFirst set.
	 */
	private void addBookGirdItem(List<FeedItem> itemList,
			Advertisement ad, String pageTrackInfo) {
		if (!ad.hasData()) {
			return;
		}
		List<AdItem> adList = getGridItems(ad, pageTrackInfo); 
		if (adList.size() <= 1) {
			return;
		}

		// 处理三大图：threeLayout=1、至少三项且首项为书籍详情时
		if("1".equals(ad.extend.threeLayout) && adList.size() >= 3 ) {
			if (adList.get(0) instanceof GridBookDetailItem) {
				Grid3BookItem grid3BookItem = new Grid3BookItem(ad, pageTrackInfo);
				for (AdItem adItem : adList) {
					grid3BookItem.addItem(adItem);
				}
				itemList.add(grid3BookItem);
				return;
			}
		}

		Grid2BookItem itemGrid = null;
		boolean isFirst = true;
		for (AdItem item : adList) {
			if (itemGrid != null && itemGrid.addItem(item)) {
				continue;
			}
			itemGrid = new Grid2BookItem(ad, pageTrackInfo);
			itemGrid.mIsFirst = isFirst;
			if (isFirst) {
				isFirst = false;
			}
			itemList.add(itemGrid);
			itemGrid.addItem(item);
		}
	}
	
	/**
	 * Maps each inner Advertisement by its extend type; a book-detail ad without data gets a
	 * detail item with a null book, and entries that are not Advertisement are dropped.
	 */
	private List<AdItem> getGridItems(Advertisement ad, String pageTrackInfo) {
		List<AdItem> itemList = new ArrayList<AdItem>();
		for (Data data : ad.dataInfo.datas) {
			if (!(data instanceof Advertisement)) {
				continue;
			}
			Advertisement adInfo = (Advertisement) data;
			String extString = adInfo.getExtendType();
			 if ("book-detail".equals(extString)) { 
				 BookItem item = null;
				 if(adInfo.hasData()) {
					 item = createBookItem(adInfo.dataInfo.datas.get(0), adInfo, pageTrackInfo, 0, adInfo);
				 }
				 GridBookDetailItem detailItem = new GridBookDetailItem(adInfo, pageTrackInfo, item);
				 itemList.add(detailItem);
			 } else if ("booklist".equals(extString)) {
				GridBookListItem item = new GridBookListItem(adInfo, pageTrackInfo);
				addGridBookList(item, adInfo, pageTrackInfo);
				itemList.add(item);
			 } else {
		    	itemList.add(new SingleBannerItem(adInfo, pageTrackInfo));
			 }
		}
		
		return itemList;
	}
	
	/**
	 * Flattens nested ads depth-first and creates each book with the innermost ad that directly
	 * holds it.
	 */
	private void addGridBookList(GridBookListItem item, Advertisement ad, String pageTrackInfo) {
		if (!ad.hasData()) {
			return;
		}
		for (Data data : ad.dataInfo.datas) {
			if (data instanceof Advertisement) {
				addGridBookList(item, (Advertisement) data, pageTrackInfo);
				continue;
			}
			BookItem bookItem = createBookItem(data, ad, pageTrackInfo, 0, ad);
			if (bookItem != null) {
				item.addItem(bookItem);
			}
		}
	}
	
	private boolean isInfiniteType(String extendType) {
		return StoreUtils.get().isInfiniteType(extendType);
	}
}
