/*
 * Builds and holds a tree of named groups of cloud books. groupStoreBooks files each book under a
 * top-level group for its type, then follows each of its label paths. Sub-groups are found or
 * created on demand by addSubGroup, and the book is added to every node along the path. A per-book
 * list stops the same node receiving the book twice when labels share a prefix. Each group keeps
 * its books in a linked list plus a cached array for indexed reads, and addBook and sortBooks
 * reset that cache. Both sorts recurse through the whole subtree.
 */
package com.evlerio.reader.domain.cloud;

import android.text.TextUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class DkCloudBookGroup {
	
	/**
	 * Returns an unnamed root whose direct children are the type groups; every book is added to
	 * exactly one of them.
	 */
	static public DkCloudBookGroup groupStoreBooks(List<DkCloudStoreBook> bookList) {
		DkCloudBookGroup root = new DkCloudBookGroup("");
		LinkedList<DkCloudBookGroup> groupList = new LinkedList<DkCloudBookGroup>();
		for (DkCloudStoreBook book : bookList) {
			
			// One of two fixed names is chosen, the second only for DkCloudPurchasedFiction books.
			String sType = "图书";
			if (book instanceof DkCloudPurchasedFiction) {
				sType = "原创";
			}
			
			DkCloudBookGroup parent = root.addSubGroup(sType);
			parent.addBook(book);
			
			// Each entry is a path of group names, outermost first; a null array or null entry
			// adds no label groups.
			String[][] aGroupList = book.getLabels();
			if (aGroupList == null) {
				continue;
			}
			
			// Counts the labels actually used for this book, which decides whether a trailing
			// invalid label may still be used.
			int count = 0;
			for (int i = 0; i < aGroupList.length; ++i) {
				String[] aGroupName = aGroupList[i];
				if (aGroupName == null) {
					continue;
				}
				
				if (!checkGroupValid(aGroupName)) {
					// An invalid label is only used when it is the last one and nothing else was grouped
					if (i < aGroupList.length - 1) {
						continue;
					}
					
					if (count > 0) {
						continue;
					}
					
					// A last invalid label with a non-empty first name becomes a two-level path
					// repeating that name, so {"A", ""} becomes {"A", "A"}; if the first name is
					// empty the path is kept as is.
					if (!TextUtils.isEmpty(aGroupName[0])) {
						aGroupName = new String[] { aGroupName[0], aGroupName[0] };
					}
				}
				
				++count;
				DkCloudBookGroup aParent = parent;
				for (int j = 0; j < aGroupName.length; ++j) {
					aParent = aParent.addSubGroup(aGroupName[j]);
					// For labels {"A","B"} and {"A","C"}, the second path reaches A again, finds
					// it listed and skips it, but still adds the book to C.
					if (groupList.contains(aParent)) {
						continue;
					}
					
					aParent.addBook(book);
					groupList.add(aParent);
				}
			}
			
			// Cleared per book so that later books can be added to the same nodes.
			groupList.clear();
		}
		
		return root;
	}
	
	static private boolean checkGroupValid(String[] aGroupName) {
		for (String sName : aGroupName) {
			if (TextUtils.isEmpty(sName)) {
				return false;
			}
		}
		
		return true;
	}
	
	private final String mGroupName;
	
	private final ArrayList<DkCloudBookGroup> mSubGroupArray = new ArrayList<DkCloudBookGroup>();
	
	private final LinkedList<DkCloudBook> mBookList = new LinkedList<DkCloudBook>();
	/**
	 * Array copy of mBookList for indexed access; null means it must be rebuilt.
	 */
	private DkCloudBook[] mBooks = null;

	public DkCloudBookGroup(String groupName) {
		mGroupName = groupName;
	}
	
	public String getGroupName() {
		return mGroupName;
	}
	
	public int getSubGroupCount() {
		return mSubGroupArray.size();
	}
	
	public DkCloudBookGroup[] getSubGroups() {
		return mSubGroupArray.toArray(new DkCloudBookGroup[0]);
	}
	
	public DkCloudBookGroup getSubGroup(int index) {
		return mSubGroupArray.get(index);
	}
	
	public DkCloudBookGroup getSubGroup(String groupName) {
		for (DkCloudBookGroup subGroup : mSubGroupArray) {
			if (subGroup.getGroupName().equals(groupName)) {
				return subGroup;
			}
		}
		
		return null;
	}
	
	/**
	 * An empty path returns this group; the first missing name makes the result null.
	 */
	public DkCloudBookGroup getSubGroup(List<String> subGroupPath) {
		DkCloudBookGroup subGroup = this;
		for (String sName : subGroupPath) {
			if (subGroup == null) {
				return null;
			}
			
			subGroup = subGroup.getSubGroup(sName);
		}
		
		return subGroup;
	}
	
	public int getBookCount() {
		return mBookList.size();
	}
	
	/**
	 * Reads the cached array rather than indexing the linked list.
	 */
	public DkCloudBook getBook(int index) {
		return books()[index];
	}
	
	/**
	 * Returns the backing list itself, not a copy.
	 */
	public List<DkCloudBook> getBooks() {
		return mBookList;
	}
	
	public void sortSubGroupsByName(final Collator nameCollator) {
		sortSubGroups(new Comparator<DkCloudBookGroup>() {
			@Override
			public int compare(DkCloudBookGroup object1, DkCloudBookGroup object2) {
				return nameCollator.compare(object1.getGroupName(), object2.getGroupName());
			}
		});
	}
	
	public void sortSubGroups(Comparator<DkCloudBookGroup> order) {
		Collections.sort(mSubGroupArray, order);
		for (DkCloudBookGroup subGroup : mSubGroupArray) {
			subGroup.sortSubGroups(order);
		}
	}
	
	public void sortBooksByName(final Collator nameCollator) {
		sortBooks(new Comparator<DkCloudBook>() {
			@Override
			public int compare(DkCloudBook object1, DkCloudBook object2) {
				return nameCollator.compare(object1.getTitle(), object2.getTitle());
			}
		});
	}
	
	public void sortBooks(Comparator<DkCloudBook> order) {
		Collections.sort(mBookList, order);
		// The cached array no longer matches the new order.
		mBooks = null;
		
		for (DkCloudBookGroup subGroup : mSubGroupArray) {
			subGroup.sortBooks(order);
		}
	}
	
	/**
	 * Matches names exactly; a new group is appended, so sub-groups keep first-seen order until
	 * sorted.
	 */
	private DkCloudBookGroup addSubGroup(String groupName) {
		DkCloudBookGroup subGroup = getSubGroup(groupName);
		if (subGroup == null) {
			subGroup = new DkCloudBookGroup(groupName);
			mSubGroupArray.add(subGroup);
		}
		
		return subGroup;
	}
	
	private void addBook(DkCloudBook book) {
		mBookList.add(book);
		mBooks = null;
	}
	
	private DkCloudBook[] books() {
		if (mBooks == null) {
			mBooks = mBookList.toArray(new DkCloudBook[0]);
		}
		
		return mBooks;
	}
}
