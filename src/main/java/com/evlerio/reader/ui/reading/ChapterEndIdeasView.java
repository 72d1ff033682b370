/*
 * Builds the block shown at the end of a chapter that previews readers' ideas for that chapter.
 * The constructor inflates the container, decides once whether the chapter counts as hot, and adds
 * one row per idea up to a row cap. Each row shows the author, the like state and the idea text.
 * Tapping the like icon or count sends a like toggle to DkCloudStorage and updates the row only
 * after the call succeeds, while a long press offers a report dialog. Tapping the block or any
 * other part of a row opens a ChapterIdeasController page for the chapter through ReaderFeature.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.cloud.DkCloudChapterIdeaCountItem;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.store.DkCloudIdeaItemInfo;
import com.evlerio.reader.ui.general.DkGeneralFaceView;
import com.evlerio.reader.ui.general.DkTextView;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.SpirtDialogBox;
import com.evlerio.readercore.R;

import java.util.LinkedList;

public class ChapterEndIdeasView extends FrameLayout {

    /**
     * Looked up from the hosting ManagedContext in the constructor; it supplies idea counts, the
     * hot-range test, orientation, the current book and the page anchor.
     */
    private final ReadingFeature mReadingFeature;
    /**
     * Row container inside the inflated layout; rows are appended in list order, so a child's
     * index matches its idea's position.
     */
    private final LinearLayout mIdeasView;

    /**
     * Kept only for callers through isViewExposed and setViewExposed; nothing in this class sets
     * it, so it starts false.
     */
    private boolean mExposed;
    /**
     * Fixed at construction: true only when the chapter has a count item and its total count falls
     * in the feature's hot range; it decides the hot badge on the first two rows.
     */
    private final boolean mInHotRange;

    /**
     * Shared by the block and every row, so tapping anywhere except the like controls opens the
     * full ideas page.
     */
    private final OnClickListener mListener;

    public ChapterEndIdeasView(@NonNull Context context, final LinkedList<DkCloudIdeaItemInfo> ideaItemList, final long chapterIndex, final int hotIdeaMaxRowCount) {
        super(context);
        mReadingFeature = ManagedContext.of(getContext()).queryFeature(ReadingFeature.class);
        // Inflated with this view as parent so layout params resolve, but not attached; it is then
        // added explicitly as the only child.
        final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.reading__chapter_end_ideas_view, this, false);
        addView(contentView);
        mIdeasView = contentView.findViewById(R.id.reading__chapter_end_ideas_view__ideas);

        // A null count item makes the chapter count as not hot rather than failing.
        DkCloudChapterIdeaCountItem chapterIdeaCountItem = mReadingFeature.getIdeaCount(chapterIndex);
        mInHotRange = chapterIdeaCountItem != null && mReadingFeature.inChapterEndIdeasHotRange(chapterIdeaCountItem.getChapterTotalCount());

        mListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // create and jump to ideas view
                final ChapterIdeasController ideasController = new ChapterIdeasController(
                        ManagedContext.of(ChapterEndIdeasView.this.getContext()),
                        mReadingFeature.getReadingBook().getBookUuid(),
                        chapterIndex,
                        mInHotRange,
                        mReadingFeature.getCurrentPageAnchor()
                );
                ManagedContext.of(ChapterEndIdeasView.this.getContext()).queryFeature(ReaderFeature.class).pushPageSmoothly(ideasController, null);
            }
        };

        // Landscape caps at two rows, portrait at hotIdeaMaxRowCount, and neither cap exceeds the
        // list. Portrait with a cap of 3 gives 3 rows for 5 ideas and 1 row for 1 idea. An empty
        // list adds no rows, but the block stays clickable.
        final int rowCount = Math.min(mReadingFeature.isLandscapeOriented() ? 2 : hotIdeaMaxRowCount, ideaItemList.size());

        for (int i = 0; i < rowCount; i++) {
            final DkCloudIdeaItemInfo ideaItemInfo = ideaItemList.get(i);
            mIdeasView.addView(getIdeaItemView(i, ideaItemInfo));
        }

        contentView.setOnClickListener(mListener);
    }

    public boolean isViewExposed() {
        return mExposed;
    }

    public void setViewExposed(boolean exposed) {
        this.mExposed = exposed;
    }

    /**
     * Builds one row for the idea at position, which decides whether it gets the hot badge; the
     * view is inflated against mIdeasView for its layout params but left for the caller to add.
     */
    private View getIdeaItemView(final int position, final DkCloudIdeaItemInfo ideaItemInfo) {
        final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.reading__idea_item_view, mIdeasView, false);

        final DkGeneralFaceView userAvatarView = contentView.findViewById(R.id.reading__idea_item_view__avatar);
        userAvatarView.setUser(ideaItemInfo.mUser);

        final View vipView = contentView.findViewById(R.id.reading__idea_item_view__vip);
        // INVISIBLE rather than GONE keeps the badge's space, so nicknames line up whether or not
        // the user is a VIP.
        if (ideaItemInfo.mUser.mIsVip) {
            vipView.setVisibility(VISIBLE);
        } else {
            vipView.setVisibility(INVISIBLE);
        }

        final TextView userName = contentView.findViewById(R.id.reading__idea_item_view__nickname);
        userName.setText(ideaItemInfo.mUser.mNickName);

        final ImageView likedView = contentView.findViewById(R.id.reading__idea_item_view__like);
        final TextView likeCountView = contentView.findViewById(R.id.reading__idea_item_view__like_count);
        likedView.setImageResource(ideaItemInfo.mLiked ? R.drawable.reading__idea_present_item_view__liked : R.drawable.reading__idea_present_item_view__dislike);
        likeCountView.setText(String.valueOf(ideaItemInfo.mLikeCount));

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests the opposite of the current liked state; local state and the row stay
                // unchanged until the call reports success.
                DkCloudStorage.get().updateLikeStatus(ideaItemInfo.mIdeaId, !ideaItemInfo.mLiked, new DkCloudStorage.ReportErrorHandler() {
                    @Override
                    public void onReportErrorOk() {
                        // On success the flag flips and the count moves one step in the new
                        // direction: unliked with 5 likes becomes liked with 6, and unliking at 6
                        // returns to 5.
                        ideaItemInfo.mLiked = !ideaItemInfo.mLiked;
                        ideaItemInfo.mLikeCount = ideaItemInfo.mLikeCount + (ideaItemInfo.mLiked ? 1 : -1);
                        likedView.setImageResource(ideaItemInfo.mLiked ? R.drawable.reading__idea_present_item_view__liked : R.drawable.reading__idea_present_item_view__dislike);
                        likeCountView.setText(String.valueOf(ideaItemInfo.mLikeCount));
                    }

                    @Override
                    public void onReportErrorError(String error) {
                        // A null or empty error message shows nothing, so such failures leave the
                        // row unchanged without any notice.
                        if (!TextUtils.isEmpty(error)) {
                            DkToast.makeText(ChapterEndIdeasView.this.getContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };

        // Icon and count share one listener and take the tap themselves, so tapping either toggles
        // the like instead of opening the ideas page.
        likedView.setOnClickListener(clickListener);
        likeCountView.setOnClickListener(clickListener);

        final DkTextView ideas = contentView.findViewById(R.id.reading__idea_item_view__content);
        // Two lines of text in landscape and three in portrait, matching the tighter row cap used
        // in landscape.
        ideas.setMaxLines(mReadingFeature.isLandscapeOriented() ? 2 : 3);

        final View hotView = contentView.findViewById(R.id.reading__idea_item_view__hot);
        // Only positions 0 and 1 of a hot chapter show the badge, and the text's first line is
        // indented by 3 only while it shows; otherwise GONE removes the badge's space and the
        // indent is reset to 0.
        if (mInHotRange && position < 2) {
            hotView.setVisibility(VISIBLE);
            ideas.setFirstLineIndent(3);
        } else {
            hotView.setVisibility(GONE);
            ideas.setFirstLineIndent(0);
        }
        ideas.setText(ideaItemInfo.mIdeaContent);
        // Line gap here is a fixed 1.4, unlike the chapter status preview text, which takes the
        // document's own line gap.
        ideas.setGravity(Gravity.FILL_HORIZONTAL);
        ideas.setLineGap(1.4);
        ideas.setEndingEllipsisBlank(false);
        // The row body reuses mListener, so only the like controls and the long press behave
        // differently from the block.
        contentView.setOnClickListener(mListener);
        // Long press opens a one-item dialog; returning true consumes the press so the row's tap
        // handler does not also open the ideas page.
        contentView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final SpirtDialogBox dlg = new SpirtDialogBox(ChapterEndIdeasView.this.getContext());
                dlg.addItem(R.string.reading__reading_idea_present_view__report);
                dlg.setOnItemClickListener(new SpirtDialogBox.ItemClickListener() {
                    @Override
                    public void onItemClick(int index) {
                        // The clicked index is not checked because the dialog holds only the
                        // report item.
                        DkCloudStorage.get().reportIdea(ideaItemInfo.mIdeaId, new DkCloudStorage.ReportErrorHandler() {
                            @Override
                            public void onReportErrorOk() {
                                // Success is only confirmed with a toast; the reported row is
                                // neither changed nor removed.
                                DkToast.makeText(ChapterEndIdeasView.this.getContext(), R.string.reading__reading_idea_present_view__report_success, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onReportErrorError(String error) {
                                if (!TextUtils.isEmpty(error)) {
                                    DkToast.makeText(ChapterEndIdeasView.this.getContext(), error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });

                dlg.show();
                return true;
            }
        });
        return contentView;
    }

    /**
     * Builds the same row as getIdeaItemView, except that the avatar and VIP badge are not bound,
     * so those views keep what the layout defines. Like toggling, the hot badge, text styling, tap
     * and long press work the same way.
     */
    private View getIdeaItemViewForEInk(final int position, final DkCloudIdeaItemInfo ideaItemInfo) {
        final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.reading__idea_item_view, mIdeasView, false);

        final TextView userName = contentView.findViewById(R.id.reading__idea_item_view__nickname);
        userName.setText(ideaItemInfo.mUser.mNickName);

        final ImageView likedView = contentView.findViewById(R.id.reading__idea_item_view__like);
        final TextView likeCountView = contentView.findViewById(R.id.reading__idea_item_view__like_count);
        likedView.setImageResource(ideaItemInfo.mLiked ? R.drawable.reading__idea_present_item_view__liked : R.drawable.reading__idea_present_item_view__dislike);
        likeCountView.setText(String.valueOf(ideaItemInfo.mLikeCount));

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                DkCloudStorage.get().updateLikeStatus(ideaItemInfo.mIdeaId, !ideaItemInfo.mLiked, new DkCloudStorage.ReportErrorHandler() {
                    @Override
                    public void onReportErrorOk() {
                        // Same success handling as the standard row: flip the flag, then move the
                        // count by one in the new direction.
                        ideaItemInfo.mLiked = !ideaItemInfo.mLiked;
                        ideaItemInfo.mLikeCount = ideaItemInfo.mLikeCount + (ideaItemInfo.mLiked ? 1 : -1);
                        likedView.setImageResource(ideaItemInfo.mLiked ? R.drawable.reading__idea_present_item_view__liked : R.drawable.reading__idea_present_item_view__dislike);
                        likeCountView.setText(String.valueOf(ideaItemInfo.mLikeCount));
                    }

                    @Override
                    public void onReportErrorError(String error) {
                        if (!TextUtils.isEmpty(error)) {
                            DkToast.makeText(ChapterEndIdeasView.this.getContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };

        likedView.setOnClickListener(clickListener);
        likeCountView.setOnClickListener(clickListener);

        final DkTextView ideas = contentView.findViewById(R.id.reading__idea_item_view__content);
        ideas.setMaxLines(mReadingFeature.isLandscapeOriented() ? 2 : 3);

        final View hotView = contentView.findViewById(R.id.reading__idea_item_view__hot);
        // Same hot rule as the standard row: only positions 0 and 1 in a hot chapter.
        if (mInHotRange && position < 2) {
            hotView.setVisibility(VISIBLE);
            ideas.setFirstLineIndent(3);
        } else {
            hotView.setVisibility(GONE);
            ideas.setFirstLineIndent(0);
        }
        ideas.setText(ideaItemInfo.mIdeaContent);
        ideas.setGravity(Gravity.FILL_HORIZONTAL);
        ideas.setLineGap(1.4);
        ideas.setEndingEllipsisBlank(false);
        contentView.setOnClickListener(mListener);
        contentView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final SpirtDialogBox dlg = new SpirtDialogBox(ChapterEndIdeasView.this.getContext());
                dlg.addItem(R.string.reading__reading_idea_present_view__report);
                dlg.setOnItemClickListener(new SpirtDialogBox.ItemClickListener() {
                    @Override
                    public void onItemClick(int index) {
                        DkCloudStorage.get().reportIdea(ideaItemInfo.mIdeaId, new DkCloudStorage.ReportErrorHandler() {
                            @Override
                            public void onReportErrorOk() {
                                DkToast.makeText(ChapterEndIdeasView.this.getContext(), R.string.reading__reading_idea_present_view__report_success, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onReportErrorError(String error) {
                                if (!TextUtils.isEmpty(error)) {
                                    DkToast.makeText(ChapterEndIdeasView.this.getContext(), error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });

                dlg.show();
                return true;
            }
        });
        return contentView;
    }
}
