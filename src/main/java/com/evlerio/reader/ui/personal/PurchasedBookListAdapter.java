/*
 * Base adapter that lays out the purchased-books list as up to two optional leading sections,
 * books with updates and then gift books, followed by the subclass's own purchased groups. A
 * section appears only when its count from the subclass is above zero, and this is rechecked on
 * every call. Each flat item index or group index is mapped by subtracting the sizes of the
 * sections shown before it, then handed to an abstract hook.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.ui.bookshelf.ListSelectionAdapter;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.List;

public abstract class PurchasedBookListAdapter extends ListSelectionAdapter {
	/**
	 * Looked up from the context once at construction.
	 */
	private final PurchasedBooksFeature mPurchaseFeature;
	private Context mContext;
	public List<DkCloudStoreBook> mTotalList = new ArrayList<DkCloudStoreBook>();
	public List<DkCloudStoreBook> mUpdateList = new ArrayList<DkCloudStoreBook>();
	public List<DkCloudStoreBook> mGiftList = new ArrayList<DkCloudStoreBook>();

	/**
	 * Only stored and returned here; callers set it.
	 */
	private boolean mIsLoaded = false;
	
	public boolean mUpdatingBooks = false;
	public boolean mUpdatingFictions = false;
	
	public PurchasedBookListAdapter(Context context) {
		super();
		mContext = context;
		mPurchaseFeature = ManagedContext.of(mContext).queryFeature(PurchasedBooksFeature.class);
	}
	
	@Override
	public int getGroupCount() {
		// Each non-empty optional section adds one group. For example, 3 purchased groups plus 2
		// updates and 0 gifts gives 4 groups.
		return getPurchasedListGroup() + (hasUpdateBooks() ? 1 : 0) + (hasGiftBooks() ? 1 : 0);
	}

	@Override
	public int getItemCount() {
		return getPurchasedListCount() + getUpdateBooksCount() + getGiftBooksCount();
	}
	
	@Override
	public int getGroupSize(int groupIndex) {
		// With both sections shown, group 0 is updates, group 1 is gifts, and group 2 maps to
		// purchased group 0. With one section shown, purchased groups start at index 1.
		if (hasUpdateBooks() && hasGiftBooks()) {
			if (groupIndex == 0) {
				return getUpdateBooksCount();
			} else if (groupIndex == 1) {
				return getGiftBooksCount();
			} else {
				return getPurchasedListGroupSize(groupIndex - 2);
			}
		} else {
			if (hasUpdateBooks()) {
				return groupIndex == 0 ? getUpdateBooksCount() : getPurchasedListGroupSize(groupIndex - 1);
			} else {
				if (hasGiftBooks()) {
					return groupIndex == 0 ? getGiftBooksCount() : getPurchasedListGroupSize(groupIndex - 1);
				} else {
					return getPurchasedListGroupSize(groupIndex);
				}
			}
		}
	}
	
	
	@Override
	public Object getItem(int index) {
		// Items follow the same order as the groups. With 2 updates and 3 gifts, indices 0–1 are
		// updated books, 2–4 are gift books 0–2, and index 5 is purchased item 0.
		if (hasUpdateBooks() && hasGiftBooks()) {
			if (index < getUpdateBooksCount()) {
				return getUpdatedBook(index);
			} else if (index < getUpdateBooksCount() + getGiftBooksCount()) {
				return getGiftBook(index - getUpdateBooksCount());
			} else {
				return getPurchasedListItem(index - getUpdateBooksCount() - getGiftBooksCount());
			}
		} else {
			if (hasUpdateBooks()) {
				return index < getUpdateBooksCount() ? getUpdatedBook(index) : getPurchasedListItem(index - getUpdateBooksCount());
			} else {
				if (hasGiftBooks()) {
					return index < getGiftBooksCount() ? getGiftBook(index) : getPurchasedListItem(index - getGiftBooksCount());
				} else {
					return getPurchasedListItem(index);
				}
			}
		}
	}
	
	@Override
	public View getGroupTitleView(int groupIndex, View convertView, ViewGroup parent) {
		// Uses the same section order as getGroupSize, so titles line up with group contents.
		if (hasUpdateBooks() && hasGiftBooks()) {
			if (groupIndex == 0) {
				return getUpgradeGroupTitleView(convertView, parent);
			} else if (groupIndex == 1) {
				return getGiftGroupTitleView(groupIndex, convertView, parent);
			} else {
				return getPurchasedGroupTitleView(groupIndex - 2, convertView, parent);
			}
		} else {
			if (hasUpdateBooks()) { 
			 	return groupIndex == 0 ? getUpgradeGroupTitleView(convertView, parent) : getPurchasedGroupTitleView(groupIndex -1, convertView, parent);
			} else {
				if (hasGiftBooks()) {
					return groupIndex == 0 ? getGiftGroupTitleView(groupIndex, convertView, parent) : getPurchasedGroupTitleView(groupIndex -1, convertView, parent);
				} else {
					return getPurchasedGroupTitleView(groupIndex, convertView, parent);
				}
			}
		}
	}
	
	@Override
    public View getItemView(int index, View convertView, ViewGroup parent) {
		View itemView;
		if (hasUpdateBooks() && hasGiftBooks()) {
			if (index < getUpdateBooksCount()) {
				itemView = getUpdateBookView(index, convertView, parent);
			} else if (index < getUpdateBooksCount() + getGiftBooksCount()) {
				itemView = getGiftBookView(index - getUpdateBooksCount(), convertView, parent);
			} else {
				itemView = getPurchasedItemView(index - getUpdateBooksCount() - getGiftBooksCount(), convertView, parent);
			}
		} else {
			if (hasUpdateBooks()) {
				itemView = index < getUpdateBooksCount() ? getUpdateBookView(index, convertView, parent) : getPurchasedItemView(index - getUpdateBooksCount(), convertView, parent);
			} else {
				if (hasGiftBooks()) {
					itemView = index < getGiftBooksCount() ? getGiftBookView(index, convertView, parent) : getPurchasedItemView(index - getGiftBooksCount(), convertView, parent);
				} else {
					itemView = getPurchasedItemView(index, convertView, parent);
				}
			}
		}

		// Tags the view with its flat index and item. getItem must map the index the same way as
		// the branches above, or the logged item would not match the shown view.
		if (itemView != null) {
			AutoLogManager.get().addPositionInfoToItemView(index, itemView);
			AutoLogManager.get().addExtraInfoToView(getItem(index), itemView);
		}
		
		return itemView;
	}
	
	public boolean getIsLoaded() {
		return mIsLoaded;
	}
	
	public void setIsLoaded(boolean value) {
		mIsLoaded = value;
	}
	
	protected boolean isInGroupSortMode() {
		return false;
	}
	
	protected View getUpgradeGroupTitleView(View convertView, ViewGroup parent) {
		// A reused view is kept only if it contains the upgrade-all button, since a title view
		// from another section may be passed in.
		if (convertView == null || convertView.findViewById(R.id.bookshelf__update_book_group_title_view__upgrade_all) == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__update_book_group_title_view, parent, false);
		}
		((TextView)convertView.findViewById(R.id.bookshelf__update_book_group_title_view__count)).setText(
				String.format(getContext().getString(R.string.bookshelf__shared__update_book_count), getUpdateBooksCount()));
		View upgradeButtonView = convertView.findViewById(R.id.bookshelf__update_book_group_title_view__upgrade_all);
		// Replaced on every bind. A click disables the button before the upgrade starts, and the
		// next bind resets it from isAllBooksUpgrading.
		upgradeButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// disable the button
				v.setEnabled(false);
				ManagedContext.of(getContext()).queryFeature(PurchasedBooksFeature.class).upgradeAllBooks();
			}
		});
        // While every book is upgrading, the button is disabled and shown as selected.
        boolean isUpdating = isAllBooksUpgrading();
        upgradeButtonView.setEnabled(!isUpdating);
        upgradeButtonView.setSelected(isUpdating);
        return convertView;
	}
	
	protected View getGiftGroupTitleView(int groupIndex, View convertView, ViewGroup parent) {
		if (convertView == null || convertView.findViewById(R.id.bookshelf__gift_book_group_title_view__text) == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__gift_book_group_title_view, parent, false);
		}
		((TextView)convertView.findViewById(R.id.bookshelf__gift_book_group_title_view__text)).setText(
				String.format(getContext().getString(R.string.bookshelf__shared__gift_book_count), getGiftBooksCount()));
		// dashline visible
		View topLineView = convertView.findViewById(R.id.bookshelf__gift_book_group_title_view__top_line);
		// The top line shows only when an update section sits above the gift title. INVISIBLE
		// keeps its space either way.
		topLineView.setVisibility(hasUpdateBooks() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
	}
	
	protected Context getContext() {
		return mContext;
	}
	
	private boolean hasUpdateBooks() {
		return getUpdateBooksCount() > 0 ? true : false;
	}
	
	private boolean hasGiftBooks() {
		return getGiftBooksCount() > 0 ? true : false;
	}
	

	protected PurchasedBookPresenter mPurchasedBookPresenter;

	public void setPurchasedBookPresent(PurchasedBookPresenter presenter) {
		mPurchasedBookPresenter = presenter;
	}

	public PurchasedBookPresenter getPurchasedBookPresent() {
		return mPurchasedBookPresenter;
	}
	
	/**
	 * Subclass hooks. The purchased group and item indices they receive are already shifted past
	 * the update and gift sections, so they start at zero.
	 */
	protected abstract int getPurchasedListGroup();
	
	protected abstract int getPurchasedListGroupSize(int groupIndex);

	protected abstract int getPurchasedListCount();
	
	protected abstract int getUpdateBooksCount();
	
	protected abstract int getGiftBooksCount();
	
	protected abstract Object getPurchasedListItem(int index);
	
	protected abstract View getPurchasedItemView(int index, View convertView, ViewGroup parent);
	
	/**
	 * Drives the enabled and selected state of the upgrade-all button.
	 */
	protected abstract boolean isAllBooksUpgrading();
	
	protected abstract View getPurchasedGroupTitleView(int groupIndex, View convertView, ViewGroup parent);
	
	protected abstract DkCloudStoreBook getUpdatedBook(int index);
	
	protected abstract View getUpdateBookView(int index, View convertView, ViewGroup parent);
	
	protected abstract DkCloudStoreBook getGiftBook(int index);
	
	protected abstract View getGiftBookView(int index, View convertView, ViewGroup parent); 
	
	protected abstract List<DkCloudStoreBook> getPurchasedBooks();
	
	protected abstract List<DkCloudStoreBook> getUpgradableBooks();
}
