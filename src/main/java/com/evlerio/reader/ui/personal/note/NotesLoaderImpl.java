/*
 * Fetches the user's note-book summaries through DkUserReadingNotesManager, wraps each record in a
 * NoteRenderAdapter and hands the list to the scene's callback. Each adapter later fills one list
 * row, loading a cover image by URL or showing a file-format icon, and on a tap looks up the
 * purchased store book to build a NoteInfo. mNoteBookInfos is replaced by each fetched batch, so
 * it holds only the latest page.
 */
package com.evlerio.reader.ui.personal.note;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.evlerio.common.FileTypeRecognizer;
import com.evlerio.reader.domain.cloud.DkCloudNoteBookInfo;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.domain.cloud.DkUserReadingNotesManager;
import com.evlerio.reader.ui.bookshelf.FileTypeIconResolver;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotesLoaderImpl implements NoteHomeScene.NotesLoader {
    private final Context mContext;

    private ArrayList<DkCloudNoteBookInfo> mNoteBookInfos;

    public NotesLoaderImpl(Context context) {
        mContext = context;
    }

    @Override
    public void onLoadNotes(boolean isAppend, final Callback callback) {
        // isAppend is passed straight through, and the first argument is always true.
        DkUserReadingNotesManager.get().queryNotes(true, isAppend, new DkUserReadingNotesManager.FetchReadingNoteHandler() {
            @Override
            public void onFetchReadingNoteOk(DkCloudNoteBookInfo[] dkCloudNoteBookInfos, boolean hasMore) {
                // While more pages remain, an empty batch produces no onLoaded call at all. On the
                // last page onLoaded runs even for zero records, and because its append argument
                // is then false, the scene empties its list.
                if (hasMore) {
                    mNoteBookInfos = new ArrayList<>(Arrays.asList(dkCloudNoteBookInfos));
                    if (mNoteBookInfos.size() > 0) {
                        // The second argument is always false, and the third carries the fetch's
                        // hasMore flag, which the scene reads as its append flag.
                        callback.onLoaded(convertToRender(mNoteBookInfos), false, hasMore);
                    }
                } else {
                    mNoteBookInfos = new ArrayList<>(Arrays.asList(dkCloudNoteBookInfos));
                    callback.onLoaded(convertToRender(mNoteBookInfos), false, hasMore);
                }
                // Reached after either branch, reopening the scene's loading guard.
                callback.onComplete();
            }

            @Override
            public void onFetchReadingNoteError(String error) {
                // onFail is followed by onComplete so the scene's guard is cleared on errors too.
                callback.onFail();
                callback.onComplete();
            }
        });
    }

    private List<NoteHomeScene.NoteRender> convertToRender(ArrayList<DkCloudNoteBookInfo> dkCloudNoteBookInfos) {
        List<NoteHomeScene.NoteRender> renderList = new ArrayList<>(dkCloudNoteBookInfos.size());
        for (DkCloudNoteBookInfo noteBookInfo : dkCloudNoteBookInfos) {
            renderList.add(new NoteRenderAdapter(noteBookInfo));
        }
        return renderList;
    }


    private class NoteRenderAdapter extends NoteHomeScene.NoteRender {
        private final DkCloudNoteBookInfo mNoteBookInfo;

        private NoteRenderAdapter(DkCloudNoteBookInfo info) {
            mNoteBookInfo = info;
        }

        @Override
        void onRender(NoteHomeScene.ViewHolder holder) {
            // Books flagged by isEvlerioBookNote load their cover from a URL; other books show an
            // icon for their file format.
            if (mNoteBookInfo.isEvlerioBookNote()) {
                String coverUrl = mNoteBookInfo.getBookCoverUrl();
                // Glide loads the image asynchronously and sets it on the row's cover view when it
                // is ready.
                Glide.with(mContext).load(coverUrl).into(holder.getCover());

                holder.getTitle().setText(mNoteBookInfo.getTitle());
            } else {
                // getFileType maps the format string to one of three icons, and any other value
                // gets the unsupported icon.
                String extra = mNoteBookInfo.getBookFormat();
                FileTypeRecognizer.FileType fileType = getFileType(extra);
                holder.getCover().setImageDrawable(mContext.getResources().getDrawable(FileTypeIconResolver.getFileCoverIconResourceId(fileType)));
            }
            holder.getTitle().setText(mNoteBookInfo.getTitle());
            holder.getNotesCount().setText(String.format("共有%s条想法", mNoteBookInfo.getAnnotationCount()));
            holder.getTime().setText(String.format(mContext.getString(R.string.personal__reading_note_item_view__date),
                    ReaderUi.formatDate(mContext, mNoteBookInfo.getLastDate().getTime())));
        }

        @Override
        NoteInfo getNoteBookInfo() {
            // Looked up on every tap; if the lookup yields null, NoteInfo falls back to the
            // note-book record for the title and uuid.
            DkCloudStoreBook storeBook = DkCloudStorage.get().getPurchasedBook(mNoteBookInfo.getBookUuid());
            return new NoteInfo(mNoteBookInfo, storeBook);
        }

        private FileTypeRecognizer.FileType getFileType(String format) {
            // Only exact all-upper or all-lower spellings match, so "Epub" or "Pdf" stays
            // UNSUPPORTED.
            FileTypeRecognizer.FileType fileType = FileTypeRecognizer.FileType.UNSUPPORTED;
            if (format.equals("EPUB") || format.equals("epub")) {
                fileType = FileTypeRecognizer.FileType.EPUB;
            } else if (format.equals("TXT") || format.equals("txt")) {
                fileType = FileTypeRecognizer.FileType.TXT;
            } else if (format.equals("PDF") || format.equals("pdf")) {
                fileType = FileTypeRecognizer.FileType.PDF;
            }
            return fileType;
        }
    }

}
