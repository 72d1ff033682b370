package com.evlerio.reader.domain.store;

import android.text.TextUtils;

import com.evlerio.reader.domain.cloud.DkCloudFictionChapter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A serial (fiction, comic or audio book) with its full record.
 */
public class DkStoreFictionDetail extends DkStoreItemDetail {
    private static final long serialVersionUID = 1L;
    private final DkStoreFiction mFiction;
    private final DkStoreFictionDetailInfo mDetailInfo;

    public DkStoreFictionDetail(DkStoreFiction fiction, DkStoreFictionDetailInfo detailInfo) {
        mDetailInfo = detailInfo == null ? new DkStoreFictionDetailInfo() : detailInfo;
        mFiction = fiction == null ? new DkStoreFiction(mDetailInfo.mFictionInfo) : fiction;
        json = mDetailInfo.json;
    }

    public DkStoreFictionDetail(DkStoreFictionDetailInfo detailInfo) {
        this(null, detailInfo);
    }

    /**
     * From an "item" object of the detail reply.
     */
    public DkStoreFictionDetail(JSONObject itemJson) throws JSONException {
        this(DkStoreBookService.createFictionDetailInfoFromJsonWithoutRelated(itemJson));
    }

    public DkStoreFiction getFiction() {
        return mFiction;
    }

    @Override
    public DkStoreAbsBook getStoreBook() {
        return mFiction;
    }

    public DkStoreFictionDetailInfo getDetailInfo() {
        return mDetailInfo;
    }

    @Override
    public String getRevision() {
        return mDetailInfo.mRevision;
    }

    public String getEpubUri() {
        return mDetailInfo.mEpubUri;
    }

    public String getEpubMd5() {
        return mDetailInfo.mEpubMd5;
    }

    public boolean hasToc() {
        return mDetailInfo.mToc != null;
    }

    public DkCloudFictionChapter[] getToc() {
        return mDetailInfo.mToc == null ? new DkCloudFictionChapter[0] : mDetailInfo.mToc;
    }

    public void setToc(DkCloudFictionChapter[] toc) {
        mDetailInfo.mToc = toc;
    }

    public DkCloudFictionChapter findChapter(String chapterId) {
        for (DkCloudFictionChapter chapter : getToc()) {
            if (chapter != null && TextUtils.equals(chapter.getCloudId(), chapterId)) {
                return chapter;
            }
        }
        return null;
    }

    public boolean allowFreeRead() {
        return mDetailInfo.mAllowFreeRead;
    }

    public int getOwner() {
        return mDetailInfo.mOwner;
    }

    public List<Integer> getAuthDeviceList() {
        return mDetailInfo.mAuthDevice;
    }

    public DkFictionChapterDiscountInfo[] getDiscountInfo() {
        return mDetailInfo.mDiscountInfo.ficitonChapterDiscountInfos;
    }

    public int getDiscountNumber() {
        return mDetailInfo.mDiscountInfo.getDiscountNumber();
    }

    public long getLastCreateTime() {
        return mDetailInfo.mDiscountInfo.getLastCreateTime();
    }

    public String getPlayCount() {
        return String.valueOf(mFiction.getPlayCount());
    }
}
