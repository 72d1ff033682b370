package com.evlerio.reader.domain.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.evlerio.core.database.ManagedDatabase;
import com.evlerio.reader.domain.cloud.DkCloudAnnotation;
import com.evlerio.reader.domain.cloud.DkCloudIdea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps one book's annotations (table "annotations") and ideas (table "ideas") in the shelf
 * database, loaded once and cached until the database changes under it.
 */
class BookAnnotationHelper {
    static final String TABLE_ANNOTATIONS = "annotations";
    static final String TABLE_IDEAS = "ideas";

    private final BookshelfContext mContext;
    private final long mBookId;
    private final BookFormat mBookFormat;
    private ArrayList<Annotation> mAnnotations = null;
    private ArrayList<Annotation> mIdeas = null;

    public BookAnnotationHelper(BookshelfContext context, long bookId, BookFormat format) {
        mContext = context;
        mBookId = bookId;
        mBookFormat = format;
    }

    static String createTableSql(String table) {
        return "CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, "
                + "added_date INTEGER, annotation_type TEXT, annotation_range TEXT, annotation_body TEXT, "
                + "annotation_sample TEXT, annotation_uuid TEXT, modified_date INTEGER)";
    }

    public synchronized Annotation[] getAnnotations() {
        return ensureAnnotations().toArray(new Annotation[0]);
    }

    public synchronized Idea[] getIdeas() {
        ArrayList<Annotation> ideas = ensureIdeas();
        Idea[] result = new Idea[ideas.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (Idea) ideas.get(i);
        }
        return result;
    }

    public synchronized void addAnnotation(Annotation annotation) {
        // Loaded before the row goes in, so the new one isn't read back and added twice.
        ArrayList<Annotation> list = ensureAnnotations();
        insert(TABLE_ANNOTATIONS, annotation);
        list.add(annotation);
        sort(list);
    }

    public synchronized void addIdea(Idea idea) {
        // Loaded before the row goes in, so the new one isn't read back and added twice.
        ArrayList<Annotation> list = ensureIdeas();
        insert(TABLE_IDEAS, idea);
        list.add(idea);
        sort(list);
    }

    public synchronized void removeAnnotation(Annotation annotation) {
        delete(TABLE_ANNOTATIONS, annotation);
        removeFrom(ensureAnnotations(), annotation);
    }

    public synchronized void removeIdea(Idea idea) {
        delete(TABLE_IDEAS, idea);
        removeFrom(ensureIdeas(), idea);
    }

    public synchronized void updateAnnotation(Annotation annotation) {
        update(TABLE_ANNOTATIONS, annotation);
        replaceIn(ensureAnnotations(), annotation);
    }

    public synchronized void updateIdea(Idea idea) {
        update(TABLE_IDEAS, idea);
        replaceIn(ensureIdeas(), idea);
    }

    /**
     * Drops the local annotations whose uuid is the cloud id of one of the given cloud items.
     */
    public synchronized void removeCloudAnnotations(DkCloudAnnotation[] annotations) {
        for (DkCloudAnnotation cloud : annotations) {
            for (Annotation local : ensureAnnotations().toArray(new Annotation[0])) {
                if (TextUtils.equals(local.getAnnotationUuid(), cloud.getCloudId())) {
                    removeAnnotation(local);
                }
            }
        }
    }

    public synchronized void removeCloudIdeas(DkCloudIdea[] ideas) {
        for (DkCloudIdea cloud : ideas) {
            for (Annotation local : ensureIdeas().toArray(new Annotation[0])) {
                Idea idea = (Idea) local;
                if (TextUtils.equals(idea.getAnnotationUuid(), cloud.getCloudId())
                        || (!TextUtils.isEmpty(cloud.getServerId()) && TextUtils.equals(idea.getServerId(), cloud.getServerId()))) {
                    removeIdea(idea);
                }
            }
        }
    }

    public synchronized void reloadAnnotationsWhenDatabaseChanged() {
        mAnnotations = null;
    }

    public synchronized void reloadIdeasWhenDatabaseChanged() {
        mIdeas = null;
    }

    private ArrayList<Annotation> ensureAnnotations() {
        if (mAnnotations == null) {
            ArrayList<Annotation> list = load(TABLE_ANNOTATIONS);
            if (list == null) {
                return new ArrayList<Annotation>();
            }
            mAnnotations = list;
        }
        return mAnnotations;
    }

    private ArrayList<Annotation> ensureIdeas() {
        if (mIdeas == null) {
            ArrayList<Annotation> list = load(TABLE_IDEAS);
            if (list == null) {
                return new ArrayList<Annotation>();
            }
            mIdeas = list;
        }
        return mIdeas;
    }

    private ArrayList<Annotation> load(String table) {
        ArrayList<Annotation> list = new ArrayList<Annotation>();
        ManagedDatabase db = mContext.getBookshelfDb();
        Cursor c = null;
        boolean failed = false;
        try {
            mContext.lockBookshelf();
            c = db.rawQuery("SELECT _id, added_date, annotation_type, annotation_range, annotation_body, annotation_sample, "
                    + "annotation_uuid, modified_date FROM " + table + " WHERE book_id = ?", new String[]{Long.toString(mBookId)});
            while (c.moveToNext()) {
                AnnotationType type;
                try {
                    type = AnnotationType.valueOf(c.getString(2));
                } catch (Exception e) {
                    type = TABLE_IDEAS.equals(table) ? AnnotationType.IDEA : AnnotationType.COMMENT;
                }
                Annotation annotation = Annotation.newAnnotation(type, c.getString(6));
                annotation.setId(c.getLong(0));
                annotation.setBookId(mBookId);
                annotation.setAddedDate(c.getLong(1));
                annotation.setRangeJsonString(mBookFormat, c.getString(3));
                String body = c.getString(4);
                if (!TextUtils.isEmpty(body)) {
                    annotation.setBodyJsonString(body);
                }
                annotation.setSample(c.getString(5));
                annotation.setModifiedDate(c.getLong(7));
                list.add(annotation);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            failed = true;
        } finally {
            if (c != null) {
                c.close();
            }
            mContext.unlockBookshelf();
        }
        sort(list);
        return failed ? null : list;
    }

    private ContentValues toValues(Annotation annotation) {
        ContentValues values = new ContentValues();
        values.put("book_id", mBookId);
        values.put("added_date", annotation.getAddedDate());
        values.put("annotation_type", annotation.getType().toString());
        values.put("annotation_range", annotation.getRangeJsonString());
        values.put("annotation_body", annotation.getBodyJsonString());
        values.put("annotation_sample", annotation.getOriginalSample());
        values.put("annotation_uuid", annotation.getAnnotationUuid());
        values.put("modified_date", annotation.getModifiedDate());
        return values;
    }

    private void insert(String table, Annotation annotation) {
        annotation.setBookId(mBookId);
        ManagedDatabase db = mContext.getBookshelfDb();
        try {
            mContext.lockBookshelf();
            long id = db.insert(table, null, toValues(annotation));
            annotation.setId(id);
        } finally {
            mContext.unlockBookshelf();
        }
    }

    private void update(String table, Annotation annotation) {
        ManagedDatabase db = mContext.getBookshelfDb();
        try {
            mContext.lockBookshelf();
            db.update(table, toValues(annotation), "annotation_uuid = ? AND book_id = ?",
                    new String[]{annotation.getAnnotationUuid(), Long.toString(mBookId)});
        } finally {
            mContext.unlockBookshelf();
        }
    }

    private void delete(String table, Annotation annotation) {
        ManagedDatabase db = mContext.getBookshelfDb();
        try {
            mContext.lockBookshelf();
            db.execSQL("DELETE FROM " + table + " WHERE annotation_uuid = ? AND book_id = ?",
                    new String[]{annotation.getAnnotationUuid(), Long.toString(mBookId)});
        } finally {
            mContext.unlockBookshelf();
        }
    }

    private static void removeFrom(List<Annotation> list, Annotation annotation) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) == annotation || TextUtils.equals(list.get(i).getAnnotationUuid(), annotation.getAnnotationUuid())) {
                list.remove(i);
            }
        }
    }

    private static void replaceIn(List<Annotation> list, Annotation annotation) {
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.equals(list.get(i).getAnnotationUuid(), annotation.getAnnotationUuid())) {
                list.set(i, annotation);
                return;
            }
        }
        list.add(annotation);
    }

    private static void sort(List<Annotation> list) {
        Collections.sort(list, new Comparator<Annotation>() {
            @Override
            public int compare(Annotation a, Annotation b) {
                if (a.getStartAnchor() != null && b.getStartAnchor() != null) {
                    if (a.getStartAnchor().isBefore(b.getStartAnchor())) {
                        return -1;
                    }
                    if (a.getStartAnchor().isAfter(b.getStartAnchor())) {
                        return 1;
                    }
                }
                return Long.compare(a.getAddedDate(), b.getAddedDate());
            }
        });
    }
}
