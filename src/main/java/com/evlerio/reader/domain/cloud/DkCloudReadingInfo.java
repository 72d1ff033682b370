package com.evlerio.reader.domain.cloud;

import android.text.TextUtils;

import com.evlerio.reader.common.xml.XmlHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A book's reading state as the cloud keeps it: which book (cloud id, name, whether it is a store
 * book), the cloud version, the device, the book revision and kernel version, the reading progress
 * and the annotations.
 * <p>
 * The server's answer is XML. The reading info is read from the first &lt;BookInfo&gt; element
 * found under the given node (or the node itself): BookRevision, KernelVersion, DeviceID,
 * &lt;ReadingProgress&gt; (RefPos "chapterId,byteOffset,chapterIndex,paraIndex,atomIndex" and
 * UpdateTime in seconds) and &lt;Annotations&gt; with one &lt;Annotation&gt; per item (Type
 * BOOKMARK or COMMENT).
 */
public class DkCloudReadingInfo {
    private final String mCloudId;
    private final String mBookName;
    private final boolean mIsEvlerioBook;
    private long mCloudVersion;
    private final String mDeviceId;
    private final String mBookRevision;
    private final String mKernelVersion;
    private DkCloudReadingProgress mReadingProgress;
    private DkCloudAnnotation[] mAnnotations;

    public DkCloudReadingInfo(String cloudId, String bookName, boolean isEvlerioBook, long cloudVersion, String deviceId,
                              String bookRevision, String kernelVersion, DkCloudReadingProgress progress,
                              DkCloudAnnotation[] annotations) {
        mCloudId = cloudId == null ? "" : cloudId;
        mBookName = bookName == null ? "" : bookName;
        mIsEvlerioBook = isEvlerioBook;
        mCloudVersion = cloudVersion;
        mDeviceId = deviceId == null ? "" : deviceId;
        mBookRevision = bookRevision;
        mKernelVersion = kernelVersion;
        mReadingProgress = progress;
        mAnnotations = annotations;
    }

    /**
     * Parses the server's XML answer (see the class comment).
     */
    public DkCloudReadingInfo(boolean isEvlerioBook, String bookName, Node node, long cloudVersion) throws Exception {
        Node info = findElement(node, "BookInfo");
        if (info == null) {
            info = node instanceof Document ? ((Document) node).getDocumentElement() : node;
        }
        mIsEvlerioBook = isEvlerioBook;
        mBookName = bookName == null ? "" : bookName;
        mCloudVersion = cloudVersion;
        mCloudId = XmlHelper.optTagString(info, "BookID", "");
        mDeviceId = XmlHelper.optTagString(info, "DeviceID", "");
        mBookRevision = XmlHelper.optTagString(info, "BookRevision", "");
        mKernelVersion = XmlHelper.optTagString(info, "KernelVersion", "");
        Element progress = XmlHelper.getTag(info, "ReadingProgress");
        if (progress != null) {
            DkCloudRefPos pos = DkCloudAnnotation.parseRefPos(XmlHelper.optTagString(progress, "RefPos", ""));
            long updateTime = DkCloudAnnotation.optLong(progress, "UpdateTime") * 1000L;
            mReadingProgress = pos == null ? null : new DkCloudReadingProgress(pos, updateTime);
        }
        Element annotations = XmlHelper.getTag(info, "Annotations");
        if (annotations != null) {
            List<DkCloudAnnotation> list = new ArrayList<DkCloudAnnotation>();
            NodeList children = annotations.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (!"Annotation".equals(child.getNodeName())) {
                    continue;
                }
                String type = XmlHelper.optTagString(child, "Type", "COMMENT");
                if ("BOOKMARK".equals(type)) {
                    list.add(new DkCloudBookmark(mBookRevision, mKernelVersion, child, cloudVersion));
                } else if ("COMMENT".equals(type)) {
                    list.add(new DkCloudComment(mBookRevision, mKernelVersion, child, cloudVersion));
                }
            }
            mAnnotations = list.toArray(new DkCloudAnnotation[0]);
        }
    }

    private static Node findElement(Node node, String name) {
        if (node == null) {
            return null;
        }
        if (name.equals(node.getNodeName())) {
            return node;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node found = findElement(children.item(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public String getCloudId() {
        return mCloudId;
    }

    public String getBookName() {
        return mBookName;
    }

    public boolean getIsEvlerioBook() {
        return mIsEvlerioBook;
    }

    public long getCloudVersion() {
        return mCloudVersion;
    }

    public void setCloudVersion(long version) {
        mCloudVersion = version;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getBookRevision() {
        return mBookRevision;
    }

    public String getKernelVersion() {
        return mKernelVersion;
    }

    public DkCloudReadingProgress getReadingProgress() {
        return mReadingProgress;
    }

    public void setReadingProgress(DkCloudReadingProgress progress) {
        mReadingProgress = progress;
    }

    public DkCloudAnnotation[] getAnnotations() {
        return mAnnotations;
    }

    public void setAnnotations(DkCloudAnnotation[] annotations) {
        mAnnotations = annotations;
    }

    /**
     * Joins this (local) info with the server's: the newer progress wins, annotations are joined
     * by cloud id with the later-modified copy winning, and the server's version is kept. When
     * nothing differs from the server the server's own arrays are returned, so callers can see
     * that by identity.
     */
    public DkCloudReadingInfo merge(DkCloudReadingInfo server) {
        DkCloudReadingProgress progress = mReadingProgress;
        DkCloudReadingProgress serverProgress = server.getReadingProgress();
        if (progress == null || (serverProgress != null && serverProgress.getUpdateTime() >= progress.getUpdateTime())) {
            progress = serverProgress;
        }
        DkCloudAnnotation[] annotations;
        if (mAnnotations == null) {
            annotations = server.getAnnotations();
        } else if (server.getAnnotations() == null) {
            annotations = mAnnotations;
        } else {
            LinkedHashMap<String, DkCloudAnnotation> map = new LinkedHashMap<String, DkCloudAnnotation>();
            for (DkCloudAnnotation annotation : server.getAnnotations()) {
                map.put(annotation.getCloudId(), annotation);
            }
            for (DkCloudAnnotation annotation : mAnnotations) {
                DkCloudAnnotation other = map.get(annotation.getCloudId());
                if (other == null || annotation.getModifiedDate().after(other.getModifiedDate())) {
                    map.put(annotation.getCloudId(), annotation);
                }
            }
            List<DkCloudAnnotation> list = new ArrayList<DkCloudAnnotation>(map.values());
            Collections.sort(list, DkCloudAnnotation.createComparator());
            annotations = list.toArray(new DkCloudAnnotation[0]);
            List<DkCloudAnnotation> serverList = new ArrayList<DkCloudAnnotation>(Arrays.asList(server.getAnnotations()));
            Collections.sort(serverList, DkCloudAnnotation.createComparator());
            if (serverList.equals(list)) {
                annotations = server.getAnnotations();
            }
        }
        return new DkCloudReadingInfo(mCloudId, mBookName, mIsEvlerioBook, server.getCloudVersion(), mDeviceId,
                TextUtils.isEmpty(server.getBookRevision()) ? mBookRevision : server.getBookRevision(),
                TextUtils.isEmpty(server.getKernelVersion()) ? mKernelVersion : server.getKernelVersion(),
                progress, annotations);
    }

    private void fillBookXml(Element root) {
        XmlHelper.insertTag(root, "BookID", mCloudId);
        XmlHelper.insertTag(root, "BookName", mBookName);
        XmlHelper.insertTag(root, "BookRevision", mBookRevision == null ? "" : mBookRevision);
        XmlHelper.insertTag(root, "KernelVersion", mKernelVersion == null ? "" : mKernelVersion);
        XmlHelper.insertTag(root, "DeviceID", mDeviceId);
        XmlHelper.insertTag(root, "Version", Long.toString(mCloudVersion));
    }

    /**
     * Writes the book fields and all annotations into the request's &lt;BookInfo&gt; root.
     */
    public void fillXmlNodeWithAnnotations(Element root) {
        fillBookXml(root);
        Element annotations = XmlHelper.insertTag(root, "Annotations");
        if (mAnnotations != null) {
            for (DkCloudAnnotation annotation : mAnnotations) {
                annotation.appendToXml(annotations);
            }
        }
    }

    public void fillJsonObjectWithReadingProgress(JSONObject json) throws JSONException {
        json.put("BookID", mCloudId);
        json.put("BookRevision", mBookRevision == null ? "" : mBookRevision);
        json.put("KernelVersion", mKernelVersion == null ? "" : mKernelVersion);
        json.put("DeviceID", mDeviceId);
        if (mReadingProgress != null) {
            json.put("ReadingProgress", mReadingProgress.toJson());
        }
    }

    /**
     * The edits (added or changed annotations) and the cloud ids deleted, for an incremental
     * upload.
     */
    public void fillJsonObjectWithAnnotations(JSONObject json, DkCloudAnnotation[] edited, String[] deleted) throws JSONException {
        json.put("BookID", mCloudId);
        json.put("BookName", mBookName);
        json.put("BookRevision", mBookRevision == null ? "" : mBookRevision);
        json.put("KernelVersion", mKernelVersion == null ? "" : mKernelVersion);
        json.put("DeviceID", mDeviceId);
        json.put("Version", mCloudVersion);
        JSONArray edits = new JSONArray();
        if (edited != null) {
            for (DkCloudAnnotation annotation : edited) {
                edits.put(annotation.toJsonObject());
            }
        }
        json.put("Edit", edits);
        JSONArray deletes = new JSONArray();
        if (deleted != null) {
            for (String id : deleted) {
                deletes.put(id);
            }
        }
        json.put("Delete", deletes);
    }
}
