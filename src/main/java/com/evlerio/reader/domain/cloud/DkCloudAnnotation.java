package com.evlerio.reader.domain.cloud;

import android.text.TextUtils;

import com.evlerio.reader.common.xml.XmlHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;

/**
 * A book annotation as the cloud sync sends and receives it: the book revision and kernel version
 * it was made under, its cloud id (the local uuid), the reading-info version, dates, start and end
 * positions and the quoted text. In XML it is one &lt;Annotation&gt; element (ID, Type,
 * CreateTime and LastModifyTime in seconds, BeginRefPos and EndRefPos as
 * "chapterId,byteOffset,chapterIndex,paraIndex,atomIndex", RefContent).
 */
public abstract class DkCloudAnnotation {
    private final String mBookRevision;
    private final String mKernelVersion;
    private final String mCloudId;
    private final long mVersion;
    private final Date mCreationDate;
    private final Date mModifiedDate;
    private final DkCloudRefPos mStartPos;
    private final DkCloudRefPos mEndPos;
    private final String mSample;

    protected DkCloudAnnotation(String bookRevision, String kernelVersion, String cloudId, long version,
                                Date creationDate, Date modifiedDate, DkCloudRefPos startPos, DkCloudRefPos endPos,
                                String sample) {
        mBookRevision = bookRevision == null ? "" : bookRevision;
        mKernelVersion = kernelVersion == null ? "" : kernelVersion;
        mCloudId = cloudId == null ? "" : cloudId;
        mVersion = version;
        mCreationDate = creationDate == null ? new Date() : creationDate;
        mModifiedDate = modifiedDate == null ? mCreationDate : modifiedDate;
        mStartPos = startPos;
        mEndPos = endPos == null ? startPos : endPos;
        mSample = sample == null ? "" : sample;
    }

    protected DkCloudAnnotation(String bookRevision, String kernelVersion, Node xmlNode, long version)
            throws DOMException, ParseException {
        mBookRevision = bookRevision == null ? "" : bookRevision;
        mKernelVersion = kernelVersion == null ? "" : kernelVersion;
        mVersion = version;
        mCloudId = XmlHelper.optTagString(xmlNode, "ID", "");
        mCreationDate = new Date(optLong(xmlNode, "CreateTime") * 1000L);
        long modified = optLong(xmlNode, "LastModifyTime");
        mModifiedDate = modified > 0 ? new Date(modified * 1000L) : mCreationDate;
        mStartPos = parseRefPos(XmlHelper.optTagString(xmlNode, "BeginRefPos", ""));
        DkCloudRefPos end = parseRefPos(XmlHelper.optTagString(xmlNode, "EndRefPos", ""));
        mEndPos = end == null ? mStartPos : end;
        mSample = XmlHelper.optTagString(xmlNode, "RefContent", "");
    }

    protected static long optLong(Node node, String tag) {
        String value = XmlHelper.optTagString(node, tag, "");
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads "chapterId,byteOffset,chapterIndex,paraIndex,atomIndex" (a JSON array of the same
     * order is read as well); null when empty or malformed.
     */
    public static DkCloudRefPos parseRefPos(String text) throws ParseException {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String[] parts;
        String trimmed = text.trim();
        if (trimmed.startsWith("[")) {
            try {
                JSONArray array = new JSONArray(trimmed);
                parts = new String[array.length()];
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = array.optString(i);
                }
            } catch (JSONException e) {
                throw new ParseException(text, 0);
            }
        } else {
            parts = trimmed.split(",");
        }
        if (parts.length < 5) {
            throw new ParseException(text, 0);
        }
        try {
            return new DkCloudRefPos(Long.parseLong(parts[2].trim()), Long.parseLong(parts[3].trim()),
                    Long.parseLong(parts[4].trim()), parts[0].trim(), Long.parseLong(parts[1].trim()));
        } catch (NumberFormatException e) {
            throw new ParseException(text, 0);
        }
    }

    public static String formatRefPos(DkCloudRefPos pos) {
        if (pos == null) {
            return "";
        }
        return pos.getChapterId() + "," + pos.getByteOffset() + "," + pos.getChapterIndex() + ","
                + pos.getParaIndex() + "," + pos.getAtomIndex();
    }

    /**
     * The annotation's kind as the cloud names it (BOOKMARK, COMMENT, IDEA); a plain annotation
     * marks a place, so it is a bookmark unless a subclass says otherwise.
     */
    public String getType() {
        return "BOOKMARK";
    }

    public String getBookRevision() {
        return mBookRevision;
    }

    public String getKernelVersion() {
        return mKernelVersion;
    }

    public String getCloudId() {
        return mCloudId;
    }

    public long getVersion() {
        return mVersion;
    }

    public Date getCreationDate() {
        return mCreationDate;
    }

    public Date getModifiedDate() {
        return mModifiedDate;
    }

    public DkCloudRefPos getStartPos() {
        return mStartPos;
    }

    public DkCloudRefPos getEndPos() {
        return mEndPos;
    }

    public String getSample() {
        return mSample;
    }

    /**
     * Writes this annotation's fields into an &lt;Annotation&gt; element; subclasses add theirs.
     */
    protected void fillXmlNode(Node xmlNode) {
        XmlHelper.insertTag(xmlNode, "ID", mCloudId);
        XmlHelper.insertTag(xmlNode, "CreateTime", Long.toString(mCreationDate.getTime() / 1000L));
        XmlHelper.insertTag(xmlNode, "LastModifyTime", Long.toString(mModifiedDate.getTime() / 1000L));
        XmlHelper.insertTag(xmlNode, "BeginRefPos", formatRefPos(mStartPos));
        XmlHelper.insertTag(xmlNode, "EndRefPos", formatRefPos(mEndPos));
        XmlHelper.insertTag(xmlNode, "RefContent", mSample);
    }

    /**
     * Adds this annotation as a child &lt;Annotation&gt; element of parent.
     */
    public void appendToXml(Node parent) {
        Node node = XmlHelper.insertTag(parent, "Annotation");
        fillXmlNode(node);
    }

    protected void fillJsonObject(JSONObject jsonObject) throws JSONException {
        jsonObject.put("DataID", mCloudId);
        jsonObject.put("Type", getType());
        jsonObject.put("BeginRefPos", mStartPos == null ? new JSONArray() : mStartPos.toJson());
        jsonObject.put("EndRefPos", mEndPos == null ? new JSONArray() : mEndPos.toJson());
        jsonObject.put("RefContent", mSample);
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            fillJsonObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Orders annotations by their start in the book, then by creation.
     */
    public static Comparator<DkCloudAnnotation> createComparator() {
        return new Comparator<DkCloudAnnotation>() {
            @Override
            public int compare(DkCloudAnnotation a, DkCloudAnnotation b) {
                DkCloudRefPos pa = a.getStartPos();
                DkCloudRefPos pb = b.getStartPos();
                if (pa != null && pb != null) {
                    if (pa.isBefore(pb)) {
                        return -1;
                    }
                    if (pa.isAfter(pb)) {
                        return 1;
                    }
                }
                return a.getCreationDate().compareTo(b.getCreationDate());
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DkCloudAnnotation)) {
            return false;
        }
        DkCloudAnnotation that = (DkCloudAnnotation) o;
        return mCloudId.equals(that.mCloudId) && getType().equals(that.getType())
                && mModifiedDate.getTime() / 1000L == that.mModifiedDate.getTime() / 1000L;
    }

    @Override
    public int hashCode() {
        return mCloudId.hashCode();
    }
}
