/*
 * Represents an idea as a cloud thought that also carries a server id. It is built either from
 * field values or from a DkCloudIdeaInfo, whose start and end anchors are converted to
 * DkCloudRefPos. toJson serialises through fillJsonObject, which adds creation and modification
 * times in seconds to the superclass fields.
 */
package com.evlerio.reader.domain.cloud;

import com.evlerio.core.sys.Optional;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.domain.store.DkCloudIdeaInfo;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DkCloudIdea extends DkCloudThought {
    
    private final String mServerId;

    public DkCloudIdea(String bookId, String fileId, String serverId, String ideaId,
            long bookSize, Date creationDate, Date modifiedDate, DkCloudRefPos startPos,
            DkCloudRefPos endPos, String quoteText, String noteText, boolean isOpen) {
        super(bookId, fileId, ideaId, bookSize, creationDate, modifiedDate, startPos, endPos,
                quoteText, noteText, new Optional<Boolean>(isOpen));

        mServerId = serverId;
    }
    
    /**
     * ideaIdMap fills the superclass's second argument, mIdeaDataId becomes the idea id, and
     * mIdeaId becomes the server id.
     */
    public DkCloudIdea(String sBookId, String ideaIdMap, long bookSize, DkCloudIdeaInfo idea) {
        super(sBookId, ideaIdMap, idea.mIdeaDataId, bookSize, new Date(idea.mCreateTime), new Date(idea.mModifyTime), 
                anchorGetRefPos(idea.mStartAnchor), anchorGetRefPos(idea.mEndAnchor), 
                idea.mSample, idea.mNoteText, new Optional<Boolean>(idea.mIsPublic));
        
        mServerId = idea.mIdeaId;
    }
    
    public String getServerId() {
        return mServerId;
    }

    /**
     * Copies the anchor's chapter index, paragraph index, atom index, chapter id and byte offset.
     */
    private static DkCloudRefPos anchorGetRefPos(EpubCharAnchor anchor) {
        return new DkCloudRefPos(anchor.getChapterIndex(), anchor.getParaIndex(),
                anchor.getAtomIndex(), anchor.getChapterId(), anchor.getByteOffset());
    }

    @Override
    protected void fillJsonObject(JSONObject jsonObject) throws JSONException {
        super.fillJsonObject(jsonObject);
        // Date.getTime is in milliseconds, so integer division gives whole seconds, for example
        // 1500 ms becomes 1.
        jsonObject.put("CreateTime", this.getCreationDate().getTime() / 1000);
        jsonObject.put("LastModifyTime", this.getModifiedDate().getTime() / 1000);
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        // Any failure is swallowed, so the result holds whatever fields were put before it, or {}
        // if none were.
        try {
            fillJsonObject(jsonObject);
        } catch (Throwable e) {}

        return jsonObject.toString();
    }

    @Override
    public String getType() {
        return "IDEA";
    }
}
