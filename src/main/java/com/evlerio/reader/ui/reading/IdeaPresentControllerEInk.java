/*
 * Shows other readers' ideas for one text range of an EPUB document and lets the user add their
 * own idea or note for that range. The constructor turns the given anchors into permanent anchors,
 * shows the quoted text, and sets up a paged list. The list's adapter fetches ideas from cloud
 * storage in batches of mSuggestCount into the shared mItems list. Tapping an item opens a detail
 * page and refetches that one entry when the page detaches; long-pressing offers a report action.
 * The comment button opens an input dialog that adds an idea when mType is 2 and otherwise creates
 * or edits a Comment annotation. While active, the controller listens for annotation changes on
 * the reading book and refreshes the list.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.ui.SystemUiMode;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Comment;
import com.evlerio.reader.domain.bookshelf.CommentColorManager;
import com.evlerio.reader.domain.bookshelf.Idea;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.domain.document.epub.EpubDocument;
import com.evlerio.reader.domain.document.epub.EpubTextAnchor;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DkCloudIdeaItemInfo;
import com.evlerio.reader.ui.general.DkListPager;
import com.evlerio.reader.ui.general.DkTextView;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.HorzLineDrawable;
import com.evlerio.reader.ui.general.SpirtDialogBox;
import com.evlerio.reader.ui.personal.StatusBarController;
import com.evlerio.readercore.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimeZone;

public class IdeaPresentControllerEInk extends StatusBarController implements Book.BookAnnotationListener {

    /**
     * Queried once in the constructor. It supplies the document, the annotations, the reading book
     * and the add, edit and merge operations used below.
     */
    private final EpubFeature mEpubFeature;

    /**
     * Page size for every list fetch except the single-entry refetch after a detail page closes. A
     * fetch that returns exactly this many items is taken to mean more may follow.
     */
    private final int mSuggestCount = 30;
    private final IdeaPresentAdapter mAdapter;
    private final DkWebListView mIdeasListView;
    /**
     * Backing list of the adapter, so a list position is an index into it. It is written by the
     * load callbacks, by the detail-page refetch and by addIdea, which inserts new ideas at the
     * front.
     */
    private final LinkedList<DkCloudIdeaItemInfo> mItems = new LinkedList<>();
    /**
     * Makes the scroll log in onScroll fire at most once for each instance of this controller.
     */
    private boolean mReported = false;

    /**
     * Permanent forms of the constructor's anchors. They are used for server queries and for new
     * ideas; the comment button uses the raw start and end arguments instead.
     */
    private final EpubCharAnchor mStartAnchor;
    private final EpubCharAnchor mEndAnchor;
    /**
     * The value 2 selects the page-idea path (log tag "page_idea", new Idea records). Any other
     * value takes the paragraph-comment path. It is also sent with every list query.
     */
    private final int mType;

    public IdeaPresentControllerEInk(final ManagedContextBase context,
            final EpubCharAnchor start, final EpubCharAnchor end, final int type) {
        super(context, true);

        mEpubFeature = getContext().queryFeature(EpubFeature.class);
        mStartAnchor = (EpubCharAnchor) mEpubFeature.getDocument().getPermanentAnchor(start);
        mEndAnchor = (EpubCharAnchor) mEpubFeature.getDocument().getPermanentAnchor(end);
        mType = type;

        setContentView(R.layout.reading__reading_idea_present_view);

        findViewById(R.id.reading__reading_idea_present_view__back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestDetach();
                    }
                }
        );

        ((TextView) findViewById(R.id.reading__reading_idea_present_view__sample))
                .setText(String.format(getString(R.string.reading__idea_input_view__ref),
                        mEpubFeature.getDocument().getTextContent(
                                mEpubFeature.getDocument()
                                        .getTextAnchor(mStartAnchor, mEndAnchor)
                        )));

        // The list is built in code with 25dp horizontal padding, a grey row divider and one
        // column. The page seeker below is attached to it.
        mIdeasListView = new DkWebListView(getContext());
        mIdeasListView.setPadding(UiUtils.dip2px(getContext(), 25), 0,
                UiUtils.dip2px(getContext(), 25), 0);
        mIdeasListView
                .setRowDivider(new HorzLineDrawable(getResources().getColor(R.color.general__shared__999999)));
        mIdeasListView.setNumColumns(1);
        mIdeasListView.setBackgroundColor(Color.WHITE);
        mAdapter = new IdeaPresentAdapter();
        mIdeasListView.setAdapter(mAdapter);
        mIdeasListView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView view, View itemView, final int index) {
                // The item is read before the detail page is pushed, so the detail page gets the
                // entry that was tapped.
                final DkCloudIdeaItemInfo item = (DkCloudIdeaItemInfo) mAdapter.getItem(index);
                IdeaDetailController detailController = new IdeaDetailController(getContext(), item);
                // Runs as the detail page detaches. It refetches only the entry at this index
                // (offset index, count 1) so that changes made on the detail page show up in the
                // list. For example, at index 3 the old entry is removed and the returned list is
                // inserted at 3. If the server returns nothing, the entry disappears from the
                // list.
                detailController.runBeforeDetach(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.getServerData(index, 1,
                                new DkCloudStorage.FetchReadingIdeasHandler() {
                                    @Override
                                    public void onFetchReadingIdeasOk(
                                            LinkedList<DkCloudIdeaItemInfo> items) {
                                        mItems.remove(index);
                                        mItems.addAll(index, items);
                                        // Passes false as the more-items flag, the same value the
                                        // error branches pass.
                                        mAdapter.notifyLoadingDone(false);
                                    }

                                    @Override
                                    public void onFetchReadingIdeasError(String error) {
                                        mAdapter.notifyLoadingDone(false);
                                    }
                                });
                    }
                });
                getContext().queryFeature(ReaderFeature.class)
                        .pushPageSmoothly(detailController, null);
            }
        });
        mIdeasListView.setOnItemLongPressListener(new HatGridView.OnItemLongPressListener() {
            @Override
            public void onItemLongPress(HatGridView view, View item, final int itemIndex) {
                // The dialog has only one item, the report action, so the itemNo given to the
                // click listener is not checked.
                SpirtDialogBox dialog = new SpirtDialogBox(getContext());
                dialog.addItem(R.string.reading__reading_idea_present_view__report);
                dialog.setOnItemClickListener(new SpirtDialogBox.ItemClickListener() {
                    @Override
                    public void onItemClick(int itemNo) {
                        // The idea id is read from mItems when the user picks the action, not when
                        // the long press happens.
                        DkCloudStorage.get().reportIdea(mItems.get(itemIndex).mIdeaId,
                                new DkCloudStorage.ReportErrorHandler() {
                                    @Override
                                    public void onReportErrorOk() {
                                        DkToast.makeText(getContext(),
                                                R.string.reading__reading_idea_present_view__report_success,
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onReportErrorError(String error) {
                                        // An error is shown only when the server returned a
                                        // non-empty message; otherwise the failure is silent.
                                        if (!TextUtils.isEmpty(error)) {
                                            DkToast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    }
                });
                dialog.show();
            }
        });
        ((DkListPager) findViewById(R.id.reading__reading_idea_present_view__page_seeker))
                .setListView(mIdeasListView);

        // Source tag for the scroll log and the input dialog: "page_idea" when mType is 2,
        // otherwise "para_idea".
        final String from = mType == 2 ? "page_idea" : "para_idea";
        mIdeasListView.setOnScrollListener(new Scrollable.OnScrollListener() {
            @Override
            public void onScrollStateChanged(
                Scrollable view, Scrollable.ScrollState oldState,
                Scrollable.ScrollState newState) {
            }

            @Override
            public void onScroll(Scrollable view, boolean stopped) {
                // Logs once, the first time scrolling stops while the viewport top is not 0,
                // meaning the user has scrolled away from the start of the list.
                if (stopped && view.getViewportBounds().top != 0 && !mReported) {
                    mReported = true;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("op", "sl");
                    params.put("fr", from);
                    AutoLogManager.get().onView(mIdeasListView, "reading__idea_present_view__content", params);
                }
            }
        });

        ((TextView) findViewById(R.id.reading__shared_input_view__comment_hint))
                .setHint(getContext().queryFeature(ReadingFeature.class).getIdeaHint());
        findViewById(R.id.reading__shared_input_view__comment)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This builds the text anchor from the raw constructor anchors, not from
                        // mStartAnchor and mEndAnchor.
                        final EpubDocument document = (EpubDocument) mEpubFeature.getDocument();
                        final EpubTextAnchor anchor = document.getTextAnchor(start, end);
                        String sample = document.getTextContent(anchor);
                        Comment comment = null;
                        LinkedList<Annotation> removeList = null;
                        // On the page-idea path, no Comment is looked up or created, so comment
                        // stays null. The sample is cut to 100 characters plus "...": a
                        // 150-character passage becomes its first 100 characters followed by the
                        // ellipsis.
                        if (mType == 2) {
                            if (sample.length() > 100) {
                                sample = sample.substring(0, 100) + "...";
                            }
                        } else {
                            // Finds the first Comment whose start and end anchors both equal the
                            // raw anchors. If one exists, it will be edited rather than created.
                            for (Annotation a : mEpubFeature.getAnnotations()) {
                                if (a instanceof Comment && a.getStartAnchor().equals(start)
                                        && a.getEndAnchor().equals(end)) {
                                    comment = (Comment) a;
                                    break;
                                }
                            }
                            // With no match, a new Comment is built: empty note text, the current
                            // highlight color, and anchors taken from the permanent text anchor.
                            // mergeComment returns the annotations to remove. A non-null
                            // removeList is what marks the comment as new later on.
                            if (comment == null) {
                                comment = (Comment) Annotation.newComment(null);
                                comment.setBookId(mEpubFeature.getReadingBook().getItemId());
                                comment.setNoteText("");
                                comment.setHighlightColor(
                                        CommentColorManager.get().getCurrentColor());
                                TextAnchor permanentAnchor = (TextAnchor) mEpubFeature.getDocument()
                                        .getPermanentAnchor(anchor);
                                comment.setStartAnchor(permanentAnchor.getStartAnchor());
                                comment.setEndAnchor(permanentAnchor.getEndAnchor());
                                removeList = mEpubFeature.mergeComment(comment);
                            }
                        }
                        // With no comment (the page-idea path), the default comes from personal
                        // prefs. Otherwise it uses the comment's public flag, and an unset flag
                        // counts as private because equalsValue(true) is false for it.
                        boolean privacy = comment == null ?
                                PersonalPrefs.get().getReadingNotePrivacy() :
                                comment.isPublic().equalsValue(true);

                        // Final copies so the anonymous listener below can capture the sample,
                        // remove list and comment.
                        final String finalSample = sample;
                        final LinkedList<Annotation> finalRemoveList = removeList;
                        final Comment finalComment = comment;
                        IdeaInputDialog dialog = new IdeaInputDialog(getContext(),
                                getString(R.string.reading__reading_menu_bottom_view__idea_editor_hint),
                                sample,
                                comment != null? comment.getNoteText() : "",
                                true,
                                privacy,
                                false,
                                false,
                                from,
                                new IdeaInputDialog.addIdeaListener() {
                            @Override
                            public void addNote(String text, boolean isPublic) {
                                if (mType == 2) {
                                    addIdea(text, finalSample, isPublic);
                                } else {
                                    // A null remove list means an existing comment was found. A
                                    // copy is taken before changing it, so editComment gets both
                                    // the new and the previous state.
                                    if (finalRemoveList == null) {
                                        Comment old = (Comment) finalComment.copy();
                                        // The public flag is written only when the user chose
                                        // public or the comment already had a value. A private
                                        // choice on a comment with no flag leaves the flag unset.
                                        if (isPublic || finalComment.isPublic().hasValue()) {
                                            finalComment.setPublicValue(isPublic);
                                        }
                                        finalComment.setNoteText(text);
                                        mEpubFeature.editComment(finalComment, old);
                                    } else {
                                        if (isPublic || finalComment.isPublic().hasValue()) {
                                            finalComment.setPublicValue(isPublic);
                                        }
                                        finalComment.setNoteText(text);
                                        // A new comment is added together with the annotations
                                        // that mergeComment marked for removal.
                                        mEpubFeature.addComment(finalComment, finalRemoveList);
                                    }
                                }
                            }

                            @Override
                            public void cancel() {

                            }
                        });
                        // The dialog opens without dimming the page behind it.
                        dialog.setDimAmount(0.0f);
                        dialog.show();
                    }
                });
    }

    @Override
    protected void onActive(boolean isAlive) {
        super.onActive(isAlive);

        // When the controller becomes active and alive, the list reloads and the controller
        // registers for book annotation changes. onDetachFromStub removes that registration.
        if (isAlive) {
            mIdeasListView.refresh(true);
            mEpubFeature.getReadingBook().addRefreshListener(this);
        }
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();

        mEpubFeature.getReadingBook().removeRefreshListener(this);
    }

    /**
     * Builds an Idea on the permanent anchors and hands it to the feature. When the callback
     * supplies the new server id, a local list entry is created for it.
     */
    private void addIdea(final String text, String sample, final boolean isPublic) {
        // Current time minus the default zone's raw offset, which ignores daylight saving. In a
        // zone at UTC+8 this subtracts 28,800,000 ms.
        long now = System.currentTimeMillis() - TimeZone.getDefault().getRawOffset();
        final Idea idea = (Idea) Annotation.newIdea(null);
        idea.setBookId(mEpubFeature.getReadingBook().getItemId());
        idea.setSample(sample);
        idea.setNoteText(text);
        idea.setStartAnchor(mStartAnchor);
        idea.setEndAnchor(mEndAnchor);
        idea.setPublic(isPublic);
        idea.setAddedDate(now);
        idea.setModifiedDate(now);
        mEpubFeature.addIdea(idea, new ParamRunnable<String>() {

            @Override
            public void run(String ideaId) {
                DkCloudIdeaItemInfo item = new DkCloudIdeaItemInfo();
                item.mUser = AccountManager.get().getMiUser();
                item.mIdeaId = ideaId;
                item.mIdeaContent = text;
                // The new entry is inserted at position 0 so it shows first. Only the user, id and
                // content are set; the like fields and comment fields keep their defaults.
                mItems.add(0, item);
                mAdapter.notifyItemsChanged();
            }
        });
    }

    /**
     * Any change to the book's annotations reloads the whole list.
     */
    @Override
    public void onBookAnnotationChanged(Annotation[] modified) {
        mIdeasListView.refresh();
    }

    /**
     * Adapter over mItems. Every fetch goes through getServerData, and each callback reports
     * completion through notifyLoadingDone.
     */
    private class IdeaPresentAdapter extends DkWebListView.ListAdapter {

        @Override
        protected void onClearAllItems() {
            mItems.clear();
        }

        @Override
        public View getLoadingView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            // convertView is ignored. Each call inflates a new loading view and starts a fresh
            // animation drawable as its background.
            View view = inflater.inflate(R.layout.general__loading_view, parent, false);
            View animaView = view.findViewById(R.id.general__loading_animation__view);
            AnimationDrawable loading =
                    (AnimationDrawable) getResources().getDrawable(R.drawable.general__loading__animation);
            animaView.setBackground(loading);
            loading.start();

            return view;
        }

        @Override
        protected boolean onLoadItemUpdates() {
            // First page: offset 0 with mSuggestCount items, replacing the current contents.
            // Getting 30 items reports that more may exist; getting 12 reports the end.
            getServerData(0, mSuggestCount, new DkCloudStorage.FetchReadingIdeasHandler() {
                @Override
                public void onFetchReadingIdeasOk(LinkedList<DkCloudIdeaItemInfo> items) {
                    mItems.clear();
                    mItems.addAll(items);
                    notifyLoadingDone(items.size() == mSuggestCount);
                }

                @Override
                public void onFetchReadingIdeasError(String error) {
                    notifyLoadingDone(false);
                }
            });
            return true;
        }

        @Override
        protected void onLoadMoreItems(int startIndex) {
            // The offset is the current item count, not startIndex. With 30 items loaded this
            // requests 30 to 59 and appends the results.
            getServerData(getItemCount(), mSuggestCount,
                    new DkCloudStorage.FetchReadingIdeasHandler() {
                        @Override
                        public void onFetchReadingIdeasOk(LinkedList<DkCloudIdeaItemInfo> items) {
                            mItems.addAll(items);
                            notifyLoadingDone(items.size() == mSuggestCount);
                        }

                        @Override
                        public void onFetchReadingIdeasError(String error) {
                            notifyLoadingDone(false);
                        }
                    }
            );
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, and every field is reset below, so no state from
            // another item carries over.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.reading__idea_present_item_view, parent, false
                );
            }

            final DkCloudIdeaItemInfo info = (DkCloudIdeaItemInfo) getItem(position);
            TextView nickname = (TextView) convertView.findViewById(R.id.reading__idea_present_item_view__nickname);
            nickname.setText(info.mUser.mNickName);

            final ImageView liked = (ImageView) convertView.findViewById(R.id.reading__idea_present_item_view__like);
            final TextView likeCount = (TextView) convertView.findViewById(R.id.reading__idea_present_item_view__like_count);
            liked.setImageResource(
                    info.mLiked ? R.drawable.reading__idea_present_item_view__liked
                            : R.drawable.reading__idea_present_item_view__dislike
            );
            // The like icon and like count are black when liked and grey otherwise. The click
            // callback below repeats this styling after a toggle.
            likeCount.setTextColor(Color.parseColor(info.mLiked ? "#000000" : "#999999"));
            likeCount.setText(String.valueOf(info.mLikeCount));

            // One listener serves both the icon and the count. It sends the opposite of the
            // current state, and the local state flips only after the server confirms. For
            // example, unliked with a count of 5 becomes liked with 6.
            View.OnClickListener onLikeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DkCloudStorage.get().updateLikeStatus(info.mIdeaId, !info.mLiked, new DkCloudStorage.ReportErrorHandler() {
                        @Override
                        public void onReportErrorOk() {
                            info.mLiked = !info.mLiked;
                            info.mLikeCount += info.mLiked ? 1 : -1;
                            liked.setImageResource(
                                    info.mLiked ? R.drawable.reading__idea_present_item_view__liked
                                            : R.drawable.reading__idea_present_item_view__dislike
                            );
                            likeCount.setText(String.valueOf(info.mLikeCount));
                            likeCount.setTextColor(Color.parseColor(info.mLiked ? "#000000" : "#999999"));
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
            liked.setOnClickListener(onLikeClickListener);
            likeCount.setOnClickListener(onLikeClickListener);

            DkTextView content = (DkTextView) convertView.findViewById(R.id.reading__idea_present_item_view__content);
            content.setText(info.mIdeaContent);
            content.setGravity(Gravity.FILL_HORIZONTAL);
            content.setLineGap(1.6);

            TextView more = (TextView) convertView.findViewById(R.id.reading__idea_present_item_view__open_comment);
            // With no inline comments, the content gets four lines and the "more" link is hidden.
            // Otherwise it gets three lines and the link shows mCommentCount.
            if (info.mIdeaComments.size() == 0) {
                content.setMaxLines(4);
                more.setVisibility(View.GONE);
            } else {
                content.setMaxLines(3);
                more.setVisibility(View.VISIBLE);
                more.setText(String.format(getString(R.string.reading__reading_idea_present_view__open_comment), info.mCommentCount));
            }

            return convertView;
        }

        @Override
        public View getEmptyView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.reading__idea_present_empty_view, null
                );
            }
            TextView text = (TextView) convertView.findViewById(R.id.reading__idea_present_empty_view__text);
            // With no connection, the empty view shows the network-problem text instead of the
            // no-ideas text.
            if (!NetworkMonitor.get().isNetworkConnected()) {
                text.setText(R.string.reading__idea_present_empty_view__network_problem);
            } else {
                text.setText(R.string.reading__idea_present_empty_view__empty);
            }

            return convertView;
        }

        /**
         * Asks cloud storage for number ideas starting at pos, filtered by the book uuid, the
         * permanent anchors and mType. The result goes to handler.
         */
        private void getServerData(final int pos, final int number, final DkCloudStorage.FetchReadingIdeasHandler handler) {
            DkCloudStorage.get().getIdeaList(
                    mEpubFeature.getReadingBook().getBookUuid(), mStartAnchor, mEndAnchor, mType, pos, number, handler
            );
        }
    }

    @Override
    public void chooseNavigationBarMode(Optional<SystemUiMode> targetMode) {
        // If the activity window lacks focus, targetMode is left unchanged. Otherwise the
        // navigation bar mode is set to DOCK.
        if (!getActivity().hasWindowFocus()) {
            return;
        }
        targetMode.setValue(SystemUiMode.DOCK);
    }
}
