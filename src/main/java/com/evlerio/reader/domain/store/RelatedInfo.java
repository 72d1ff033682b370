/*
 * Public-field holder of related books and topic data. The constructor starts every string and the
 * list empty, so no field starts null.
 */
package com.evlerio.reader.domain.store;

import java.util.ArrayList;
import java.util.List;

public class RelatedInfo {

	public List<CommentBook> mBooks;
	public String mReason;
	public int mStyle;
	public String mTrack;
	public String mTopicId;
	public String mTopicUrl;

	public RelatedInfo() {
		mBooks = new ArrayList<CommentBook>();
		mReason = "";
		mStyle = 0;
		mTrack = "";
		mTopicId = "";
		mTopicUrl = "";
	}

}
