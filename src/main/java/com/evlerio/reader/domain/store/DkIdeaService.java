/*
 * Wraps the idea and comment endpoints as blocking calls. Each public method builds a flat
 * name/value parameter array and sends it under the base URI from DkServerUriConfig. It then
 * parses the JSON reply and, in most methods, copies its "result" code into a WebQueryResult,
 * filling mValue only when that code is SC_OK. The book list queries turn each entry into an item
 * through jsonToIdeaItem, which may fetch replies for that idea, and then make one like-status
 * request for the whole page. Network and JSON failures propagate as exceptions, except in the
 * reply preview and like-status lookups, which fall back to empty lists.
 */
package com.evlerio.reader.domain.store;

import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.Pair;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.cloud.DkCloudChapterIdeaCountItem;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.domain.document.epub.EpubDocument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DkIdeaService extends DkWebService {
    /**
     * Values of the reply's result field. Success is SC_OK, and getUserAllBookIdeas compares
     * against the same value written as 0.
     */
    public static final int SC_OK = 0;
    public static final int SC_EXPIRED = 1001;
    public static final int SC_NO_LOGIN = 1002;
    public static final int SC_RELOGIN = 1003;

    public DkIdeaService(WebSession webSession, Account account) {
        super(webSession, account);
    }

    public DkIdeaService(WebSession webSession, LoginAccountInfo loginAcountInfo) {
        super(webSession, loginAcountInfo);
    }

    /**
     * Counts comments and ideas for a book from startChapterId on. COMMENT becomes a key-to-count
     * array, and each IDEA entry becomes an anchor whose occurrences are tallied. For example,
     * IDEA [[3,5,0],[3,5,0],[3,7,2]] yields two anchors with counts 2 and 1, provided
     * getPointAnchor's results compare equal as map keys.
     */
    public WebQueryResult<DkCloudChapterIdeaCountItem> getBookCommentCounts(String entryId, long startChapterId) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("uuid");
        params.add(entryId);
        params.add("start_chapter_index");
        params.add(String.valueOf(startChapterId));
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/discover/user/idea/book_count", params.toArray(new String[0]))));
        WebQueryResult<DkCloudChapterIdeaCountItem> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        if (result.mStatusCode != SC_OK) {
            return result;
        }

        LongSparseArray<Integer> chapterSummaries = new LongSparseArray<>();
        // A successful reply must carry data with both COMMENT and IDEA. The opt getters return
        // null when a member is absent, so the next call on that object would throw.
        JSONObject data = json.optJSONObject("data");
        JSONObject commentDataObject = data.optJSONObject("COMMENT");
        Iterator<String> keys = commentDataObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            int value = commentDataObject.optInt(key);
            // COMMENT keys are the chapter's paragraph indexes (as the count item reads them) sent as
            // strings. A key that is not numeric throws NumberFormatException out of this method.
            chapterSummaries.put(Long.valueOf(key), value);
        }
        // LinkedHashMap keeps anchors in the order they first appear in IDEA.
        LinkedHashMap<EpubCharAnchor, Integer> ideaSummaries = new LinkedHashMap<>();
        JSONArray ideaDataArray = data.optJSONArray("IDEA");
        for (int i = 0; i < ideaDataArray.length(); ++i) {
            JSONArray ideaData = ideaDataArray.getJSONArray(i);
            // Each IDEA entry is an array whose first three numbers are passed straight to
            // getPointAnchor.
            EpubCharAnchor anchor = EpubDocument.getPointAnchor(ideaData.getLong(0), ideaData.getLong(1), ideaData.getLong(2));
            if (ideaSummaries.containsKey(anchor)) {
                int count = ideaSummaries.get(anchor);
                ideaSummaries.put(anchor, count + 1);
            } else {
                ideaSummaries.put(anchor, 1);
            }
        }

        result.mValue = new DkCloudChapterIdeaCountItem(chapterSummaries, ideaSummaries);
        return result;
    }

    /**
     * Lists ideas between two positions, filtered by type and order, with paging by start and
     * count. After the parse loop, one batched like-status query sets mLiked on every returned
     * item.
     */
    public WebQueryResult<LinkedList<DkCloudIdeaItemInfo>> getBookIdeas(String entryId, long startChapterId, long startPara, long startAtom, long endChapterId, long endPara, long endAtom, int type, int order, int count, int start) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("uuid");
        params.add(entryId);
        params.add("start_chapter_index");
        params.add(String.valueOf(startChapterId));
        params.add("start_para_index");
        params.add(String.valueOf(startPara));
        params.add("start_atom_index");
        params.add(String.valueOf(startAtom));
        params.add("end_chapter_index");
        params.add(String.valueOf(endChapterId));
        params.add("end_para_index");
        params.add(String.valueOf(endPara));
        params.add("end_atom_index");
        params.add(String.valueOf(endAtom));
        params.add("type");
        params.add(String.valueOf(type));
        params.add("order");
        params.add(String.valueOf(order));
        params.add("start");
        params.add(String.valueOf(start));
        params.add("count");
        params.add(String.valueOf(count));
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/discover/user/idea/book_list", params.toArray(new String[0]))));
        WebQueryResult<LinkedList<DkCloudIdeaItemInfo>> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        if (result.mStatusCode != SC_OK) {
            return result;
        }
        result.mValue = new LinkedList<>();
        JSONArray dataArray = json.optJSONArray("data");
        // Collects every idea id, comma-separated, so that liked status is fetched with a single
        // request rather than one per idea.
        StringBuilder ideaIds = new StringBuilder();
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject jsonObject = dataArray.optJSONObject(i);
            DkCloudIdeaItemInfo info = jsonToIdeaItem(jsonObject);
            ideaIds.append(info.mIdeaId).append(",");
            result.mValue.add(info);
        }

        //check liked
        if (ideaIds.length() > 0) {
            // Reached only when the page held at least one idea. It drops the trailing separator,
            // so "11,12," becomes "11,12".
            ideaIds.deleteCharAt(ideaIds.length() - 1);
            // getIdeaLiked swallows its own failures and returns an empty list, in which case
            // every idea on the page stays marked as not liked.
            LinkedList<String> likedIds = getIdeaLiked(ideaIds.toString());
            for (DkCloudIdeaItemInfo info : result.mValue) {
                // Matching is by string equality between the ids the like-status call returns and
                // mIdeaId.
                info.mLiked = likedIds.contains(info.mIdeaId);
            }
        }

        return result;
    }

    /**
     * Same endpoint and parsing as the range overload, but sends only the starting chapter, order
     * and paging. No end position or type is passed.
     */
    public WebQueryResult<LinkedList<DkCloudIdeaItemInfo>> getBookIdeas(String entryId, long chapterId, int order, int count, int start) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("uuid");
        params.add(entryId);
        params.add("start_chapter_index");
        params.add(String.valueOf(chapterId));
        params.add("order");
        params.add(String.valueOf(order));
        params.add("start");
        params.add(String.valueOf(start));
        params.add("count");
        params.add(String.valueOf(count));
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/discover/user/idea/book_list", params.toArray(new String[0]))));
        WebQueryResult<LinkedList<DkCloudIdeaItemInfo>> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        if (result.mStatusCode != SC_OK) {
            return result;
        }
        result.mValue = new LinkedList();
        JSONArray dataArray = json.optJSONArray("data");
        StringBuilder ideaIds = new StringBuilder();
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject jsonObject = dataArray.optJSONObject(i);
            DkCloudIdeaItemInfo info = jsonToIdeaItem(jsonObject);
            ideaIds.append(info.mIdeaId).append(",");
            result.mValue.add(info);
        }

        //check liked
        if (ideaIds.length() > 0) {
            // Same trailing-comma removal as the range overload, followed by one like-status
            // lookup for the page.
            ideaIds.deleteCharAt(ideaIds.length() - 1);
            LinkedList<String> likedIds = getIdeaLiked(ideaIds.toString());
            for (DkCloudIdeaItemInfo info : result.mValue) {
                info.mLiked = likedIds.contains(info.mIdeaId);
            }
        }

        return result;
    }

    /**
     * Collects all of a user's ideas in a book by requesting pages of 100 from offset 0 until a
     * page comes back short. For example, 250 ideas take requests at offsets 0, 100 and 200,
     * returning 100, 100 and 50. With exactly 200 ideas, a third request returns 0 and ends the
     * loop.
     */
    public WebQueryResult<LinkedList<DkCloudIdeaInfo>> getUserAllBookIdeas(String entryId, int type) throws Exception {
        LinkedList<DkCloudIdeaInfo> result = new LinkedList<>();
        final int COUNT_ONE_REQUEST = 100;
        int start = 0;
        WebQueryResult<LinkedList<DkCloudIdeaInfo>> netResult = getUserBookIdeas(entryId, type, start, COUNT_ONE_REQUEST);
        while (netResult.mStatusCode == 0) {
            result.addAll(netResult.mValue);
            // A short page, including an empty one, means the server has nothing further.
            if (netResult.mValue.size() != COUNT_ONE_REQUEST) {
                break;
            }
            start += COUNT_ONE_REQUEST;
            netResult = getUserBookIdeas(entryId, type, start, COUNT_ONE_REQUEST);
        }
        // If any page fails, ideas gathered from earlier pages are dropped. The caller gets the
        // failing status with an empty list, never a partial one.
        if (netResult.mStatusCode != 0) {
            netResult.mValue = new LinkedList<>();
        } else {
            netResult.mValue = result;
        }
        return netResult;
    }

    /**
     * Fetches one page of the current user's ideas in a book, with order fixed at 1. Paging here
     * is named "offset", while book_list uses "start".
     */
    public WebQueryResult<LinkedList<DkCloudIdeaInfo>> getUserBookIdeas(String entryId, int type, int start, int count) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("uuid");
        params.add(entryId);
        params.add("type");
        params.add(String.valueOf(type));
        params.add("order");
        params.add(String.valueOf(1));
        params.add("offset");
        params.add(String.valueOf(start));
        params.add("count");
        params.add(String.valueOf(count));
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/discover/user/idea/list", params.toArray(new String[0]))));
        WebQueryResult<LinkedList<DkCloudIdeaInfo>> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        if (result.mStatusCode != SC_OK) {
            return result;
        }
        result.mValue = new LinkedList<>();
        JSONArray dataArray = json.optJSONArray("data");
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject jsonObject = dataArray.optJSONObject(i);
            DkCloudIdeaInfo info = new DkCloudIdeaInfo();
            info.mIdeaId = jsonObject.optString("note_id");
            info.mIdeaDataId = jsonObject.optString("DataID");
            // Times in the reply are scaled by 1000, so 1700000000 becomes 1700000000000.
            info.mModifyTime = jsonObject.optLong("LastModifyTime") * 1000;
            info.mCreateTime = jsonObject.optLong("CreateTime") * 1000;
            JSONArray beginRefPos = jsonObject.optJSONArray("BeginRefPos");
            JSONArray endRefPos = jsonObject.optJSONArray("EndRefPos");
            // Position arrays are read at indexes 2, 3 and 4. Their first two elements are
            // ignored, unlike the IDEA triples in getBookCommentCounts, which start at index 0.
            info.mStartAnchor = EpubDocument.getPointAnchor(beginRefPos.getLong(2), beginRefPos.getLong(3), beginRefPos.getLong(4));
            info.mEndAnchor = EpubDocument.getPointAnchor(endRefPos.getLong(2), endRefPos.getLong(3), endRefPos.getLong(4));
            info.mSample = jsonObject.optString("RefContent");
            info.mNoteText = jsonObject.optString("Content");
            // Only an Open value of 1 makes the idea public. A missing field reads as 0 and counts
            // as private.
            info.mIsPublic = jsonObject.optInt("Open") == 1;
            result.mValue.add(info);
        }

        return result;
    }




    /**
     * Creates an idea and returns its note_id as an int. getInt throws if a successful reply lacks
     * a numeric note_id, even though the list methods treat note ids as strings.
     */
    public WebQueryResult<Integer> createIdea(String entryId, String noteText) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("uuid");
        params.add(entryId);
        params.add("content");
        params.add(noteText);
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/discover/user/idea/create", params.toArray(new String[0]))));

        WebQueryResult<Integer> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        if (result.mStatusCode != SC_OK) {
            return result;
        }
        result.mValue = json.getInt("note_id");
        return result;
    }

    /**
     * Adds a top-level comment to an idea. replyIdeaComment posts to the same path and differs
     * only by the extra "reply" parameter.
     */
    public WebQueryResult<Void> createIdeaComment(String ideaId, String content) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("note_id");
        params.add(ideaId);
        params.add("content");
        params.add(content);
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/discover/user/comment/idea/create", params.toArray(new String[0]))));

        WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        return result;
    }

    /**
     * The "reply" parameter carries objId, which makes the new comment an answer to that object
     * rather than a top-level comment.
     */
    public WebQueryResult<Void> replyIdeaComment(String ideaId, String content, String objId) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("note_id");
        params.add(ideaId);
        params.add("content");
        params.add(content);
        params.add("reply");
        params.add(objId);
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/discover/user/comment/idea/create", params.toArray(new String[0]))));

        WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        return result;
    }

    /**
     * Removes a comment. The type string is passed through unchanged as comment_type, and only the
     * status comes back.
     */
    public WebQueryResult<Void> deleteIdeaComment(String objectId, String type) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("comment_id");
        params.add(objectId);
        params.add("comment_type");
        params.add(type);
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/discover/user/comment/remove", params.toArray(new String[0]))));

        WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        return result;
    }
    /**
     * Reports a comment using the same comment_id and comment_type pair as deleteIdeaComment, but
     * on the report path.
     */
    public WebQueryResult<Void> reportIdeaComment(String objectId, String type) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("comment_id");
        params.add(objectId);
        params.add("comment_type");
        params.add(type);
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/discover/user/comment/report", params.toArray(new String[0]))));

        WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        return result;
    }

    /**
     * The same parameters go to the like or the unlike path depending on the flag. Type "4"
     * matches the type that getIdeaLiked queries.
     */
    public WebQueryResult<Void> updateLikeStatus(String objectId, boolean like) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("object_id");
        params.add(objectId);
        params.add("type");
        params.add("4");
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + (like ? "/discover/user/like" : "/discover/user/unlike"), params.toArray(new String[0]))));

        WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        return result;
    }

    /**
     * Replaces an idea's text. Only the status comes back, with no updated item.
     */
    public WebQueryResult<Void> updateIdea(String ideaId, String noteText) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("note_id");
        params.add(ideaId);
        params.add("content");
        params.add(noteText);
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/discover/user/idea/update", params.toArray(new String[0]))));

        WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        return result;
    }

    /**
     * Removes an idea by its id and returns only the status.
     */
    public WebQueryResult<Void> deleteIdea(String ideaId) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("note_id");
        params.add(ideaId);
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/discover/user/idea/remove", params.toArray(new String[0]))));

        WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        return result;
    }

    /**
     * Reports an idea by id, returning only the status.
     */
    public WebQueryResult<Void> reportIdea(String ideaId) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("note_id");
        params.add(ideaId);
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/discover/user/idea/report", params.toArray(new String[0]))));

        WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        return result;
    }

    /**
     * No result code is read here, so the status is whatever WebQueryResult starts with. COMMENT
     * and HOT must be top-level arrays of at least two ints, or getJSONArray/getInt throw.
     */
    public WebQueryResult<DkCloudHotRange> getHotRange() throws Exception {
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/discover/user/idea/hot_range")));
        WebQueryResult<DkCloudHotRange> result = new WebQueryResult<>();
        JSONArray commentRange = json.getJSONArray("COMMENT");
        JSONArray hotRange = json.getJSONArray("HOT");
        result.mValue = new DkCloudHotRange(commentRange.getInt(0), commentRange.getInt(1), hotRange.getInt(0), hotRange.getInt(1));
        return result;
    }

    /**
     * Fetches a page of replies by GET, with the idea id in the path. The pair holds the server's
     * total and this page's replies, so the total can exceed the list size. optInt treats a
     * missing result as 0, which means success.
     */
    public WebQueryResult<Pair<Integer,LinkedList<DkCommentReply>>> getIdeaReplies(String ideaId, int start, int count) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("start");
        params.add(String.valueOf(start));
        params.add("count");
        params.add(String.valueOf(count));
        JSONObject json = getJsonContent(execute(createGetRequest(true, getBaseUri() + "/store/v0/comment/idea/" + ideaId, params.toArray(new String[0]))));
        WebQueryResult<Pair<Integer,LinkedList<DkCommentReply>>> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result");
        result.mStatusMessage = json.optString("msg");
        if (result.mStatusCode != 0) {
            // On failure the caller still gets a non-null pair, (0, empty list), along with the
            // server's msg.
            result.mValue = new Pair<>(0,new LinkedList<DkCommentReply>());
            return result;
        }
        result.mValue = new Pair<>(json.optInt("total"),new LinkedList<DkCommentReply>());
        JSONArray itemsArray = json.optJSONArray("items");
        for (int i = 0; i < itemsArray.length(); ++i) {
            JSONObject item = itemsArray.getJSONObject(i);
            DkCommentReply cloudReply = new DkCommentReply();
            cloudReply.mReplyId = item.optString("id");
            cloudReply.mUser.mUserId = item.optString("author");
            // The author id is used only when author_nick is absent or null. An empty nickname
            // stays empty, unlike jsonToIdeaItem, which also falls back on empty.
            cloudReply.mUser.mNickName = item.optString("author_nick",item.optString("author"));
            cloudReply.mContent = item.optString("content");
            cloudReply.setPublishTimeInSeconds(item.optLong("create_time"));
            result.mValue.second.add(cloudReply);
        }
        return result;
    }

    /**
     * Looked up on every request, so a change to the server configuration applies to the next
     * call.
     */
    private String getBaseUri() {
        return DkServerUriConfig.get().getBaseUri();
    }

    /**
     * Maps one book_list entry to an item. For an idea with a non-zero comment count, it
     * synchronously fetches the first two replies as a preview, costing one extra request per
     * commented idea. Any failure there leaves an empty preview rather than failing the page.
     */
    private DkCloudIdeaItemInfo jsonToIdeaItem(JSONObject jsonObject) throws Exception {
        DkCloudIdeaItemInfo info = new DkCloudIdeaItemInfo();
        info.mIdeaId = jsonObject.optString("note_id");
        info.mIdeaDataId = jsonObject.optString("DataID");
        info.mModifyTime = jsonObject.optLong("LastModifyTime") * 1000;
        JSONArray beginRefPos = jsonObject.optJSONArray("BeginRefPos");
        JSONArray endRefPos = jsonObject.optJSONArray("EndRefPos");
        info.mStartAnchor = EpubDocument.getPointAnchor(beginRefPos.getLong(2), beginRefPos.getLong(3), beginRefPos.getLong(4));
        info.mEndAnchor = EpubDocument.getPointAnchor(endRefPos.getLong(2), endRefPos.getLong(3), endRefPos.getLong(4));
        info.mRefContent = jsonObject.optString("RefContent");
        info.mIdeaContent = jsonObject.optString("Content");
        String nick = jsonObject.optString("creator_nick");
        // Falls back to the creator id when creator_nick is missing or empty.
        info.mUser.mNickName = TextUtils.isEmpty(nick) ? jsonObject.optString("creator") : nick;
        info.mUser.mIconUrl = jsonObject.optString("creator_icon");
        info.mUser.mIsVip = jsonObject.optInt("is_vip") == 1;
        info.mLikeCount = jsonObject.optInt("like_count");
        info.mCommentCount = jsonObject.optInt("comment_count");
        // Ideas with no comments skip the request and keep whatever mIdeaComments the item was
        // constructed with.
        if (info.mCommentCount != 0) {
            try {
                WebQueryResult<Pair<Integer,LinkedList<DkCommentReply>>> replyResult = getIdeaReplies(info.mIdeaId,0,2);
                info.mIdeaComments = replyResult.mValue.second;
            } catch (Throwable throwable) {
                info.mIdeaComments = new LinkedList<>();
            }
        }
        return info;
    }

    /**
     * Returns the ids in ideaIds that the user has liked. Success is read from "code" rather than
     * "result", and any exception yields an empty list.
     */
    private LinkedList<String> getIdeaLiked(String ideaIds) {
        List<String> params = new ArrayList<>();
        params.add("object_id");
        params.add(ideaIds);
        params.add("type");
        params.add("4");
        LinkedList<String> result = new LinkedList<>();
        try{
            JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/discover/user/like/status", params.toArray(new String[0]))));
            if (json.optInt("code") == 0) {
                JSONArray jsonArray = json.optJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    result.add(jsonArray.getString(i));
                }
            }
        }catch (Throwable e){
            result = new LinkedList<>();
        }
        return result;
    }
}
