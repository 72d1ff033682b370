/*
 * Builds a popup that lists readers' ideas for one passage or page of an EPUB book, anchored above
 * or below a screen position, and lets the user write, reply to, like and report ideas. The
 * constructor builds the views, then wires click, long-press and scroll handlers onto a web list
 * whose inner adapter pages ideas from cloud storage into the shared mItems list. The header row
 * opens an input dialog that either saves a local comment through the EPUB feature or posts a new
 * idea. onActive triggers the first load and registers for annotation changes, and
 * onDetachFromStub unregisters.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.network.NetworkMonitor;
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
import com.evlerio.reader.domain.store.DkCommentReply;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.ui.general.DkGeneralFaceView;
import com.evlerio.reader.ui.general.DkTextView;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.SpirtDialogBox;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.readercore.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimeZone;

public class IdeaPresentController extends Controller implements Book.BookAnnotationListener {

    /**
     * Page size for every server fetch; a page that comes back exactly this full is taken to mean
     * more ideas may follow.
     */
    private final int mSuggestCount = 30;
    private final DkWebListView mIdeasListView;
    private final LinearLayout mEditText;
    /**
     * Single backing list shared by the adapter, the click handlers and addIdea; list positions
     * passed to the handlers index straight into it.
     */
    private final LinkedList<DkCloudIdeaItemInfo> mItems = new LinkedList<>();
    private final EpubFeature mEpubFeature;
    /**
     * Permanent forms of the constructor's anchors, used for server queries and for new ideas. The
     * header click handler instead matches comments against the raw constructor arguments.
     */
    private final EpubCharAnchor mStartAnchor;
    private final EpubCharAnchor mEndAnchor;
    private final int mType;
    /**
     * Set once the first user scroll has been logged, so each controller logs at most one scroll
     * event.
     */
    private boolean mReported = false;
    private int mMaxWidth, mMaxHeight;
    private FrameLayout mContentView;

    /**
     * anchor is a vertical screen coordinate that the portrait layout hangs the popup from. type
     * selects the query scope and the header behaviour: type 2 posts ideas, any other value edits
     * local comments.
     */
    public IdeaPresentController(final ManagedContextBase context, final int anchor, EpubCharAnchor startAnchor, EpubCharAnchor endAnchor, int type) {
        super(context);

        this.mEpubFeature = getContext().queryFeature(EpubFeature.class);
        this.mStartAnchor = (EpubCharAnchor) mEpubFeature.getDocument().getPermanentAnchor(startAnchor);
        this.mEndAnchor = (EpubCharAnchor) mEpubFeature.getDocument().getPermanentAnchor(endAnchor);
        this.mType = type;

        // Full-screen outer layer; a tap anywhere that is not consumed by the popup detaches the
        // controller.
        final FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDetach();
            }
        });
        setContentView(frameLayout);

        // Inner popup container whose measure and layout are overridden to cap its size and pin it
        // to the anchor line.
        mContentView = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The first pass measures with the parent's spec; the size is then capped, and a
                // second pass runs only if the cap changes it.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                int iWidth = MeasureSpec.getSize(widthMeasureSpec);
                int iHeight = MeasureSpec.getSize(heightMeasureSpec);
                int iNewWidth = Math.min(iWidth, mMaxWidth);
                int iNewHeight = Math.min(iHeight, mMaxHeight);

                int screenHeight = ReaderUi.getScreenHeight(getContext());
                int paddingTop = mEpubFeature.getTheme().getPageHeaderPaddingTop();
                // In landscape the height is limited to the screen below the page header. In
                // portrait type 2 gets a fixed 360dp, which replaces the earlier cap.
                if (mEpubFeature.isLandscapeOriented()) {
                    iNewHeight = Math.min(iNewHeight, screenHeight - paddingTop);
                } else {
                    if (mType == 2) {
                        iNewHeight = UiUtils.dip2px(getContext(), 360);
                    } else {
                        // In portrait, other types get half the screen, less the header padding
                        // when the popup sits above the anchor. Example: screen 2000, anchor 1400,
                        // padding 60 gives at most 1000 - 60 = 940.
                        if (anchor > screenHeight / 2) {
                            iNewHeight = Math.min(iNewHeight, screenHeight / 2 - paddingTop);
                        } else {
                            iNewHeight = Math.min(iNewHeight, screenHeight / 2);
                        }
                    }
                }

                if (iNewWidth != iWidth || iNewHeight != iHeight) {
                    // The new sizes keep the original spec modes and only change the sizes.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(iNewWidth, MeasureSpec.getMode(widthMeasureSpec));
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(iNewHeight, MeasureSpec.getMode(heightMeasureSpec));
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                if (mEpubFeature.isLandscapeOriented()) {
                    super.onLayout(changed, left, top, right, bottom);
                } else {
                    // Calling layout() below runs onLayout again with the bounds it just set, so
                    // that nested call sees changed == false and returns here instead of
                    // recursing.
                    if (!changed) {
                        return;
                    }
                    // Anchor in the lower half: the popup's bottom edge sits on the anchor.
                    // Otherwise its top edge sits on the anchor. The position the parent gave is
                    // replaced either way.
                    if (anchor > (ReaderUi.getScreenHeight(getContext())) / 2) {
                        layout(left, anchor - getMeasuredHeight(), right, anchor);
                        super.onLayout(true, left, anchor - getMeasuredHeight(), right, anchor);
                    } else {
                        layout(left, anchor, right, anchor + getMeasuredHeight());
                        super.onLayout(true, left, anchor, right, anchor + getMeasuredHeight());
                    }
                }
            }
        };

        // WRAP_CONTENT with center gravity matters only in landscape, where the overridden
        // onLayout keeps the position the parent gives.
        frameLayout.addView(mContentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        {
            Drawable background = getDrawable(R.drawable.reading__idea_present_view__background);
            Rect rect = new Rect();
            // The background's padding is read so the size caps can allow for the drawable's
            // insets.
            background.getPadding(rect);
            mContentView.setBackground(background);

            // Example: at density 2 with 12px top and bottom padding, the cap is 620 + 12 + 12 =
            // 644px.
            mMaxHeight = UiUtils.dip2px(getContext(), 310) + rect.top + rect.bottom;
            if (mEpubFeature.isLandscapeOriented()) {
                // The width cap is a screen dimension minus 44dp, with the horizontal background
                // padding given back. Example: 132px for 44dp with 10px left and right padding on
                // a 1080 screen gives 1080 - (132 - 20) = 968.
                mMaxWidth = ReaderUi.getScreenHeight(getContext()) - (UiUtils.dip2px(getContext(), 44) - rect.left - rect.right);
            } else {
                mMaxWidth = ReaderUi.getScreenWidth(getContext()) - (UiUtils.dip2px(getContext(), 44) - rect.left - rect.right);
            }
        }

        mIdeasListView = new DkWebListView(getContext());
        mIdeasListView.setAdapter(new IdeaPresentAdapter());
        mIdeasListView.setVerticalOverScrollMode(Scrollable.OverScrollMode.NEVER);
        // Tapping an idea opens a reply dialog whose hint is built from that idea's author
        // nickname.
        mIdeasListView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView hatGridView, View view, int i) {
                final DkCloudIdeaItemInfo ideaItemInfo = mItems.get(i);
                String hint = String.format(getContext().getResources().getString(R.string.reading__idea_input_view__reply), ideaItemInfo.mUser.mNickName);
                new IdeaInputDialog(getContext(), hint, "", "", false, false, true, false, "comment", new IdeaInputDialog.addIdeaListener() {
                    @Override
                    public void addNote(final String s, boolean isPublic) {
                        // An idea with no id cannot take a reply, so a fixed toast is shown and no
                        // request is sent.
                        if (TextUtils.isEmpty(ideaItemInfo.mIdeaId)) {
                            DkToast.makeText(getContext(), "回复失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        DkCloudStorage.get().createIdeaComment(ideaItemInfo.mIdeaId, s, new DkCloudStorage.ReportErrorHandler() {
                            @Override
                            public void onReportErrorOk() {
                                // On success the reply is built locally from the current account
                                // and put first, so it shows as the row's first comment line
                                // without a reload. The comment count is raised by one to match.
                                DkCommentReply ideaComment = new DkCommentReply();
                                ideaComment.mUser.copy(AccountManager.get().getMiUser());
                                ideaComment.mContent = s;
                                ideaItemInfo.mIdeaComments.add(0, ideaComment);
                                ideaItemInfo.mCommentCount++;
                                ((IdeaPresentAdapter) mIdeasListView.getAdapter()).notifyItemsChanged();
                            }

                            @Override
                            public void onReportErrorError(String errCode) {
                                // Errors with an empty code stay silent; any other code is shown
                                // as the toast text.
                                if (!TextUtils.isEmpty(errCode)) {
                                    DkToast.makeText(getContext(), errCode, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }


                    @Override
                    public void cancel() {

                    }
                }).show();
            }
        });
        // Long-pressing an idea opens a one-item menu; choosing that item reports the idea at the
        // pressed position.
        mIdeasListView.setOnItemLongPressListener(new HatGridView.OnItemLongPressListener() {
            @Override
            public void onItemLongPress(HatGridView hatGridView, View view, final int itemIndex) {
                SpirtDialogBox dialog = new SpirtDialogBox(getContext());
                dialog.addItem(R.string.reading__reading_idea_present_view__report);
                dialog.setOnItemClickListener(new SpirtDialogBox.ItemClickListener() {
                    @Override
                    public void onItemClick(int i) {
                        DkCloudStorage.get().reportIdea(mItems.get(itemIndex).mIdeaId, new DkCloudStorage.ReportErrorHandler() {
                            @Override
                            public void onReportErrorOk() {
                                DkToast.makeText(getContext(), R.string.reading__reading_idea_present_view__report_success,
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onReportErrorError(String errCode) {
                                if (!TextUtils.isEmpty(errCode)) {
                                    DkToast.makeText(getContext(), errCode, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                dialog.show();
            }
        });
        // The logging source tag follows the type: type 2 is logged as "page_idea", anything else
        // as "para_idea".
        final String from = mType == 2 ? "page_idea" : "para_idea";
        mIdeasListView.setOnScrollListener(new Scrollable.OnScrollListener() {
            @Override
            public void onScrollStateChanged(Scrollable view, Scrollable.ScrollState oldState, Scrollable.ScrollState newState) {
            }

            @Override
            public void onScroll(Scrollable view, boolean userScroll) {
                // Only user-driven scrolls that have moved the viewport off the top count.
                // Programmatic scrolls and the resting top position are ignored.
                if (userScroll && view.getViewportBounds().top != 0) {
                    if (!mReported) {
                        mReported = true;

                        HashMap<String, String> extStr = new HashMap<>();
                        extStr.put("op", "sl");
                        extStr.put("fr", from);
                        AutoLogManager.get().onView(
                                mIdeasListView,
                                "reading__idea_present_view__content",
                                extStr);
                    }
                }
            }
        });
        mIdeasListView.setBackgroundColor(Color.WHITE);
        {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // An 8dp margin on every side keeps the white list inside the popup background.
            layoutParams.setMargins(UiUtils.dip2px(getContext(), 8), UiUtils.dip2px(getContext(), 8), UiUtils.dip2px(getContext(), 8), UiUtils.dip2px(getContext(), 8));
            mContentView.addView(mIdeasListView, layoutParams);
        }

        // The header is inflated against the list for its layout params without being attached,
        // then set as the list's hat body so it scrolls with the items.
        mEditText = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.reading__idea_present_view__header, mIdeasListView, false);
        mIdeasListView.setHatBodyView(mEditText);
        ((TextView) mEditText.findViewById(R.id.reading__idea_present_view__edittext)).setText(this.mEpubFeature.getIdeaHint());
        AutoLogManager.get().addExtraInfoToView("fr", from, mEditText);
        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text between the raw anchors becomes the quoted sample shown in the input
                // dialog.
                final EpubDocument epubDocument = (EpubDocument) mEpubFeature.getDocument();
                EpubTextAnchor textAnchor = epubDocument.getTextAnchor(startAnchor, endAnchor);
                String sample = epubDocument.getTextContent(textAnchor);
                Comment dupComment = null;
                LinkedList<Annotation> removeList = null;
                // For any type but 2, an existing Comment with exactly these raw anchors is reused
                // so the note is edited rather than duplicated. Non-comment annotations are
                // skipped.
                if (mType != 2) {
                    for (Annotation annotation : mEpubFeature.getAnnotations()) {
                        if (!(annotation instanceof Comment)) {
                            continue;
                        }
                        if (annotation.getStartAnchor().equals(startAnchor) &&
                                annotation.getEndAnchor().equals(endAnchor)) {
                            dupComment = (Comment) annotation;
                            break;
                        }

                    }
                    if (dupComment == null) {
                        // With no match, a new empty comment is built in the current highlight
                        // color on the permanent anchors. mergeComment then gives the annotations
                        // it would replace; that list is what later marks this as an add rather
                        // than an edit.
                        dupComment = (Comment) Annotation.newComment(null);
                        dupComment.setBookId(mEpubFeature.getReadingBook().getItemId());
                        dupComment.setNoteText("");
                        dupComment.setHighlightColor(CommentColorManager.get().getCurrentColor());
                        TextAnchor trueTextAnchor = (TextAnchor) mEpubFeature.getDocument().getPermanentAnchor(textAnchor);
                        dupComment.setStartAnchor(trueTextAnchor.getStartAnchor());
                        dupComment.setEndAnchor(trueTextAnchor.getEndAnchor());
                        removeList = mEpubFeature.mergeComment(dupComment);
                    }
                } else {
                    // Type 2 samples are cut to 100 characters plus "...". For example, 250
                    // characters become 103.
                    if (sample.length() > 100) {
                        sample = sample.substring(0, 100) + "...";
                    }
                }
                // Without a comment (always for type 2) the default privacy comes from personal
                // prefs. Otherwise it is the comment's own value, and an unset value counts as not
                // public.
                boolean isPublic = dupComment == null ? PersonalPrefs.get().getReadingNotePrivacy() : dupComment.isPublic().equalsValue(true);
                // The final copies let the anonymous listener capture values that were assigned
                // conditionally above.
                final String finalSample = sample;
                final LinkedList<Annotation> finalRemoveList = removeList;
                final Comment finalDupComment = dupComment;
                IdeaInputDialog dialog = new IdeaInputDialog(getContext(), getString(R.string.reading__reading_menu_bottom_view__idea_editor_hint), sample, dupComment != null ? dupComment.getNoteText() : "", true, isPublic, false, false, from, new IdeaInputDialog.addIdeaListener() {
                    @Override
                    public void addNote(String noteText, boolean isPublic) {
                        if (mType == 2) {
                            addIdea(noteText, finalSample, isPublic);
                        } else {
                            // A null remove list means an existing comment was found. A copy is
                            // taken before changing it so editComment receives both the new and
                            // the previous state.
                            if (finalRemoveList == null) {
                                Comment cmt = (Comment) finalDupComment.copy();
                                // The public flag is written only when the user chose public or
                                // the comment already has a value. Choosing private on a comment
                                // with no value leaves it unset.
                                if (isPublic || finalDupComment.isPublic().hasValue()) {
                                    finalDupComment.setPublicValue(isPublic);
                                }
                                finalDupComment.setNoteText(noteText);
                                mEpubFeature.editComment(finalDupComment, cmt);
                            } else {
                                if (isPublic || finalDupComment.isPublic().hasValue()) {
                                    finalDupComment.setPublicValue(isPublic);
                                }
                                finalDupComment.setNoteText(noteText);
                                // A new comment is added together with the annotations
                                // mergeComment said it replaces.
                                mEpubFeature.addComment(finalDupComment, finalRemoveList);
                            }
                        }
                    }

                    @Override
                    public void cancel() {

                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    protected void onActive(boolean isLast) {
        super.onActive(isLast);

        // Only when this controller is the last active one does it log the header view, force a
        // full reload and listen for annotation changes on the reading book.
        if (isLast) {
            AutoLogManager.get().onView(mEditText);
            mIdeasListView.refresh(true);

            mEpubFeature.getReadingBook().addRefreshListener(IdeaPresentController.this);
        }
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();

        // Undoes the listener registration from onActive so the book stops calling back into a
        // detached controller.
        mEpubFeature.getReadingBook().removeRefreshListener(this);
    }

    private void addIdea(final String noteText, final String sample, boolean isPublic) {
        // The timestamp is now minus the default zone's raw offset. For example, a zone 8 hours
        // ahead subtracts 28,800,000 ms; daylight saving is not counted.
        long date = System.currentTimeMillis() - TimeZone.getDefault().getRawOffset();
        Idea idea = (Idea) Annotation.newIdea(null);
        idea.setBookId(mEpubFeature.getReadingBook().getItemId());
        idea.setSample(sample);
        idea.setNoteText(noteText);
        // The idea is stored on the permanent anchors, matching the range that getServerData
        // queries.
        idea.setStartAnchor(mStartAnchor);
        idea.setEndAnchor(mEndAnchor);
        idea.setPublic(isPublic);
        idea.setAddedDate(date);
        idea.setModifiedDate(date);
        // When storage reports the new idea's id, a minimal item with the current user and the
        // text is put first in the list, so it shows without waiting for a server reload.
        mEpubFeature.addIdea(idea, new ParamRunnable<String>() {
            @Override
            public void run(String ideaId) {
                DkCloudIdeaItemInfo itemInfo = new DkCloudIdeaItemInfo();
                itemInfo.mUser = AccountManager.get().getMiUser();
                itemInfo.mIdeaId = ideaId;
                itemInfo.mIdeaContent = noteText;
                mItems.add(0, itemInfo);
                ((IdeaPresentAdapter) mIdeasListView.getAdapter()).notifyItemsChanged();
            }
        });
    }

    @Override
    public void onBookAnnotationChanged(Annotation[] annotations) {
        // Any annotation change on the book reloads the idea list, so local edits are reflected.
        mIdeasListView.refresh();
    }

    /**
     * Adapter that pages ideas from cloud storage into mItems and binds each row's avatar, like
     * state, expandable text and reply preview.
     */
    private class IdeaPresentAdapter extends DkWebListView.ListAdapter {

        @Override
        protected void onClearAllItems() {
            mItems.clear();
        }

        @Override
        protected boolean onLoadItemUpdates() {
            // A reload fetches offset 0. The old items are replaced only when the response
            // arrives, and kept if it fails.
            getServerData(0, mSuggestCount, new DkCloudStorage.FetchReadingIdeasHandler() {
                @Override
                public void onFetchReadingIdeasOk(LinkedList<DkCloudIdeaItemInfo> ideaItemInfoList) {
                    mItems.clear();
                    mItems.addAll(ideaItemInfoList);
                    // Example: 30 ideas returned leaves paging open; 12 returned marks the end.
                    notifyLoadingDone(ideaItemInfoList.size() == mSuggestCount);
                }

                @Override
                public void onFetchReadingIdeasError(String errCode) {
                    notifyLoadingDone(false);
                }
            });
            // The result is reported later through notifyLoadingDone from the fetch callbacks.
            return true;
        }

        @Override
        protected void onLoadMoreItems(int iStart) {
            // The current item count is used as the offset instead of iStart, so locally added
            // ideas at the front move the next page's start along with them.
            getServerData(getItemCount(), mSuggestCount, new DkCloudStorage.FetchReadingIdeasHandler() {
                @Override
                public void onFetchReadingIdeasOk(LinkedList<DkCloudIdeaItemInfo> ideaItemInfoList) {
                    mItems.addAll(ideaItemInfoList);
                    notifyLoadingDone(ideaItemInfoList.size() == mSuggestCount);
                }

                @Override
                public void onFetchReadingIdeasError(String errCode) {
                    notifyLoadingDone(false);
                }
            });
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
        public View getItemView(final int index, View convertView, ViewGroup parent) {
            View view;
            // Recycled rows are rebound in full, so every view state below is set on each call and
            // none left from the previous item.
            if (convertView != null) {
                view = convertView;
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.reading__idea_present_item_view, parent, false);
            }
            final DkCloudIdeaItemInfo info = (DkCloudIdeaItemInfo) getItem(index);
            ((DkGeneralFaceView) view.findViewById(R.id.reading__idea_present_item_view__avatar)).setUser(info.mUser);
            {
                View v = view.findViewById(R.id.reading__idea_present_item_view__vip);
                if (info.mUser.mIsVip) {
                    v.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the badge's space, so nicknames line up on
                    // every row.
                    v.setVisibility(View.INVISIBLE);
                }
            }
            ((TextView) view.findViewById(R.id.reading__idea_present_item_view__nickname)).setText(info.mUser.mNickName);
            final ImageView likedView = (ImageView) view.findViewById(R.id.reading__idea_present_item_view__like);
            final TextView likeCountView = (TextView) view.findViewById(R.id.reading__idea_present_item_view__like_count);
            {
                likedView.setImageResource(info.mLiked ? R.drawable.reading__idea_present_item_view__liked : R.drawable.reading__idea_present_item_view__dislike);
                likeCountView.setText(String.valueOf(info.mLikeCount));
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request asks for the opposite of the current like state. Local state
                        // and views change only after the server accepts it.
                        DkCloudStorage.get().updateLikeStatus(info.mIdeaId, !info.mLiked, new DkCloudStorage.ReportErrorHandler() {
                            @Override
                            public void onReportErrorOk() {
                                info.mLiked = !info.mLiked;
                                // Example: not liked with count 5 becomes liked with count 6;
                                // liking again from there goes back to 5.
                                info.mLikeCount += info.mLiked ? 1 : -1;
                                likedView.setImageResource(info.mLiked ? R.drawable.reading__idea_present_item_view__liked : R.drawable.reading__idea_present_item_view__dislike);
                                likeCountView.setText(String.valueOf(info.mLikeCount));
                            }

                            @Override
                            public void onReportErrorError(String errCode) {
                                if (!TextUtils.isEmpty(errCode)) {
                                    DkToast.makeText(getContext(), errCode, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                };
                // The icon and the count share one listener, so tapping either toggles the like.
                likedView.setOnClickListener(clickListener);
                likeCountView.setOnClickListener(clickListener);
            }

            final DkTextView contentView = (DkTextView) view.findViewById(R.id.reading__idea_present_item_view__content);
            final View expanderView = view.findViewById(R.id.reading__idea_present_item_view__content_expander);
            expanderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The expanded flag is stored on the item, so a recycled or rebound row keeps
                    // showing the full text.
                    info.mExpanded = true;
                    expanderView.setVisibility(View.INVISIBLE);
                    contentView.setMaxLines(Integer.MAX_VALUE);
                }
            });
            // Collapsed rows show at most three lines until the expander is tapped.
            if (!info.mExpanded) {
                contentView.setMaxLines(3);
            } else {
                contentView.setMaxLines(Integer.MAX_VALUE);
            }
            contentView.setText(info.mIdeaContent);
            contentView.setGravity(Gravity.FILL_HORIZONTAL);
            contentView.setLineGap(1.6);
            contentView.setEndingEllipsisBlank(true);
            // Truncation can only be known after layout, so the expander's visibility is decided
            // just before the next draw.
            UiUtils.runPreDraw(contentView, new Runnable() {
                @Override
                public void run() {
                    if (contentView.isContentTruncated()) {
                        expanderView.setVisibility(View.VISIBLE);
                    } else {
                        expanderView.setVisibility(View.INVISIBLE);
                    }
                }
            });

            View commentView = view.findViewById(R.id.reading__idea_present_item_view__comment);
            // Up to two replies are previewed. The block is hidden when there are none, and the
            // second line when there is only one.
            if (info.mIdeaComments.size() == 0) {
                commentView.setVisibility(View.GONE);
            } else {
                commentView.setVisibility(View.VISIBLE);
                TextView firstLine = (TextView) view.findViewById(R.id.reading__idea_present_item_view__comment_first_line);
                TextView secondLine = (TextView) view.findViewById(R.id.reading__idea_present_item_view__comment_second_line);
                genText(firstLine, info.mIdeaComments.get(0));
                if (info.mIdeaComments.size() > 1) {
                    secondLine.setVisibility(View.VISIBLE);
                    genText(secondLine, info.mIdeaComments.get(1));
                } else {
                    secondLine.setVisibility(View.GONE);
                }

                TextView openCommentView = (TextView) view.findViewById(R.id.reading__idea_present_item_view__open_comment);
                openCommentView.setText(String.format(getString(R.string.reading__reading_idea_present_view__open_comment), info.mCommentCount));
                openCommentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final StorePageController storePageController = new StorePageController(getContext());
                        storePageController.loadUrl(DkServerUriConfig.get().getIdeaCommentUrl(info.mIdeaId));
                        // When the comment page is about to close, this single idea is fetched
                        // again by its position so its reply count and preview stay current.
                        storePageController.runBeforeDetach(new Runnable() {
                            @Override
                            public void run() {
                                getServerData(index, 1, new DkCloudStorage.FetchReadingIdeasHandler() {
                                    @Override
                                    public void onFetchReadingIdeasOk(LinkedList<DkCloudIdeaItemInfo> ideaItemInfoList) {
                                        // The item at that index is swapped for whatever the
                                        // server returned; an empty response removes it and a
                                        // longer one inserts extra items. notifyLoadingDone(false)
                                        // is called on success and on error.
                                        mItems.remove(index);
                                        mItems.addAll(index, ideaItemInfoList);
                                        notifyLoadingDone(false);
                                    }

                                    @Override
                                    public void onFetchReadingIdeasError(String errCode) {
                                        notifyLoadingDone(false);
                                    }
                                });
                            }
                        });
                        getContext().queryFeature(ReaderFeature.class).pushPageSmoothly(storePageController, null);
                    }
                });
            }
            return view;
        }

        @Override
        public View getEmptyView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.reading__idea_present_empty_view, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.reading__idea_present_empty_view__text);
            // An empty list is shown as a network problem when offline, and as no ideas otherwise.
            if (!NetworkMonitor.get().isNetworkConnected()) {
                textView.setText(R.string.reading__idea_present_empty_view__network_problem);
            } else {
                textView.setText(R.string.reading__idea_present_empty_view__empty);
            }
            return convertView;
        }

        private void getServerData(final int offset, final int count, DkCloudStorage.FetchReadingIdeasHandler handler) {
            // Every fetch is scoped by book uuid, the permanent anchors and the type, with the
            // caller's offset and count.
            DkCloudStorage.get().getIdeaList(mEpubFeature.getReadingBook().getBookUuid(), mStartAnchor, mEndAnchor, mType, offset, count, handler);
        }

        private void genText(TextView textView, DkCommentReply ideaComment) {
            // Example: nickname "Ann" and content "hi" give "Ann:hi"; the first color covers 0 to
            // 4 ("Ann:") and the second covers from 4 to the end.
            SpannableStringBuilder html = new SpannableStringBuilder(ideaComment.mUser.mNickName + ":" + ideaComment.mContent);
            html.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 0, ideaComment.mUser.mNickName.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            html.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), ideaComment.mUser.mNickName.length() + 1, html.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(html);
        }

    }

}
