// Stand-in for the app's web API server: what users post while it runs (comments, likes, favourites, progress, notes, orders, feedback).
package webapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The server's memory. Every method is synchronized on the instance; nothing is written to disk.
 */
public final class State {

    public static final class Comment {
        public final String id;
        public final String bookId;
        public final String parentId;
        public final String author;
        public String title;
        public String content;
        public int rate;
        public final long createTime;
        public final Set<String> likedBy = new LinkedHashSet<>();
        public final List<String> replies = new ArrayList<>();
        public final List<String> reports = new ArrayList<>();

        Comment(String id, String bookId, String parentId, String author, String title, String content, int rate, long createTime) {
            this.id = id;
            this.bookId = bookId;
            this.parentId = parentId;
            this.author = author;
            this.title = title;
            this.content = content;
            this.rate = rate;
            this.createTime = createTime;
        }
    }

    public static final class Order {
        public final String id;
        public final String user;
        public final String bookId;
        public final String chapters;
        public final int price;
        public final long createTime;
        public String status = "unpaid";

        Order(String id, String user, String bookId, String chapters, int price, long createTime) {
            this.id = id;
            this.user = user;
            this.bookId = bookId;
            this.chapters = chapters;
            this.price = price;
            this.createTime = createTime;
        }
    }

    private final AtomicLong mNextId = new AtomicLong(1000);
    private final Map<String, Comment> mComments = new LinkedHashMap<>();
    private final Map<String, Set<String>> mLikes = new HashMap<>();
    private final Map<String, LinkedHashSet<String>> mFavourites = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> mProgress = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> mNotes = new HashMap<>();
    private final Map<String, Order> mOrders = new LinkedHashMap<>();
    private final List<Map<String, Object>> mFeedback = new ArrayList<>();
    private final Set<String> mVipClaims = new HashSet<>();
    private final Map<String, LinkedHashSet<String>> mReadBooks = new HashMap<>();
    private final Map<String, String> mSmsCodes = new HashMap<>();

    public long now() {
        return System.currentTimeMillis() / 1000L;
    }

    public String newId(String prefix) {
        return prefix + mNextId.incrementAndGet();
    }

    // --- comments ---

    public synchronized Comment addComment(String bookId, String parentId, String author, String title, String content, int rate) {
        Comment comment = new Comment(newId("c"), bookId, parentId, author, title, content, rate, now());
        mComments.put(comment.id, comment);
        if (parentId != null) {
            Comment parent = mComments.get(parentId);
            if (parent != null) {
                parent.replies.add(comment.id);
            }
        }
        return comment;
    }

    public synchronized Comment comment(String id) {
        return mComments.get(id);
    }

    /**
     * A book's top-level reviews, newest first.
     */
    public synchronized List<Comment> bookComments(String bookId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : mComments.values()) {
            if (c.parentId == null && c.bookId.equals(bookId)) {
                list.add(c);
            }
        }
        Collections.reverse(list);
        return list;
    }

    public synchronized List<Comment> replies(String commentId) {
        List<Comment> list = new ArrayList<>();
        Comment parent = mComments.get(commentId);
        if (parent == null) {
            return list;
        }
        for (String id : parent.replies) {
            Comment c = mComments.get(id);
            if (c != null) {
                list.add(c);
            }
        }
        return list;
    }

    /**
     * The user's own top-level review of a book (the latest), or null.
     */
    public synchronized Comment ownComment(String bookId, String user) {
        Comment own = null;
        for (Comment c : mComments.values()) {
            if (c.parentId == null && c.bookId.equals(bookId) && c.author.equals(user)) {
                own = c;
            }
        }
        return own;
    }

    public synchronized boolean removeComment(String id, String user) {
        Comment c = mComments.get(id);
        if (c == null || !c.author.equals(user)) {
            return false;
        }
        mComments.remove(id);
        if (c.parentId != null) {
            Comment parent = mComments.get(c.parentId);
            if (parent != null) {
                parent.replies.remove(id);
            }
        }
        for (String replyId : new ArrayList<>(c.replies)) {
            mComments.remove(replyId);
        }
        return true;
    }

    public synchronized boolean report(String id, String user, String type) {
        Comment c = mComments.get(id);
        if (c == null) {
            return false;
        }
        c.reports.add(user + ":" + type);
        return true;
    }

    // --- likes (comments, ideas, feeds) ---

    public synchronized void setLike(String user, String objectId, boolean like) {
        Set<String> set = mLikes.computeIfAbsent(user, k -> new LinkedHashSet<>());
        if (like) {
            set.add(objectId);
        } else {
            set.remove(objectId);
        }
        Comment c = mComments.get(objectId);
        if (c != null) {
            if (like) {
                c.likedBy.add(user);
            } else {
                c.likedBy.remove(user);
            }
        }
    }

    public synchronized List<String> liked(String user, List<String> objectIds) {
        Set<String> set = mLikes.getOrDefault(user, Collections.<String>emptySet());
        List<String> result = new ArrayList<>();
        for (String id : objectIds) {
            if (set.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    public synchronized int likeCount(String objectId) {
        int n = 0;
        for (Set<String> set : mLikes.values()) {
            if (set.contains(objectId)) {
                n++;
            }
        }
        return n;
    }

    // --- favourites ---

    public synchronized void setFavourite(String user, String bookId, boolean add) {
        LinkedHashSet<String> set = mFavourites.computeIfAbsent(user, k -> new LinkedHashSet<>());
        if (add) {
            set.remove(bookId);
            set.add(bookId);
        } else {
            set.remove(bookId);
        }
    }

    public synchronized List<String> favourites(String user) {
        List<String> list = new ArrayList<>(mFavourites.getOrDefault(user, new LinkedHashSet<String>()));
        Collections.reverse(list);
        return list;
    }

    // --- reading progress, read books, notes ---

    public synchronized void setProgress(String user, String bookId, Map<String, Object> progress) {
        mProgress.computeIfAbsent(user, k -> new LinkedHashMap<>()).put(bookId, progress);
        LinkedHashSet<String> read = mReadBooks.computeIfAbsent(user, k -> new LinkedHashSet<>());
        read.remove(bookId);
        read.add(bookId);
    }

    public synchronized Map<String, Object> progress(String user, String bookId) {
        Map<String, Map<String, Object>> map = mProgress.get(user);
        return map == null ? null : map.get(bookId);
    }

    public synchronized List<String> readBooks(String user) {
        List<String> list = new ArrayList<>(mReadBooks.getOrDefault(user, new LinkedHashSet<String>()));
        Collections.reverse(list);
        return list;
    }

    public synchronized Map<String, Object> addNote(String user, Map<String, Object> note) {
        note.put("note_id", newId("n"));
        note.put("create_time", now());
        mNotes.computeIfAbsent(user, k -> new ArrayList<>()).add(note);
        return note;
    }

    public synchronized List<Map<String, Object>> notes(String user, String bookId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> note : mNotes.getOrDefault(user, Collections.<Map<String, Object>>emptyList())) {
            if (bookId == null || bookId.equals(note.get("book_id"))) {
                list.add(note);
            }
        }
        return list;
    }

    public synchronized boolean removeNote(String user, String noteId) {
        List<Map<String, Object>> list = mNotes.get(user);
        if (list == null) {
            return false;
        }
        return list.removeIf(note -> noteId.equals(note.get("note_id")));
    }

    // --- orders, feedback, claims, sms codes ---

    public synchronized Order addOrder(String user, String bookId, String chapters, int price) {
        Order order = new Order(newId("o"), user, bookId, chapters, price, now());
        mOrders.put(order.id, order);
        return order;
    }

    public synchronized Order order(String id) {
        return mOrders.get(id);
    }

    public synchronized List<Order> orders(String user) {
        List<Order> list = new ArrayList<>();
        for (Order o : mOrders.values()) {
            if (o.user.equals(user)) {
                list.add(o);
            }
        }
        return list;
    }

    public synchronized Map<String, Object> addFeedback(String user, String content, String contact) {
        Map<String, Object> entry = Json.obj("id", newId("f"), "user", user, "content", content, "contact", contact,
                "create_time", now());
        mFeedback.add(entry);
        return entry;
    }

    public synchronized List<Map<String, Object>> feedback(String user) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> f : mFeedback) {
            if (user.equals(f.get("user"))) {
                list.add(f);
            }
        }
        return list;
    }

    /**
     * True the first time a device claims its VIP days.
     */
    public synchronized boolean claimVip(String snCode) {
        return mVipClaims.add(snCode);
    }

    /**
     * Issues a six-digit code for a phone number and keeps it until checked.
     */
    public synchronized String issueSmsCode(String phone) {
        String code = String.format("%06d", Math.abs((phone + ":" + System.nanoTime()).hashCode()) % 1000000);
        mSmsCodes.put(phone, code);
        return code;
    }

    private final Map<String, String> mTokenPhones = new HashMap<>();
    private final Set<String> mCheckedTokens = new HashSet<>();
    private final Map<String, String> mTeenagerPhones = new HashMap<>();

    /**
     * The phone a code was sent to under this token ("token|phone" keys the code), or null.
     */
    public synchronized String phoneOfToken(String token) {
        for (String key : mSmsCodes.keySet()) {
            if (key.startsWith(token + "|")) {
                return key.substring(token.length() + 1);
            }
        }
        return mTokenPhones.get(token);
    }

    public synchronized void markTokenChecked(String token) {
        mCheckedTokens.add(token);
    }

    /**
     * True once for a token that passed the code check (the check then is spent).
     */
    public synchronized boolean useCheckedToken(String token) {
        return mCheckedTokens.remove(token);
    }

    public synchronized String teenagerPhone(String snCode) {
        return mTeenagerPhones.getOrDefault(snCode, "");
    }

    public synchronized void setTeenagerPhone(String snCode, String phone) {
        mTeenagerPhones.put(snCode, phone == null ? "" : phone);
    }

    /**
     * The code last sent under a "token|phone" key (what the phone received), or null.
     */
    public synchronized String sentSmsCode(String key) {
        return mSmsCodes.get(key);
    }

    /**
     * The code last sent to this phone and not yet checked (what the phone shows), or null.
     */
    public synchronized String smsCodeSentTo(String phone) {
        for (Map.Entry<String, String> entry : mSmsCodes.entrySet()) {
            if (entry.getKey().endsWith("|" + phone)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public synchronized boolean checkSmsCode(String phone, String code) {
        String expected = mSmsCodes.get(phone);
        if (expected != null && expected.equals(code)) {
            mSmsCodes.remove(phone);
            int bar = phone.indexOf('|');
            if (bar > 0) {
                mTokenPhones.put(phone.substring(0, bar), phone.substring(bar + 1));
            }
            return true;
        }
        return false;
    }
    // --- reading sync (per user and book: the uploaded BookInfo XML and its version) ---

    public static final class SyncRecord {
        public String bookName = "";
        public String xml = null;
        public String annotationsJson = null;
        public long version = 0;
        public long updateTime = 0;
    }

    private final Map<String, Map<String, SyncRecord>> mSync = new HashMap<>();

    public synchronized SyncRecord sync(String user, String bookId, boolean create) {
        Map<String, SyncRecord> books = mSync.get(user);
        if (books == null) {
            if (!create) {
                return null;
            }
            books = new LinkedHashMap<>();
            mSync.put(user, books);
        }
        SyncRecord record = books.get(bookId);
        if (record == null && create) {
            record = new SyncRecord();
            books.put(bookId, record);
        }
        return record;
    }

    public synchronized Map<String, SyncRecord> syncRecords(String user) {
        return new LinkedHashMap<>(mSync.getOrDefault(user, Collections.<String, SyncRecord>emptyMap()));
    }

    // --- messages (replies and likes on a user's posts) ---

    private final Map<String, List<Map<String, Object>>> mMessages = new HashMap<>();
    private final Map<String, String> mReadThresholds = new HashMap<>();

    public synchronized void addMessage(String user, Map<String, Object> message) {
        message.put("message_id", String.format("%012d", mNextId.incrementAndGet()));
        mMessages.computeIfAbsent(user, k -> new ArrayList<>()).add(0, message);
    }

    public synchronized List<Map<String, Object>> messages(String user) {
        return new ArrayList<>(mMessages.getOrDefault(user, Collections.<Map<String, Object>>emptyList()));
    }

    public synchronized void markRead(String user, String messageId) {
        mReadThresholds.put(user, messageId);
    }

    public synchronized int deleteMessages(String user, List<String> ids) {
        List<Map<String, Object>> list = mMessages.get(user);
        if (list == null) {
            return 0;
        }
        int before = list.size();
        list.removeIf(m -> ids.contains(String.valueOf(m.get("message_id"))));
        return before - list.size();
    }

    // --- feedback threads ---

    private final Map<String, String> mNicknames = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> mThreads = new LinkedHashMap<>();

    public synchronized String nickname(String user) {
        return mNicknames.getOrDefault(user, "");
    }

    public synchronized void setNickname(String user, String nickname) {
        mNicknames.put(user, nickname);
    }

    public synchronized String openThread(String user, String subject, String message) {
        String threadId = newId("t");
        List<Map<String, Object>> posts = new ArrayList<>();
        posts.add(Json.obj("pid", newId("p"), "user_id", user, "subject", subject, "message", message,
                "dateline", now(), "position", 1));
        mThreads.put(threadId, posts);
        mFeedback.add(Json.obj("id", threadId, "user", user, "content", message, "contact", "", "create_time", now()));
        return threadId;
    }

    public synchronized List<Map<String, Object>> thread(String threadId) {
        List<Map<String, Object>> posts = mThreads.get(threadId);
        return posts == null ? null : new ArrayList<>(posts);
    }

    public synchronized boolean replyThread(String threadId, String user, String message, String replyTo) {
        List<Map<String, Object>> posts = mThreads.get(threadId);
        if (posts == null) {
            return false;
        }
        posts.add(Json.obj("pid", newId("p"), "user_id", user, "message", message, "reply_to", replyTo,
                "dateline", now(), "position", posts.size() + 1));
        return true;
    }

    public synchronized void removeReadBook(String user, String bookId) {
        LinkedHashSet<String> read = mReadBooks.get(user);
        if (read != null) {
            read.remove(bookId);
        }
    }
    // --- ideas (notes on a passage, public ones shown to every reader of the book) ---

    public static final class Idea {
        public final int id;
        public final String bookId;
        public final String creator;
        public Map<String, Object> data;
        public final List<String> reports = new ArrayList<>();

        Idea(int id, String bookId, String creator, Map<String, Object> data) {
            this.id = id;
            this.bookId = bookId;
            this.creator = creator;
            this.data = data;
        }
    }

    private final Map<Integer, Idea> mIdeas = new LinkedHashMap<>();
    private int mNextIdeaId = 5000;

    public synchronized Idea addIdea(String bookId, String creator, Map<String, Object> data) {
        Idea idea = new Idea(++mNextIdeaId, bookId, creator, data);
        mIdeas.put(idea.id, idea);
        return idea;
    }

    public synchronized Idea idea(int id) {
        return mIdeas.get(id);
    }

    public synchronized boolean removeIdea(int id, String user) {
        Idea idea = mIdeas.get(id);
        if (idea == null || !idea.creator.equals(user)) {
            return false;
        }
        mIdeas.remove(id);
        return true;
    }

    public synchronized List<Idea> ideas(String bookId) {
        List<Idea> list = new ArrayList<>();
        for (Idea idea : mIdeas.values()) {
            if (idea.bookId.equals(bookId)) {
                list.add(idea);
            }
        }
        return list;
    }
}
