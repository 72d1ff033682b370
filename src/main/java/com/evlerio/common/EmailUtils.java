/*
 * Builds ACTION_SEND intents and opens a system chooser for them. One method sends any address,
 * subject and body; two overloads export a book's notes as plain text to the logged-in user's
 * login name. Both exports use the same layout: title, blank line, optional author, then per note
 * its day, quoted sample and optional note text filled into a localized format. The first overload
 * takes local annotations with chapter headings from a map; the second takes cloud thoughts and
 * has no headings.
 */
package com.evlerio.common;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.UserAccount;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Comment;
import com.evlerio.reader.domain.bookshelf.Idea;
import com.evlerio.reader.domain.cloud.DkCloudThought;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.readercore.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EmailUtils {
    private static final String ERROR_EMAIL = "errata@reader.example";

    public static void sendEmail(Context context, String email, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // The message/rfc822 type limits the chooser to apps that handle email, whereas the
        // exports use text/plain.
        intent.setType("message/rfc822");

        context.startActivity(Intent.createChooser(
                intent,
                context.getString(R.string.reading__check_error__choice_email)
        ));
    }
    public static void exportNotesByEmail(Context context, Book book,
                                          HashMap<Annotation, ContentEntry> noteIdeaList4Content,
                                          List<Annotation> noteIdeaList4BookSorted){
        Intent mail = new Intent(Intent.ACTION_SEND);
        UserAccount account = AccountManager.get().getUserAccount();
        // With no signed-in account the recipient is an empty string, so the user types an address
        // in the mail app.
        mail.putExtra(Intent.EXTRA_EMAIL, new String[] {account == null ? "" : account.getLoginName()});
        // Subject is the localized title format filled with the book name, plus the author format
        // only when an author exists.
        mail.putExtra(Intent.EXTRA_SUBJECT,
                String.format(context.getString(R.string.reading__export_notes_title),book.getItemName()) +
                        (TextUtils.isEmpty(book.getAuthor()) ? "" : String.format(context.getString(R.string.reading__export_notes_author),  book.getAuthor()))
        );

        StringBuffer sb = new StringBuffer();
        // Dates are written as year-month-day; a new formatter is made on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        final String reading__export_notes_item_note = context.getString(R.string.reading__export_notes_item_note);

        sb.append(book.getItemName()).append("\n\n");
        if(!TextUtils.isEmpty(book.getAuthor())){
            sb.append(book.getAuthor()).append("\n");
        }
        for(Annotation noteIdea : noteIdeaList4BookSorted){
            // A chapter title, preceded by a blank line, is written only for annotations that are
            // keys in the map; the map's value for such a key must be non-null or getTitle throws.
            if(noteIdeaList4Content.containsKey(noteIdea)) {
                sb.append("\n");
                sb.append(" ").append(noteIdeaList4Content.get(noteIdea).getTitle()).append("\n");
            }
            sb.append(" ").append(sdf.format(new Date(noteIdea.getAddedDate()))).append("\n");
            sb.append(noteIdea.getSample(false)).append("\n");
            // Anything that is not a Comment is cast to Idea, so the list may hold only these two
            // kinds or a ClassCastException is thrown.
            String noteTxt = noteIdea instanceof Comment? ((Comment)noteIdea).getNoteText() : ((Idea)noteIdea).getNoteText();
            if(!TextUtils.isEmpty(noteTxt)) {
                // The note text fills the localized item-note format; empty notes add no line.
                sb.append(String.format(reading__export_notes_item_note, noteTxt)).append("\n");
            }
        }

        mail.putExtra(Intent.EXTRA_TEXT, sb.toString());
        mail.setType("text/plain");
        context.startActivity(Intent.createChooser(mail,context.getString(R.string.reading__export_notes_prompt_title)));
    }

    public static void exportNotesByEmail(Context context, List<DkCloudThought> noteIdeaList4BookSorted, String title, String author){
        Intent mail = new Intent(Intent.ACTION_SEND);
        UserAccount account = AccountManager.get().getUserAccount();
        mail.putExtra(Intent.EXTRA_EMAIL, new String[] {account == null ? "" : account.getLoginName()});
        // Builds the same subject as the local export, from the given title and optional author.
        String subject = String.format(context.getString(R.string.reading__export_notes_title),title);
        subject +=  TextUtils.isEmpty(author) ? "" :
                String.format(context.getString(R.string.reading__export_notes_author),  author);
        mail.putExtra(Intent.EXTRA_SUBJECT,subject);

        StringBuffer sb = new StringBuffer();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        final String reading__export_notes_item_note = context.getString(R.string.reading__export_notes_item_note);
        sb.append(title).append("\n\n");
        if(!TextUtils.isEmpty(author)){
            sb.append(author).append("\n");
        }
        for(DkCloudThought noteIdea : noteIdeaList4BookSorted){
            // The creation date goes straight to the formatter, unlike the local export, which
            // wraps a millisecond value in a Date.
            sb.append(" ").append(sdf.format(noteIdea.getCreationDate())).append("\n");
            sb.append(noteIdea.getSample()).append("\n");
            String noteTxt = noteIdea.getNoteText();
            if(!TextUtils.isEmpty(noteTxt)) {
                sb.append(String.format(reading__export_notes_item_note, noteTxt)).append("\n");
            }
        }

        mail.putExtra(Intent.EXTRA_TEXT, sb.toString());
        mail.setType("text/plain");
        context.startActivity(Intent.createChooser(mail,context.getString(R.string.reading__export_notes_prompt_title)));
    }
}
