/*
 * Shows the public ideas readers have left on one chapter of a book, and lets the user post a new
 * idea and reply to, like or report existing ones. The constructor builds a DkWebListView inside a
 * DkListPager and wires the editor view: a click takes text from the current page, opens an
 * IdeaInputDialog and posts the result through ReadingFeature. ChapterIdeasAdapter fills the
 * shared mItems list from DkCloudStorage in pages of SUGGEST_COUNT. After a comment page closes,
 * it can refetch the single row at mUpdateIndex. Each row wires its own network callbacks, which
 * change the same DkCloudIdeaItemInfo objects held in mItems and redraw the affected views.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Color;
import android.graphics.Point;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Idea;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.domain.store.DkCloudIdeaItemInfo;
import com.evlerio.reader.domain.store.DkCommentReply;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.ui.general.DkGeneralFaceView;
import com.evlerio.reader.ui.general.DkListPager;
import com.evlerio.reader.ui.general.DkTextView;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.reader.ui.general.PinView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.SpirtDialogBox;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.reader.ui.personal.StatusBarController;
import com.evlerio.readercore.R;

import java.util.LinkedList;
import java.util.TimeZone;

/**
 * Full-page controller for a chapter's ideas. It keeps the page anchor it was opened on so that
 * going back can return the reader to that page.
 */
public class ChapterIdeasController extends StatusBarController {
    private final ReadingFeature mReadingFeature;
    private final PageHeaderView mHeaderView;
    private final DkWebListView mListView;
    private final DkListPager mListPager;
    private final String mBookId;
    /**
     * Chapter whose ideas are requested. Every getIdeaList call in the adapter passes it with
     * mBookId.
     */
    private final long mChapterIndex;
    /**
     * When true, the first two rows (indexes 0 and 1) get the hot badge and an indented first
     * line.
     */
    private final boolean mInHotRange;
    /**
     * Backing store for the adapter, filled and replaced only by ChapterIdeasAdapter callbacks.
     * Row listeners read and change its elements in place, so a row change sticks across view
     * recycling.
     */
    private final LinkedList<DkCloudIdeaItemInfo> mItems = new LinkedList<DkCloudIdeaItemInfo>();
    /**
     * Page shown when the controller was created. It may be null, and onBack then skips the
     * return-to-page step.
     */
    private final PageAnchor mCurrPageAnchor;
    /**
     * Page size for loading ideas. A fetch that returns exactly this many rows is taken to mean
     * more may follow.
     */
    private static final int SUGGEST_COUNT = 15;

    public ChapterIdeasController(ManagedContextBase context, String bookId, long chapterIndex, boolean inHotRange, PageAnchor currPageAnchor) {
        super(context, true);
        setContentView(R.layout.reading__chapter_ideas_view);
        mReadingFeature = getContext().queryFeature(ReadingFeature.class);
        mBookId = bookId;
        mChapterIndex = chapterIndex;
        mCurrPageAnchor = currPageAnchor;
        mInHotRange = inHotRange;
        mHeaderView = findViewById(R.id.reading__chapter_ideas_view__header);
        // The list view is created in code rather than inflated; it is handed to the pager, which
        // hosts it in the layout.
        mListView = new DkWebListView(getContext());
        mListView.setAdapter(new ChapterIdeasAdapter());
        mListView.setBackgroundColor(0xffffffff);
        mListView.setNumColumns(1);
        mListView.setRowDivider(R.drawable.reading__chapter_ideas_view__divider);
        mListPager = findViewById(R.id.reading__chapter_ideas_view__content);
        mListPager.setListView(mListView);
        mHeaderView.setLeftTitle(R.string.reading__reading_chapter_end_view__header);
        // The editor is cast to TextView here, so the layout must declare a TextView (or subclass)
        // under this id.
        final View editorView = findViewById(R.id.reading__chapter_ideas_view__editor);
        ((TextView)editorView).setText(mReadingFeature.getIdeaHint());
        // The editor's height is only known after layout. Padding the list's bottom by that height
        // keeps the last rows from ending under the editor.
        UiUtils.runAfterLayout(editorView, new Runnable() {
            @Override
            public void run() {
                mListView.setListPadding(0, 0, 0, editorView.getHeight());
            }
        });
        editorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Posting works in three steps. Take up to 100 characters of page text as the
                    // quoted sample, open the input dialog, then on confirm build an Idea anchored
                    // to that page and send it through ReadingFeature.
                    Document document = mReadingFeature.getDocument();
                    PageAnchor pageAnchor = mCurrPageAnchor;
                    // The first try reads the text of the page the controller was opened on.
                    String sample = document.getPageDrawable(currPageAnchor).getTextContent();
                    // A page with no text (for example an image-only page) falls back to the
                    // previous page. That anchor must be made strong before its drawable can be
                    // read, and the wait is bounded by waitForStrong(100); if the wait fails,
                    // sample stays empty.
                    if (TextUtils.isEmpty(sample)) {
                        pageAnchor = document.getPrevPageAnchor(pageAnchor);
                        document.makeAnchorStrong(pageAnchor);
                        if (pageAnchor.waitForStrong(100)) {
                            sample = document.getPageDrawable(pageAnchor).getTextContent();
                        }
                    }
                    // Neither page produced text, so posting is refused with a failure toast and
                    // no dialog opens.
                    if (TextUtils.isEmpty(sample)) {
                        DkToast.makeText(getContext(), "发表失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Samples longer than 100 characters are clipped. For a 250-character page,
                    // the sample becomes its first 100 characters plus "...", 103 characters in
                    // all.
                    if (sample.length() > 100) {
                        sample = sample.substring(0, 100) + "...";
                    }
                    // Effectively final copies are needed because the dialog callbacks below
                    // capture them, and pageAnchor may have moved to the previous page.
                    final PageAnchor finalPageAnchor = pageAnchor;
                    final String finalSample = sample;
                    // The dialog starts with the user's saved note-privacy preference, and its
                    // listener receives the note text and chosen visibility.
                    final IdeaInputDialog ideaInputDialog = new IdeaInputDialog(getContext(), "", sample, "", true, PersonalPrefs.get().getReadingNotePrivacy(), false, false, "chapter_end_editor", new IdeaInputDialog.addIdeaListener() {
                        @Override
                        public void addNote(String noteText, boolean isPublic) {
                            // Page anchors are converted to permanent anchors and cast to
                            // EpubCharAnchor. The idea therefore records character positions that
                            // stay valid when the page layout changes.
                            EpubCharAnchor startAnchor = (EpubCharAnchor) document.getPermanentAnchor(finalPageAnchor.getStartAnchor());
                            EpubCharAnchor endAnchor = (EpubCharAnchor) document.getPermanentAnchor(finalPageAnchor.getEndAnchor());
                            // Current time shifted by the default time zone's raw offset
                            long date = System.currentTimeMillis() - TimeZone.getDefault().getRawOffset();
                            // The same timestamp goes into both the added and modified dates, so a
                            // new idea starts unmodified.
                            Idea idea = (Idea) Annotation.newIdea(null);
                            idea.setBookId(mReadingFeature.getReadingBook().getItemId());
                            idea.setSample(finalSample);
                            idea.setAddedDate(date);
                            idea.setModifiedDate(date);
                            idea.setNoteText(noteText);
                            idea.setStartAnchor(startAnchor);
                            idea.setEndAnchor(endAnchor);
                            idea.setPublic(isPublic);
                            // The list reloads from the first page only when addIdea reports back,
                            // so the new idea can appear among the fetched rows.
                            mReadingFeature.addIdea(idea, new ParamRunnable<String>() {
                                @Override
                                public void run(String param) {
                                    mListView.refresh(true);
                                }
                            });
                            // Both the confirm and the cancel path call unlockVisible, so each way
                            // of closing the dialog takes the same step.
                            mReadingFeature.unlockVisible();
                        }

                        @Override
                        public void cancel() {
                            mReadingFeature.unlockVisible();
                        }
                    });
                    ideaInputDialog.show();
                } catch (Throwable throwable) {
                    DkToast.makeText(getContext(), "发表失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        mReadingFeature.setRunOnBack(null);
    }

    @Override
    protected void onActive(boolean isFirst) {
        super.onActive(isFirst);
        // Only the first activation loads the list. Later activations keep the rows and scroll
        // state already loaded.
        if (isFirst) {
            mListView.refresh(true);
        }
    }

    @Override
    protected boolean onBack() {
        // Without a starting anchor there is no page to return to, so back is handled by the base
        // class alone.
        if (mCurrPageAnchor == null) {
            return super.onBack();
        }
        // If the reader moved, for example by tapping a sample that jumped to another page, the
        // reader is sent back to the page the controller was opened on before the base back
        // handling runs.
        if (!mCurrPageAnchor.equals(mReadingFeature.getCurrentPageAnchor())) {
            mReadingFeature.gotoPage(mCurrPageAnchor);
        }
        return super.onBack();
    }

    /**
     * Adapter for the shared mItems list. It pages ideas in from DkCloudStorage and binds each
     * idea to a row view with like, report, reply, expand and jump-to-sample actions.
     */
    private class ChapterIdeasAdapter extends DkWebListView.ListAdapter {
        /**
         * Row offset refetched by onLoadItemUpdates. Comment-page callbacks set it to their row's
         * index just before asking the list to refresh.
         */
        private int mUpdateIndex = 0;

        @Override
        protected void onClearAllItems() {
            mItems.clear();
        }

        @Override
        protected void onLoadMoreItems(int nextToLoadIndex) {
            // The next page starts at the current item count. With 15 rows loaded, the request
            // asks for offset 15 with a count of SUGGEST_COUNT.
            DkCloudStorage.get().getIdeaList(mBookId, mChapterIndex, 2, getItemCount(), SUGGEST_COUNT, new DkCloudStorage.FetchReadingIdeasHandler() {
                @Override
                public void onFetchReadingIdeasOk(LinkedList<DkCloudIdeaItemInfo> result) {
                    mItems.addAll(result);
                    // A full page (15 rows) leaves more to load, and a short page such as 7 rows
                    // ends paging.
                    notifyLoadingDone(result.size() == SUGGEST_COUNT);
                }

                @Override
                public void onFetchReadingIdeasError(String error) {
                    notifyLoadingError();
                }
            });
        }

        @Override
        protected boolean onLoadItemUpdates() {
            // Refetches only one idea, at mUpdateIndex, so a row can pick up changed likes or
            // comments without reloading the whole list.
            DkCloudStorage.get().getIdeaList(mBookId, mChapterIndex, 2, mUpdateIndex, 1, new DkCloudStorage.FetchReadingIdeasHandler() {
                @Override
                public void onFetchReadingIdeasOk(LinkedList<DkCloudIdeaItemInfo> result) {
                    // The row is replaced only if the server returned something and the index is
                    // still inside the list. If the list shrank, the result is dropped.
                    if (!result.isEmpty() && mUpdateIndex < mItems.size()) {
                        mItems.remove(mUpdateIndex);
                        mItems.add(mUpdateIndex, result.get(0));
                    }
                    // Passing the current MORE_TO_LOAD state back keeps paging as it was. A
                    // single-row update neither ends nor reopens paging.
                    notifyLoadingDone(getListState() == DkWebListView.ListState.MORE_TO_LOAD ? true : false);
                }

                @Override
                public void onFetchReadingIdeasError(String error) {
                    // A failed single-row refetch is reported as done rather than as an error, so
                    // the list keeps its old row and paging state.
                    notifyLoadingDone(getListState() == DkWebListView.ListState.MORE_TO_LOAD ? true : false);
                }
            });
            // Returning true tells the list view that an update load was started and will finish
            // through notifyLoadingDone.
            return true;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int index) {
            return mItems.get(index);
        }

        @Override
        public View getItemView(int index, View convertView, ViewGroup parent) {
            // Recycled views are reused as they are. initItemView resets every visibility,
            // listener and text it touches, so nothing from a previous row is left behind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.reading__chapter_idea_item_view, parent, false);
            }
            initItemView(convertView, index, mItems.get(index));
            return convertView;
        }

        /**
         * Binds one row of the list. Every listener captures the row's DkCloudIdeaItemInfo, so a
         * change made by a network callback goes to the item in mItems and survives rebinding.
         */
        private void initItemView(View itemView, final int index, final DkCloudIdeaItemInfo ideaItemInfo) {
            final DkGeneralFaceView avatar = itemView.findViewById(R.id.reading__chapter_idea_item_view__avatar);
            avatar.setUser(ideaItemInfo.mUser);
            View vip = itemView.findViewById(R.id.reading__chapter_idea_item_view__vip);
            // INVISIBLE rather than GONE keeps the badge's space, so the nickname does not move
            // between VIP and non-VIP rows.
            if (ideaItemInfo.mUser.mIsVip) {
                vip.setVisibility(View.VISIBLE);
            } else {
                vip.setVisibility(View.INVISIBLE);
            }
            TextView nickname = itemView.findViewById(R.id.reading__chapter_idea_item_view__nickname);
            nickname.setText(ideaItemInfo.mUser.mNickName);
            final ImageView like = itemView.findViewById(R.id.reading__chapter_idea_item_view__like);
            final TextView likeCount = itemView.findViewById(R.id.reading__chapter_idea_item_view__like_count);
            like.setImageResource(ideaItemInfo.mLiked ? R.drawable.reading__idea_present_item_view__liked : R.drawable.reading__idea_present_item_view__dislike);
            likeCount.setText(String.valueOf(ideaItemInfo.mLikeCount));
            final View.OnClickListener likeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request asks for the opposite of the current like state. Local state
                    // changes only in the success callback, so a failed request leaves the row
                    // unchanged.
                    DkCloudStorage.get().updateLikeStatus(ideaItemInfo.mIdeaId, !ideaItemInfo.mLiked, new DkCloudStorage.ReportErrorHandler() {
                        @Override
                        public void onReportErrorOk() {
                            // Flip the flag first, then adjust the count by its new value. For
                            // example, unliked with a count of 4 becomes liked with a count of 5,
                            // and a second tap returns to unliked with 4.
                            ideaItemInfo.mLiked = !ideaItemInfo.mLiked;
                            ideaItemInfo.mLikeCount += ideaItemInfo.mLiked ? 1 : -1;
                            like.setImageResource(ideaItemInfo.mLiked ? R.drawable.reading__idea_present_item_view__liked : R.drawable.reading__idea_present_item_view__dislike);
                            likeCount.setText(String.valueOf(ideaItemInfo.mLikeCount));
                        }

                        @Override
                        public void onReportErrorError(String error) {
                            // An empty error string shows no toast, so the tap fails silently.
                            if (!TextUtils.isEmpty(error)) {
                                DkToast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            };
            // One long-click handler serves most parts of the row, so a long press on any of them
            // opens the same single-entry report dialog.
            final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final SpirtDialogBox dialogBox = new SpirtDialogBox(getContext());
                    dialogBox.addItem(R.string.reading__reading_idea_present_view__report);
                    dialogBox.setOnItemClickListener(new SpirtDialogBox.ItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            // The idea is looked up in mItems by the row index at the moment the
                            // report is chosen, not through the captured ideaItemInfo.
                            DkCloudStorage.get().reportIdea(mItems.get(index).mIdeaId, new DkCloudStorage.ReportErrorHandler() {
                                @Override
                                public void onReportErrorOk() {
                                    DkToast.makeText(getContext(), R.string.reading__reading_idea_present_view__report_success, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onReportErrorError(String error) {
                                    if (!TextUtils.isEmpty(error)) {
                                        DkToast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                    dialogBox.show();
                    return true;
                }
            };
            like.setOnClickListener(likeListener);
            likeCount.setOnClickListener(likeListener);
            like.setOnLongClickListener(longClickListener);
            likeCount.setOnLongClickListener(longClickListener);
            PinView sample = itemView.findViewById(R.id.reading__chapter_idea_item_view__sample);
            sample.setPinResource(R.drawable.reading__chapter_idea_item_view__pin);
            // The pin is padded by 9dp on every side. Its vertex is placed 2dp by 3.5dp from the
            // corner, converted to pixels for the current density.
            int padding = UiUtils.dip2px(getContext(), 9);
            sample.setPinPadding(padding, padding, padding, padding);
            sample.setPinVertex(new Point(ReaderUi.dip2px(getContext(), 2), ReaderUi.dip2px(getContext(), 3.5f)));
            sample.setPinBackground(R.drawable.reading__chapter_idea_item_view__pin_bg);
            // Ideas without quoted text hide the sample block completely, and only rows with a
            // sample get the jump listener.
            if (TextUtils.isEmpty(ideaItemInfo.mRefContent)) {
                sample.setVisibility(View.GONE);
            } else {
                sample.setVisibility(View.VISIBLE);
                sample.setText(ideaItemInfo.mRefContent);
                sample.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Jumps the reader to the quoted passage, then detaches this page. The
                        // run-on-back callback pushes this controller again when the reader goes
                        // back. onAttachToStub then clears that callback.
                        mReadingFeature.gotoPage(ideaItemInfo.mStartAnchor);
                        final ChapterIdeasController controller = ChapterIdeasController.this;
                        mReadingFeature.setRunOnBack(new Runnable() {
                            @Override
                            public void run() {
                                getContext().queryFeature(ReaderFeature.class).pushPageSmoothly(controller, null);
                            }
                        });
                        requestDetach();
                    }
                });
                sample.setOnLongClickListener(longClickListener);
            }
            final View content = itemView.findViewById(R.id.reading__chapter_idea_item_view__content);
            final DkTextView contentText = itemView.findViewById(R.id.reading__chapter_idea_item_view__content_text);
            final View hot = itemView.findViewById(R.id.reading__chapter_idea_item_view__hot);
            // Only indexes 0 and 1 can carry the hot badge. The 3f first-line indent applies only
            // when the badge is shown, and other rows reset it to 0 because the view may be
            // recycled.
            if (mInHotRange && index < 2) {
                hot.setVisibility(View.VISIBLE);
                contentText.setFirstLineIndent(3f);
            } else {
                hot.setVisibility(View.GONE);
                contentText.setFirstLineIndent(0f);
            }
            final View expander = itemView.findViewById(R.id.reading__chapter_idea_item_view__content_expander);
            expander.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expanded state is stored on the item, not the view, so a row stays expanded
                    // when it scrolls away and is rebound.
                    ideaItemInfo.mExpanded = true;
                    expander.setVisibility(View.INVISIBLE);
                    contentText.setMaxLines(Integer.MAX_VALUE);
                }
            });
            expander.setOnLongClickListener(longClickListener);
            // Collapsed rows show at most 3 lines. Expanded rows have no line limit.
            if (!ideaItemInfo.mExpanded) {
                contentText.setMaxLines(3);
            } else {
                contentText.setMaxLines(Integer.MAX_VALUE);
            }
            contentText.setText(ideaItemInfo.mIdeaContent);
            contentText.setGravity(Gravity.FILL_HORIZONTAL);
            contentText.setLineGap(1.6);
            contentText.setEndingEllipsisBlank(true);
            // Truncation is only known once the text has been laid out, so the expander's
            // visibility is decided just before drawing. A collapsed text that fits in 3 lines
            // keeps the expander hidden.
            UiUtils.runPreDraw(contentText, new Runnable() {
                @Override
                public void run() {
                    if (contentText.isContentTruncated()) {
                        expander.setVisibility(View.VISIBLE);
                    } else {
                        expander.setVisibility(View.INVISIBLE);
                    }
                }
            });
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the content opens a reply dialog addressed to the idea's author. The
                    // item is read from mItems at tap time.
                    final DkCloudIdeaItemInfo item = mItems.get(index);
                    String hint = String.format(getContext().getResources().getString(R.string.reading__idea_input_view__reply), item.mUser.mNickName);
                    final IdeaInputDialog ideaInputDialog = new IdeaInputDialog(getContext(), hint, "", "", false, false, true, false, "chapter_end_comment", new IdeaInputDialog.addIdeaListener() {
                        @Override
                        public void addNote(final String commentText, boolean isPublic) {
                            // Without an idea id there is nothing to reply to, so a failure toast
                            // is shown and no request is sent.
                            if (TextUtils.isEmpty(item.mIdeaId)) {
                                DkToast.makeText(getContext(), "回复失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            String ideaId = item.mIdeaId;
                            DkCloudStorage.get().createIdeaComment(ideaId, commentText, new DkCloudStorage.ReportErrorHandler() {
                                @Override
                                public void onReportErrorOk() {
                                    // On success, a local reply built from the signed-in user and
                                    // the typed text is put first, and the count is raised by one.
                                    // The row then shows the new reply as its first comment
                                    // without a refetch.
                                    DkCommentReply reply = new DkCommentReply();
                                    reply.mUser.copy(AccountManager.get().getMiUser());
                                    reply.mContent = commentText;
                                    item.mIdeaComments.add(0, reply);
                                    item.mCommentCount ++;
                                    mListView.getAdapter().notifyItemsChanged();
                                }

                                @Override
                                public void onReportErrorError(String error) {
                                    if (!TextUtils.isEmpty(error)) {
                                        DkToast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }

                        @Override
                        public void cancel() { }
                    });
                    ideaInputDialog.show();
                }
            });
            content.setOnLongClickListener(longClickListener);

            final View divider = itemView.findViewById(R.id.reading__chapter_idea_item_view__divider);
            final TextView oneComment = itemView.findViewById(R.id.reading__chapter_idea_item_view__comment);
            final TextView moreComment = itemView.findViewById(R.id.reading__chapter_idea_item_view__comment_count);
            // With no comments, the divider, the first-comment line and the count line are all
            // hidden. Otherwise all three show, with the first comment in the list as the preview.
            if (ideaItemInfo.mIdeaComments.size() == 0) {
                divider.setVisibility(View.GONE);
                oneComment.setVisibility(View.GONE);
                moreComment.setVisibility(View.GONE);
            } else {
                oneComment.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                moreComment.setVisibility(View.VISIBLE);
                DkCommentReply commentReply = ideaItemInfo.mIdeaComments.get(0);
                genText(oneComment, commentReply);
                moreComment.setText(String.format(getString(R.string.reading__reading_idea_present_view__open_comment), ideaItemInfo.mCommentCount));
                final View.OnClickListener openListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the idea's comment page in a web controller. runBeforeDetach sets
                        // mUpdateIndex to this row's index and refreshes the list when that page
                        // closes.
                        final StorePageController controller = new StorePageController(getContext());
                        controller.loadUrl(DkServerUriConfig.get().getIdeaCommentUrl(ideaItemInfo.mIdeaId));
                        controller.runBeforeDetach(new Runnable() {
                            @Override
                            public void run() {
                                mUpdateIndex = index;
                                mListView.refresh(false);
                            }
                        });
                        getContext().queryFeature(ReaderFeature.class).pushPageSmoothly(controller, null);
                    }
                };
                oneComment.setOnClickListener(openListener);
                moreComment.setOnClickListener(openListener);
                oneComment.setOnLongClickListener(longClickListener);
                moreComment.setOnLongClickListener(longClickListener);
            }
            itemView.setOnLongClickListener(longClickListener);
        }

        /**
         * Layout variant of row binding with simpler content. It has no avatar or VIP badge, a
         * plain-text sample with a separator line, content capped at 2 lines with no expander, and
         * an IdeaDetailController opened from the row, content and comment count instead of the
         * reply dialog and web comment page.
         */
        private void initItemViewForEInk(View itemView, final int index, final DkCloudIdeaItemInfo ideaItemInfo) {
            TextView nickname = itemView.findViewById(R.id.reading__chapter_idea_item_view__nickname);
            nickname.setText(ideaItemInfo.mUser.mNickName);
            final ImageView like = itemView.findViewById(R.id.reading__chapter_idea_item_view__like);
            final TextView likeCount = itemView.findViewById(R.id.reading__chapter_idea_item_view__like_count);
            like.setImageResource(ideaItemInfo.mLiked ? R.drawable.reading__idea_present_item_view__liked : R.drawable.reading__idea_present_item_view__dislike);
            likeCount.setText(String.valueOf(ideaItemInfo.mLikeCount));
            final View.OnClickListener likeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DkCloudStorage.get().updateLikeStatus(ideaItemInfo.mIdeaId, !ideaItemInfo.mLiked, new DkCloudStorage.ReportErrorHandler() {
                        @Override
                        public void onReportErrorOk() {
                            // Same toggle rule as the main binding: the flag flips first and the
                            // count follows its new value, only after the server accepts the
                            // change.
                            ideaItemInfo.mLiked = !ideaItemInfo.mLiked;
                            ideaItemInfo.mLikeCount += ideaItemInfo.mLiked ? 1 : -1;
                            like.setImageResource(ideaItemInfo.mLiked ? R.drawable.reading__idea_present_item_view__liked : R.drawable.reading__idea_present_item_view__dislike);
                            likeCount.setText(String.valueOf(ideaItemInfo.mLikeCount));
                        }

                        @Override
                        public void onReportErrorError(String error) {
                            if (!TextUtils.isEmpty(error)) {
                                DkToast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            };
            final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final SpirtDialogBox dialogBox = new SpirtDialogBox(getContext());
                    dialogBox.addItem(R.string.reading__reading_idea_present_view__report);
                    dialogBox.setOnItemClickListener(new SpirtDialogBox.ItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            DkCloudStorage.get().reportIdea(mItems.get(index).mIdeaId, new DkCloudStorage.ReportErrorHandler() {
                                @Override
                                public void onReportErrorOk() {
                                    DkToast.makeText(getContext(), R.string.reading__reading_idea_present_view__report_success, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onReportErrorError(String error) {
                                    if (!TextUtils.isEmpty(error)) {
                                        DkToast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                    dialogBox.show();
                    return true;
                }
            };
            like.setOnClickListener(likeListener);
            likeCount.setOnClickListener(likeListener);
            like.setOnLongClickListener(longClickListener);
            likeCount.setOnLongClickListener(longClickListener);
            TextView sample = itemView.findViewById(R.id.reading__chapter_idea_item_view__sample);
            View sampleLine = itemView.findViewById(R.id.reading__chapter_idea_item_view__sample_line);
            if (TextUtils.isEmpty(ideaItemInfo.mRefContent)) {
                sample.setVisibility(View.GONE);
                sampleLine.setVisibility(View.GONE);
            } else {
                sample.setVisibility(View.VISIBLE);
                sampleLine.setVisibility(View.VISIBLE);
                // Here the sample text goes into the reference format string before display,
                // instead of a pin view.
                sample.setText(String.format(getString(R.string.reading__idea_input_view__ref), ideaItemInfo.mRefContent));
                sample.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mReadingFeature.gotoPage(ideaItemInfo.mStartAnchor);
                        final ChapterIdeasController controller = ChapterIdeasController.this;
                        mReadingFeature.setRunOnBack(new Runnable() {
                            @Override
                            public void run() {
                                getContext().queryFeature(ReaderFeature.class).pushPageSmoothly(controller, null);
                            }
                        });
                        requestDetach();
                    }
                });
                sample.setOnLongClickListener(longClickListener);
            }

            View.OnClickListener detailListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the detail page closes, this row's index is stored in mUpdateIndex and
                    // the list refreshed, as on the web comment page.
                    final IdeaDetailController controller = new IdeaDetailController(getContext(), ideaItemInfo);
                    controller.runBeforeDetach(new Runnable() {
                        @Override
                        public void run() {
                            mUpdateIndex = index;
                            mListView.refresh(false);
                        }
                    });
                    getContext().queryFeature(ReaderFeature.class).pushPageSmoothly(controller, null);
                }
            };
            View content = itemView.findViewById(R.id.reading__chapter_idea_item_view__content);
            final DkTextView contentText = itemView.findViewById(R.id.reading__chapter_idea_item_view__content_text);
            final View hot = itemView.findViewById(R.id.reading__chapter_idea_item_view__hot);
            if (mInHotRange && index < 2) {
                hot.setVisibility(View.VISIBLE);
                contentText.setFirstLineIndent(3f);
            } else {
                hot.setVisibility(View.GONE);
                contentText.setFirstLineIndent(0f);
            }
            // Content here is always capped at 2 lines, with no truncation check or expand step.
            contentText.setMaxLines(2);
            contentText.setText(ideaItemInfo.mIdeaContent);
            contentText.setGravity(Gravity.FILL_HORIZONTAL);
            contentText.setLineGap(1.6);
            content.setOnClickListener(detailListener);
            content.setOnLongClickListener(longClickListener);

            TextView moreComment = itemView.findViewById(R.id.reading__chapter_idea_item_view__comment_count);
            // Only the comment count is shown. It is hidden when the item has no comments loaded.
            if (ideaItemInfo.mIdeaComments.size() == 0) {
                moreComment.setVisibility(View.GONE);
            } else {
                moreComment.setVisibility(View.VISIBLE);
                moreComment.setText(String.format(getString(R.string.reading__reading_idea_present_view__open_comment), ideaItemInfo.mCommentCount));
                moreComment.setOnClickListener(detailListener);
                moreComment.setOnLongClickListener(longClickListener);
            }

            itemView.setOnClickListener(detailListener);
            itemView.setOnLongClickListener(longClickListener);
        }

        /**
         * Builds a "nickname:content" line colored in two parts. The first span covers the
         * nickname and colon (length + 1), the second everything after it. For nickname "Ann" and
         * content "hi", the text is "Ann:hi", with spans at 0..4 and 4..6.
         */
        private void genText(TextView textView, DkCommentReply reply) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(reply.mUser.mNickName + ":" + reply.mContent);
            ForegroundColorSpan foregroundSpan1 = new ForegroundColorSpan(Color.parseColor("#999999"));
            ForegroundColorSpan foregroundSpan2 = new ForegroundColorSpan(Color.parseColor("#666666"));
            ssb.setSpan(foregroundSpan1, 0, reply.mUser.mNickName.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(foregroundSpan2, reply.mUser.mNickName.length() + 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(ssb);
        }
    }
}
