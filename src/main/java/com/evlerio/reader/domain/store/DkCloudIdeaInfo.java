package com.evlerio.reader.domain.store;

import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;

import java.util.LinkedList;

/**
 * An idea (a note on a passage) as the web API gives it. Times are in milliseconds.
 */
public class DkCloudIdeaInfo {
    public String mIdeaId = "";
    public String mIdeaDataId = "";
    public long mModifyTime = 0;
    public long mCreateTime = 0;
    public EpubCharAnchor mStartAnchor = null;
    public EpubCharAnchor mEndAnchor = null;
    /**
     * The passage the idea is on, and the idea's text.
     */
    public String mSample = "";
    public String mNoteText = "";
    public boolean mIsPublic = false;
    public User mUser = new User();
    public int mLikeCount = 0;
    public boolean mLiked = false;
    public int mCommentCount = 0;
    public LinkedList<DkCommentReply> mIdeaComments = new LinkedList<>();

    public DkCloudIdeaInfo() {
    }
}
