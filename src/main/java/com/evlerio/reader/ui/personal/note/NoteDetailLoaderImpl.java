/*
 * Loads the notes for one book and hands them to a NoteDetailScene callback. It first fetches the
 * book's reading info from DkCloudStorage; books flagged as Evlerio books also have their user
 * ideas fetched and wrapped as DkCloudIdea. process merges the comment annotations from the
 * reading info with those ideas and orders them by start position. Each path ends with onLoaded
 * then onComplete on success, or onFail then onComplete on failure, so onComplete is always the
 * last call.
 */
package com.evlerio.reader.ui.personal.note;

import com.evlerio.reader.domain.cloud.DkCloudAnnotation;
import com.evlerio.reader.domain.cloud.DkCloudComment;
import com.evlerio.reader.domain.cloud.DkCloudIdea;
import com.evlerio.reader.domain.cloud.DkCloudReadingInfo;
import com.evlerio.reader.domain.cloud.DkCloudRefPos;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.cloud.DkCloudThought;
import com.evlerio.reader.domain.store.DkCloudIdeaInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class NoteDetailLoaderImpl implements NoteDetailScene.NoteDetailLoader {
    @Override
    public void onLoadNodeDetail(final String bookId, final String bookRevision, final boolean isEvlerioBook, int row, int count, final NoteDetailScene.NoteDetailLoader.Callback callback) {
        DkCloudStorage.get().getNoteInfo(
                bookId,
                bookRevision,
                isEvlerioBook,
                new DkCloudStorage.FetchReadingNoteInfoHandler() {
                    @Override
                    public void onFetchReadingNoteInfoOk(final DkCloudReadingInfo serverReadingInfo) {
                        // This branch uses the server's isEvlerioBook flag, not the argument. Only
                        // such books have ideas fetched.
                        if (serverReadingInfo.getIsEvlerioBook()) {
                            DkCloudStorage.get().getUserIdeas(bookId, 2, new DkCloudStorage.FetchUserIdeasHandler() {
                                @Override
                                public void onFetchUserIdeasOk(LinkedList<DkCloudIdeaInfo> linkedList) {
                                    LinkedList<DkCloudIdea> myIdeaAnnotationList = new LinkedList<DkCloudIdea>();
                                    for (DkCloudIdeaInfo info : linkedList) {
                                        // Each idea is stamped with the book revision, kernel
                                        // version and cloud version from the server reading info.
                                        myIdeaAnnotationList.add(new DkCloudIdea(serverReadingInfo.getBookRevision(),
                                                serverReadingInfo.getKernelVersion(), serverReadingInfo.getCloudVersion(), info));
                                    }
                                    callback.onLoaded(serverReadingInfo, process(serverReadingInfo, myIdeaAnnotationList));
                                    callback.onComplete();
                                }

                                @Override
                                public void onFetchUserIdeasError(String error) {
                                    callback.onFail();
                                    callback.onComplete();
                                }
                            });
                            // Returns so the plain onLoaded below does not also run; the idea
                            // handler finishes the callback instead.
                            return;
                        }
                        // Books that are not Evlerio books get only their comment annotations.
                        callback.onLoaded(serverReadingInfo, process(serverReadingInfo, null));
                        callback.onComplete();
                    }

                    @Override
                    public void onFetchReadingNoteInfoError(String error) {
                        // If the reading info fails, a Evlerio book still shows its ideas. onLoaded
                        // receives null info, and the ideas get empty revision strings and cloud
                        // version 0.
                        if (isEvlerioBook) {
                            DkCloudStorage.get().getUserIdeas(bookId, 2, new DkCloudStorage.FetchUserIdeasHandler() {
                                @Override
                                public void onFetchUserIdeasOk(LinkedList<DkCloudIdeaInfo> linkedList) {
                                    LinkedList<DkCloudIdea> myIdeaAnnotationList = new LinkedList<DkCloudIdea>();
                                    for (DkCloudIdeaInfo info : linkedList) {
                                        myIdeaAnnotationList.add(new DkCloudIdea("", "", 0, info));
                                    }
                                    callback.onLoaded(null, process(null, myIdeaAnnotationList));
                                    callback.onComplete();
                                }

                                @Override
                                public void onFetchUserIdeasError(String error) {
                                    callback.onFail();
                                    callback.onComplete();
                                }
                            });
                        } else {
                            // Without reading info, other books have nothing to show and report
                            // failure.
                            callback.onFail();
                            callback.onComplete();
                        }
                    }
                });
    }

    /**
     * Either argument may be null: null reading info yields only the ideas, and a null list yields
     * only the comments, so the result is never null.
     */
    private List<DkCloudThought> process(DkCloudReadingInfo dkCloudReadingInfo, List<DkCloudIdea> myIdeaAnnotationList) {
        ArrayList<DkCloudThought> tmp = new ArrayList<>();
        if (dkCloudReadingInfo != null) {
            for (DkCloudAnnotation a : dkCloudReadingInfo.getAnnotations()) {
                // Only comment annotations are kept; other annotation types in the reading info
                // are dropped.
                if(a instanceof DkCloudComment) {
                    tmp.add((DkCloudComment)a );
                }
            }
        }
        if (myIdeaAnnotationList != null) {
            tmp.addAll(myIdeaAnnotationList);
        }
        // Collections.sort is stable, so entries at the same position keep their insertion order,
        // with comments before ideas.
        Collections.sort(tmp, new Comparator<DkCloudThought>() {
            @Override
            public int compare(DkCloudThought lhs, DkCloudThought rhs) {
                DkCloudRefPos first = lhs.getStartPos();
                DkCloudRefPos second = rhs.getStartPos();
                // Positions that are neither before nor after each other compare as equal and
                // return 0.
                if (first.isBefore(second)) return -1;
                if (first.isAfter(second)) return 1;
                return 0;
            }
        });
        return tmp;
    }
}
