/*
 * Shows the thoughts a user left on one book as a paged list, where each item can open its excerpt
 * in the reader, show a long note in full, be edited, have its visibility toggled or be deleted,
 * and the header can clear or export them all. An injected NoteDetailLoader fills the adapter's
 * mThoughts list, which every action reads and changes, and supplies the cloud reading info needed
 * to sync comment edits. Deletes and edits go through DkCloudStorage: comments are synced as
 * annotation edits against mCloudReadingInfo, and ideas use their own calls. Each success or
 * failure callback then updates the list, the count header and the stored reading info. Loading
 * starts on the first activation with a page of ten.
 */
package com.evlerio.reader.ui.personal.note;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.einkreader.R;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.SimpleHeader;
import com.evlerio.reader.common.ui.TipsDialog;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookFormat;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.cloud.DkCloudAnnotation;
import com.evlerio.reader.domain.cloud.DkCloudComment;
import com.evlerio.reader.domain.cloud.DkCloudIdea;
import com.evlerio.reader.domain.cloud.DkCloudReadingInfo;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.cloud.DkCloudThought;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.domain.document.epub.EpubDocument;
import com.evlerio.reader.domain.document.pdf.PdfDocument;
import com.evlerio.reader.domain.document.txt.TxtDocument;
import com.evlerio.reader.ui.account.OutputEntranceController;
import com.evlerio.reader.ui.general.DkTextView;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.EinkPinView;
import com.evlerio.reader.ui.general.ListPager;
import com.evlerio.reader.ui.reading.IdeaInputDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NoteDetailScene extends Scene<SimpleHeader> {

    /**
     * Supplies pages of thoughts for one book, starting at an offset that equals the number
     * already shown. Implementations report through the callback and must call onComplete after
     * onLoaded or onFail, because only onComplete clears the loading guard.
     */
    public interface NoteDetailLoader {
        void onLoadNodeDetail(String bookId, String bookName,boolean updateLocal, int offset, int limit, Callback cb);

        interface Callback {
            /**
             * The reading info given here replaces the scene's stored one, and the thoughts are
             * appended as they are, so returning items outside the requested range would show
             * duplicates.
             */
            void onLoaded(DkCloudReadingInfo cloudReadingInfo, List<DkCloudThought> thoughts);

            void onFail();

            void onComplete();
        }
    }

    /**
     * Formats each thought's creation date as year-month-day for the item's time label.
     */
    private final SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");
    private final NoteDetailAdapter mAdapter;
    private final NoteInfo mNoteInfo;
    private final NoteDetailLoader mLoader;
    private final TextView mNoteCountView;
    /**
     * True while a load is in flight; loadNoteDetails ignores new requests until the callback's
     * onComplete resets it.
     */
    private boolean isLoading;
    /**
     * Reading info from the latest load or sync; comment deletes and edits need it and are skipped
     * or undone while it is null.
     */
    private DkCloudReadingInfo mCloudReadingInfo;

    /**
     * The click listeners below use mAdapter, which is assigned further down; that works because
     * they only run on a click, after the constructor has returned.
     */
    public NoteDetailScene(ManagedContextBase context, SceneContext sceneContext, NoteInfo noteInfo, NoteDetailLoader loader) {
        super(context, sceneContext, R.layout.personal__note__detail_view);
        mNoteInfo = noteInfo;
        mLoader = loader;
        TextView title = (TextView) findViewById(R.id.note__detail__header_title);
        title.setText(String.format("《%s》", mNoteInfo.getBookTitle()));

        mNoteCountView = (TextView) findViewById(R.id.note_detail__header_note_count);
        // This count comes from the note info, not from the loaded list; after each delete it is
        // replaced by the list size.
        mNoteCountView.setText(String.format("共%s条想法", mNoteInfo.getNoteCount()));

        findViewById(R.id.note__detail__header_delete_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing loaded there is nothing to clear, so no dialog is shown.
                if (mAdapter.mThoughts.isEmpty()) {
                    return;
                }
                new TipsDialog(NoteDetailScene.this.getContext(),
                        NoteDetailScene.this.getResources().getString(R.string.personal__reading_note_info_header_view__clear_notes_prompt_text)) {
                    @Override
                    protected void onConfirm() {
                        super.onConfirm();
                        // The array is a copy taken on confirm, so removals made later by the
                        // delete callbacks do not touch what is being deleted.
                        deleteComments(mAdapter.mThoughts.toArray(new DkCloudThought[]{}),
                                R.string.personal__reading_note_info_header_view__clearing_notes,
                                R.string.personal__reading_note_info_header_view__failed_to_clear_notes);
                    }
                }.show();
            }
        });


        findViewById(R.id.note__detail__header_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Export opens only when at least one thought is loaded, and the controller
                // receives the adapter's list itself.
                if (mAdapter.mThoughts.size() > 0) {
                    String bookId = mNoteInfo.getBookUuid();
                    String bookName = mNoteInfo.getBookTitle();
                    String bookAuthor = mNoteInfo.getAuthor();
                    OutputEntranceController outputEntranceController = new OutputEntranceController(
                            NoteDetailScene.this.getContext(),
                            mAdapter.mThoughts,
                            bookId,
                            bookName,
                            bookAuthor);
                    NoteDetailScene.this.getSceneContext().getPagesController().showPopup(outputEntranceController);
                }
            }
        });

        // The list and pager fill the content view, which is cast to LinearLayout, so the layout's
        // root must be one.
        DkWebListView listView = new DkWebListView(NoteDetailScene.this.getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(params);
        listView.setNumColumns(1);
        listView.setBackgroundColor(Color.WHITE);
        mAdapter = new NoteDetailAdapter();
        listView.setAdapter(mAdapter);
        ListPager listPager = new ListPager(getContext());
        ViewGroup.LayoutParams pagerParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listPager.setLayoutParams(pagerParams);
        listPager.setListView(listView);
        ((LinearLayout) NoteDetailScene.this.getContentView()).addView(listPager);
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        // Only the first activation starts loading, at offset 0 with a page of ten; later pages
        // come from the adapter's load-more requests.
        if (first) {
            loadNoteDetails(0, 10);
        }
    }

    @Override
    public void updateHeader(SimpleHeader header) {
        header.mTitle.setText("我的想法");
        header.mSubTitle.setVisibility(View.GONE);
        header.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop();
            }
        });

    }

    /**
     * The guard drops overlapping requests instead of queueing them, so a load-more that arrives
     * during a load is not deferred.
     */
    private void loadNoteDetails(int offset, int limit) {
        if (isLoading) return;
        isLoading = true;
        mLoader.onLoadNodeDetail(mNoteInfo.getBookUuid(), mNoteInfo.getBookTitle(), mNoteInfo.isEvlerioBook(), offset, limit, new NoteDetailLoader.Callback() {
            @Override
            public void onLoaded(DkCloudReadingInfo cloudReadingInfo, List<DkCloudThought> thoughts) {
                mCloudReadingInfo = cloudReadingInfo;
                // Thoughts are appended in arrival order; for example, after a first page of ten,
                // a request at offset 10 fills positions 10 onward.
                mAdapter.mThoughts.addAll(thoughts);
                mAdapter.notifyLoadingDone(false);
            }

            @Override
            public void onFail() {
                mAdapter.notifyLoadingError();
            }

            @Override
            public void onComplete() {
                // Runs after both success and failure, so a failed page can be requested again.
                isLoading = false;
            }
        });
    }

    /**
     * Its mThoughts list is the only store of loaded thoughts; loading, deleting and editing all
     * change it directly and then notify the list.
     */
    private class NoteDetailAdapter extends DkWebListView.ListAdapter {

        private final List<DkCloudThought> mThoughts = new ArrayList<DkCloudThought>();

        @Override
        protected void onClearAllItems() {
            // Offsets come from the list size, so after a clear the next load starts again at
            // offset 0.
            mThoughts.clear();
        }

        @Override
        protected void onLoadMoreItems(int count) {
            // The offset is the number already loaded, so pages follow without gaps; with 10
            // loaded and count 10 the request is offset 10, limit 10.
            loadNoteDetails(mThoughts.size(), count);
        }

        @Override
        protected boolean onLoadItemUpdates() {
            // Asks for one item past the end of the list, then returns the base class's answer.
            loadNoteDetails(mThoughts.size(), 1);
            return super.onLoadItemUpdates();
        }

        @Override
        public int getItemCount() {
            return mThoughts.size();
        }

        @Override
        public Object getItem(int index) {
            return mThoughts.get(index);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // A recycled view keeps state from its earlier item, so the note text, the lock
            // visibility and the note click listener are set in every branch below.
            View item = convertView;
            if (item == null) {
                item = LayoutInflater.from(NoteDetailScene.this.getContext())
                        .inflate(R.layout.personal__note__detail_list_item, parent, false);
            }
            TextView time = (TextView) item.findViewById(R.id.personal__note__detail_time);
            EinkPinView sample = (EinkPinView) item.findViewById(R.id.personal__note__detail_sample);
            DkTextView note = (DkTextView) item.findViewById(R.id.personal__note__detail_note);
            ImageView delView = (ImageView) item.findViewById(R.id.personal__note__detail_del);
            ImageView editView = (ImageView) item.findViewById(R.id.personal__note__detail_edit);
            ImageView lockView = (ImageView) item.findViewById(R.id.personal__note__detail_lock);
            final DkCloudThought thought = (DkCloudThought) getItem(position);
            time.setText(mSdf.format(thought.getCreationDate()));

            sample.setText(thought.getSample());
            // The excerpt opens the book only for Evlerio book notes or when the book is on the
            // shelf. Otherwise there is nothing to open.
            if (mNoteInfo.isEvlerioBookNote() || Bookshelf.get().findBookByUuid(mNoteInfo.getBookUuid()) != null) {
                sample.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gotoTargetBookAnchor(thought);
                    }
                });
            }

            final String noteText = thought.getNoteText();
            // Null or empty note text hides both the note and the lock icon, leaving only the date
            // and the excerpt.
            if (TextUtils.isEmpty(noteText)) {
                note.setVisibility(View.GONE);
                lockView.setVisibility(View.GONE);
            } else {
                note.setVisibility(View.VISIBLE);
                note.setText(noteText);
                lockView.setVisibility(View.VISIBLE);
            }

            // Truncation is only known after layout, so the check runs before the next draw. A
            // cut-off note becomes clickable to open the full text, and a short one clears any
            // listener left from the view's earlier item.
            UiUtils.runPreDraw(note, new Runnable() {
                @Override
                public void run() {
                    if (note.isContentTruncated()) {
                        note.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FullContentNoteScene fullContentNoteScene = new FullContentNoteScene(NoteDetailScene.this.getContext(), NoteDetailScene.this.getSceneContext(), noteText);
                                NoteDetailScene.this.push(fullContentNoteScene);
                            }
                        });
                    } else {
                        note.setOnClickListener(null);
                    }
                }
            });

            // A public flag that is unset counts as private, so only an explicit true shows the
            // unlock icon.
            lockView.setImageDrawable(thought.isPublic().equalsValue(true) ? getDrawable(R.drawable.personal__note__detail_unlock) : getDrawable(R.drawable.personal__note__detail_lock));

            delView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new TipsDialog(NoteDetailScene.this.getContext(),
                            NoteDetailScene.this.getResources().getString(R.string.personal__reading_note_info_header_view__delete_one_note)) {
                        @Override
                        protected void onConfirm() {
                            super.onConfirm();
                            deleteComments(new DkCloudThought[]{thought},
                                    R.string.personal__reading_note_info_header_view__deleting_one_note,
                                    R.string.personal__reading_note_info_header_view__failed_to_delete_one_note);
                        }
                    }.show();
                }
            });

            // The input dialog opens filled with the excerpt, the current text and the visibility,
            // and is told whether the thought is an idea; confirming sends the new text and flag
            // to editComment.
            editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IdeaInputDialog dialog = new IdeaInputDialog(NoteDetailScene.this.getContext(), "",
                            thought.getSample(), thought.getNoteText(),
                            mNoteInfo.isEvlerioBook(),
                            thought.isPublic().equalsValue(true), false, thought instanceof DkCloudIdea,
                            "personal",
                            new IdeaInputDialog.addIdeaListener() {

                                @Override
                                public void cancel() {

                                }

                                @Override
                                public void addNote(String noteText, boolean isPublic) {
                                    // edit note text and is public.
                                    editComment(thought, noteText, isPublic);
                                }
                            });
                    dialog.show();
                }
            });

            lockView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Keeps the text and flips the flag; an unset flag counts as false, so it
                    // becomes true.
                    boolean isPublic = thought.isPublic().equalsValue(true);
                    editComment(thought, thought.getNoteText(), !isPublic);
                }
            });
            return item;
        }
    }

    /**
     * Evlerio book notes open by uuid with an EPUB anchor. Other books must be on the shelf, and an
     * unlisted format opens with a null target.
     */
    private void gotoTargetBookAnchor(DkCloudThought thought) {
        if (mNoteInfo.isEvlerioBookNote()) {
            // The start position's chapter, paragraph and atom indexes go straight into an EPUB
            // point anchor, and the book opens by uuid without a shelf lookup.
            EpubCharAnchor epubCharAnchor = EpubDocument.getPointAnchor(thought.getStartPos().getChapterIndex(),
                    thought.getStartPos().getParaIndex(), thought.getStartPos().getAtomIndex());
            getContext().queryFeature(ReaderFeature.class).openBook(mNoteInfo.getBookUuid(), epubCharAnchor);
        } else {
            Book book = Bookshelf.get().findBookByUuid(mNoteInfo.getBookUuid());
            // The list only attaches this handler when the book is on the shelf, but it may have
            // been removed since then, so the lookup is repeated here.
            if (book == null) return;
            CharAnchor target = null;
            BookFormat bookFormat = book.getBookFormat();
            if (bookFormat == BookFormat.EPUB) {
                target = EpubDocument.getPointAnchor(thought.getStartPos().getChapterIndex(),
                        thought.getStartPos().getParaIndex(), thought.getStartPos().getAtomIndex());
            } else if (bookFormat == BookFormat.TXT) {
                // TXT anchors use only the atom index; chapter and paragraph are ignored.
                target = TxtDocument.getPointAnchor(thought.getStartPos().getAtomIndex());
            } else if (bookFormat == BookFormat.MOBI || bookFormat == BookFormat.AZW3) {
                // MOBI and AZW3 use the same EPUB anchor form.
                target = EpubDocument.getPointAnchor(thought.getStartPos().getChapterIndex(),
                        thought.getStartPos().getParaIndex(), thought.getStartPos().getAtomIndex());
            } else if (bookFormat == BookFormat.PDF) {
                // PDF gets the chapter index minus one as a long, so chapter index 3 becomes 2L,
                // with paragraph and atom unchanged.
                target = PdfDocument.getPointAnchor(thought.getStartPos().getChapterIndex() - 1L,
                        thought.getStartPos().getParaIndex(), thought.getStartPos().getAtomIndex());
            }
            // The target stays null for any format not listed above.
            getContext().queryFeature(ReaderFeature.class).openBook(book, target, null);
        }
    }

    /**
     * Deletes comments first through an annotation sync, then ideas through their own call. The
     * idea delete is chained into both sync outcomes, so it runs whether or not the comment part
     * succeeds. failedTextId is shown only when the sync fails without a message.
     */
    private void deleteComments(final DkCloudThought[] comments, int progressTextId, int failedTextId) {
        if (comments.length == 0) {
            return;
        }

        final LinkedList<DkCloudComment> deletedComments = new LinkedList<DkCloudComment>();
        final LinkedList<String> deletedCommentIds = new LinkedList<String>();
        final LinkedList<DkCloudIdea> deletedIdeas = new LinkedList<DkCloudIdea>();

        for (DkCloudThought thought : comments) {
            // Any thought that is not a DkCloudComment is cast to DkCloudIdea, so the array must
            // hold only these two kinds.
            if (thought instanceof DkCloudComment) {
                deletedComments.add((DkCloudComment) thought);
                deletedCommentIds.add(thought.getCloudId());
            } else {
                deletedIdeas.add((DkCloudIdea) thought);
            }
        }

        // Without reading info the comments cannot be synced, so only the ideas are deleted; with
        // no comments selected the sync is skipped.
        if (mCloudReadingInfo == null || deletedComments.size() == 0) {
            deleteIdeas(deletedIdeas);
            return;
        }

        // No edited annotations, only the ids of the ones to remove.
        DkCloudStorage.get().editAnnotations(mCloudReadingInfo,
                null,
                deletedCommentIds.toArray(new String[]{}),
                "",
                false,
                new DkCloudStorage.SyncUpAnnotationsHandler() {

                    @Override
                    public void onSyncUpAnnotationsOk(DkCloudReadingInfo cloudReadingInfo, DkCloudReadingInfo synccedCloudReadingInfo, String identifier) {
                        // Keeps the synced reading info for later edits; removeAll finds the
                        // comments because they are the same instances that the list holds.
                        mCloudReadingInfo = synccedCloudReadingInfo;
                        mAdapter.mThoughts.removeAll(deletedComments);
                        mAdapter.notifyItemsChanged();
                        // Refreshes the count for the removed comments before the ideas are
                        // handled.
                        onThoughtDeleted();
                        deleteIdeas(deletedIdeas);
                    }

                    @Override
                    public void onSyncUpAnnotationsError(DkCloudReadingInfo cloudReadingInfo, String message, boolean unauthorized) {
                        // On failure the comments stay in the list, and the ideas are still
                        // deleted.
                        mCloudReadingInfo = cloudReadingInfo;
                        if (!TextUtils.isEmpty(message)) {
                            DkToast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        } else {
                            DkToast.makeText(getContext(), failedTextId, Toast.LENGTH_SHORT).show();
                        }
                        deleteIdeas(deletedIdeas);
                    }
                });
    }

    /**
     * Shows the remaining count and leaves the scene once the list is empty; for example, deleting
     * three thoughts one at a time pops the scene on the third delete.
     */
    private void onThoughtDeleted() {
        mNoteCountView.setText(String.format("共%s条想法", mAdapter.mThoughts.size()));
        if (mAdapter.mThoughts.isEmpty()) {
            pop();
        }
    }

    /**
     * Returns at once on an empty list, so callers can always chain to it.
     */
    private void deleteIdeas(final LinkedList<DkCloudIdea> deletedIdeas) {
        if (deletedIdeas.isEmpty()) {
            return;
        }
        DkCloudStorage.get().deleteIdeas(deletedIdeas, new DkCloudStorage.DeleteUserIdeasHandler() {

            @Override
            public void onDeleteUserIdeasOk() {
                // On success every requested idea is removed from the list.
                mAdapter.mThoughts.removeAll(deletedIdeas);
                mAdapter.notifyItemsChanged();
                onThoughtDeleted();
            }

            @Override
            public void onDeleteUserIdeasError(String error, LinkedList<DkCloudIdea> ignoredIdeas) {
                if (!TextUtils.isEmpty(error)) {
                    DkToast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                } else {
                    DkToast.makeText(getContext(), R.string.bookshelf__shared__delete_fail, Toast.LENGTH_SHORT).show();
                }
                // A failed session or account query passes no list, so nothing is removed then.
                if (ignoredIdeas != null) {
                    mAdapter.mThoughts.removeAll(ignoredIdeas);
                }
                // Notifies even if nothing was removed, and may pop the scene if the list has
                // become empty.
                mAdapter.notifyItemsChanged();
                onThoughtDeleted();
            }
        });
    }

    /**
     * Writes the new text and visibility onto the thought first, then syncs; a failed sync, or one
     * that cannot start, puts the old values back.
     */
    private void editComment(final DkCloudThought thought, String noteText, boolean isPublic) {
        // No request is made when nothing changes; an unset flag compares as false, so saving the
        // same text as private on an unset thought returns here.
        if (thought.getNoteText().equals(noteText) && thought.isPublic().equalsValue(true) == isPublic) {
            return;
        }

        final String oldNoteText = thought.getNoteText();
        final Optional<Boolean> oldIsPublic = thought.isPublic();

        thought.setNoteText(noteText);
        // An unset flag stays unset when the result is private, and is written once the result is
        // public or a flag already existed: unset to private leaves it alone, unset to public
        // makes it true.
        if (isPublic || oldIsPublic.hasValue()) {
            thought.setPublic(new Optional<Boolean>(isPublic));
        }

        if(thought instanceof DkCloudIdea) {
            DkCloudIdea idea = (DkCloudIdea) thought;
            // The JSON is built after the local change, so it carries the new values.
            DkCloudStorage.get().editIdea(idea.getServerId(), idea.toJson(), new DkCloudStorage.ReportErrorHandler() {
                @Override
                public void onReportErrorOk() {
                    mAdapter.notifyItemsChanged();
                }

                @Override
                public void onReportErrorError(String error) {
                    // Restores the visibility and text that were there before the edit.
                    thought.setPublic(oldIsPublic);
                    thought.setNoteText(oldNoteText);
                    mAdapter.notifyItemsChanged();
                }
            });
        } else if (mCloudReadingInfo != null) {
            // A comment syncs as an annotation edit against the current reading info, which is
            // then replaced by the info the callback returns.
            DkCloudStorage.get().editAnnotations(
                    mCloudReadingInfo,
                    new DkCloudAnnotation[]{thought},
                    null,
                    "",
                    false,
                    new DkCloudStorage.SyncUpAnnotationsHandler() {
                        @Override
                        public void onSyncUpAnnotationsOk(DkCloudReadingInfo oldCloudReadingInfo, DkCloudReadingInfo newCloudReadingInfo, String noticeIdentifier) {
                            mCloudReadingInfo = newCloudReadingInfo;
                            mAdapter.notifyItemsChanged();
                        }

                        @Override
                        public void onSyncUpAnnotationsError(DkCloudReadingInfo oldCloudReadingInfo, String errorMessage, boolean unauthorized) {
                            // On failure, the reading info from the callback and the thought's old
                            // values are both restored.
                            mCloudReadingInfo = oldCloudReadingInfo;
                            if (!TextUtils.isEmpty(errorMessage)) {
                                DkToast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            } else {
                                DkToast.makeText(getContext(), "", Toast.LENGTH_SHORT).show();
                            }
                            thought.setPublic(oldIsPublic);
                            thought.setNoteText(oldNoteText);
                            mAdapter.notifyItemsChanged();
                        }
                    });
        } else {
            // Without reading info a comment cannot be synced, so the change is undone at once and
            // the list is not notified.
            thought.setPublic(oldIsPublic);
            thought.setNoteText(oldNoteText);
        }

    }

}
