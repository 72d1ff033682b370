package com.evlerio.reader.domain.account.oauth;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;

import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.cloud.DkCloudThought;
import com.evlerio.reader.domain.document.ContentEntry;

import java.util.HashMap;
import java.util.List;

/**
 * The Evernote / Yinxiang note service: exports a book's notes as one note.
 */
public class ThirdYinxiang extends ThirdOAuth {

    public ThirdYinxiang(Activity activity, String name) {
        super(activity, name);
    }

    public void queryAccount(QueryAccountListener listener) {
        TokenStore store = TokenStore.getInstance();
        if (store.isBindAccessToken(mActivity, mName)) {
            listener.onQueryAccountOk(store.getUserName(mActivity, mName));
        } else {
            listener.onQueryAccountError();
        }
    }

    public String makeTitle(String title, String author) {
        if (TextUtils.isEmpty(author)) {
            return title;
        }
        return title + " - " + author;
    }

    public String makeContent(Book book, HashMap<Annotation, ContentEntry> chapters, List<Annotation> annotations) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div>");
        String lastChapter = null;
        for (Annotation annotation : annotations) {
            ContentEntry entry = chapters == null ? null : chapters.get(annotation);
            String chapter = entry == null ? null : entry.getTitle();
            if (chapter != null && !chapter.equals(lastChapter)) {
                sb.append("<h3>").append(Html.escapeHtml(chapter)).append("</h3>");
                lastChapter = chapter;
            }
            sb.append("<p>").append(Html.escapeHtml(annotation.getOriginalSample() == null ? "" : annotation.getOriginalSample())).append("</p>");
        }
        sb.append("</div>");
        return sb.toString();
    }

    public String makeContent(String bookUuid, String title, String author, List<DkCloudThought> thoughts) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div>");
        for (DkCloudThought thought : thoughts) {
            sb.append("<p>").append(Html.escapeHtml(thought.getSample() == null ? "" : thought.getSample())).append("</p>");
        }
        sb.append("</div>");
        return sb.toString();
    }

    /**
     * Sends the note to the bound service (see ThirdOAuth.post).
     */
    public void output(String bookUuid, String title, String content, boolean newNote, UpdateHandler handler) {
        update(title + "\n" + content, null, null, handler);
    }
}
