package com.evlerio.reader.domain.bookshelf;

import android.text.TextUtils;

import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.domain.document.PointAnchor;

import org.json.JSONObject;

import java.util.UUID;

/**
 * A mark a reader leaves in a book: a bookmark, a comment (highlight with an optional note) or an
 * idea. It is stored as one row of the annotations table: the range (start and end anchors) and
 * the type-specific body as JSON, the quoted sample and a uuid that also names it in the cloud.
 */
public abstract class Annotation {
    private long mId = -1;
    private long mBookId = -1;
    private String mAnnotationUuid = "";
    private long mAddedDate = 0;
    private long mModifiedDate = 0;
    private String mSample = "";
    private PointAnchor mStartAnchor = null;
    private PointAnchor mEndAnchor = null;

    protected Annotation() {
        long now = System.currentTimeMillis();
        mAddedDate = now;
        mModifiedDate = now;
        mAnnotationUuid = UUID.randomUUID().toString();
    }

    public static Annotation newBookmark(String uuid) {
        return init(new Bookmark(), uuid);
    }

    public static Annotation newComment(String uuid) {
        return init(new Comment(), uuid);
    }

    public static Annotation newIdea(String uuid) {
        return init(new Idea(), uuid);
    }

    public static Annotation newAnnotation(AnnotationType type, String uuid) {
        switch (type) {
            case BOOKMARK:
                return newBookmark(uuid);
            case IDEA:
                return newIdea(uuid);
            default:
                return newComment(uuid);
        }
    }

    private static Annotation init(Annotation annotation, String uuid) {
        if (!TextUtils.isEmpty(uuid)) {
            annotation.setAnnotationUuid(uuid);
        }
        return annotation;
    }

    public abstract AnnotationType getType();

    public abstract Annotation copy();

    /**
     * The type-specific part of the stored row.
     */
    public String getBodyJsonString() {
        return "";
    }

    public void setBodyJsonString(String body) {
    }

    public String getRangeJsonString() {
        JSONObject range = new JSONObject();
        try {
            if (mStartAnchor != null) {
                range.put("start_anchor", mStartAnchor.toJson());
            }
            if (mEndAnchor != null) {
                range.put("end_anchor", mEndAnchor.toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return range.toString();
    }

    /**
     * Reads the anchors back from getRangeJsonString's text, in the book's format.
     */
    public void setRangeJsonString(BookFormat format, String range) {
        if (TextUtils.isEmpty(range)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(range);
            JSONObject start = json.optJSONObject("start_anchor");
            JSONObject end = json.optJSONObject("end_anchor");
            if (start != null) {
                mStartAnchor = ReadingPosition.parseAnchor(format, start);
            }
            if (end != null) {
                mEndAnchor = ReadingPosition.parseAnchor(format, end);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getBookId() {
        return mBookId;
    }

    public void setBookId(long bookId) {
        mBookId = bookId;
    }

    public String getAnnotationUuid() {
        return mAnnotationUuid;
    }

    public void setAnnotationUuid(String uuid) {
        mAnnotationUuid = uuid == null ? "" : uuid;
    }

    public long getAddedDate() {
        return mAddedDate;
    }

    public void setAddedDate(long addedDate) {
        mAddedDate = addedDate;
    }

    public long getModifiedDate() {
        return mModifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        mModifiedDate = modifiedDate;
    }

    public String getOriginalSample() {
        return mSample;
    }

    /**
     * The quoted text, in traditional characters when chsToCht is set.
     */
    public String getSample(boolean chsToCht) {
        return chsToCht ? DkUtils.chs2chtText(mSample) : mSample;
    }

    public void setSample(String sample) {
        mSample = sample == null ? "" : sample;
    }

    public PointAnchor getStartAnchor() {
        return mStartAnchor;
    }

    public void setStartAnchor(PointAnchor anchor) {
        mStartAnchor = anchor;
    }

    public PointAnchor getEndAnchor() {
        return mEndAnchor;
    }

    public void setEndAnchor(PointAnchor anchor) {
        mEndAnchor = anchor;
    }

    protected void copyTo(Annotation that) {
        that.setId(getId());
        that.setBookId(getBookId());
        that.setAnnotationUuid(getAnnotationUuid());
        that.setAddedDate(getAddedDate());
        that.setModifiedDate(getModifiedDate());
        that.setSample(getOriginalSample());
        that.setStartAnchor(getStartAnchor());
        that.setEndAnchor(getEndAnchor());
    }
}
