/*
 * Public-field tip record for a user. The constructor starts it with a new User, an empty comment
 * and fan list, zeroed counts and time, and a tip rank of -1.
 */
package com.evlerio.reader.domain.store;

import com.evlerio.reader.domain.account.User;

import java.util.ArrayList;
import java.util.List;

public class TipInfo {
	public User mUser;
	public int mTipTimes;
	public int mTipRank;
	public int mTipAmount;
	public String mUserComment;
	public int mFavCount;
	public long mTipTime;
	public List<User> mFansList;
	public int mFanCount;
	public TipInfo() {
		mUser = new User();
		mTipTimes = 0;
		mTipRank = -1;
		mTipAmount = 0;
		mUserComment = "";
		mFavCount = 0;
		mTipTime = 0;
		mFansList = new ArrayList<User>();
		mFanCount = 0;
	}
	
}
