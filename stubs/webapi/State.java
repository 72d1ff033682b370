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
        String code = String.format("%06d", (int) (Math.abs((phone + ":" + System.nanoTime()).hashCode()) % 1000000));
        mSmsCodes.put(phone, code);
        return code;
    }

    public synchronized boolean checkSmsCode(String phone, String code) {
        String expected = mSmsCodes.get(phone);
        if (expected != null && expected.equals(code)) {
            mSmsCodes.remove(phone);
            return true;
        }
        return false;
    }
}
