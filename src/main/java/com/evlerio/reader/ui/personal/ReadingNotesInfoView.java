/*
 * Builds an abstract vertical screen showing a page header above a paged list of reading-note
 * thoughts, each row showing highlight color, creation date, sample text and optional note text.
 * The constructor adds the header, then builds the list view once, letting the subclass fill the
 * list's header and wiring an anonymous adapter backed by the shared mAnnotations list. The
 * adapter forwards load requests to the subclass's onLoadMoreItems and reports mAnnotations' size
 * as its item count, so the list shows whatever ends up in that list. refreshListHeaderView reads
 * that adapter count to update the header's count text.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.CommentColorManager;
import com.evlerio.reader.domain.cloud.DkCloudThought;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.general.DkTextView;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.reader.ui.general.HorzLineDrawable;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.reader.ui.general.PinView;
import com.evlerio.reader.ui.general.RoundRectDrawable;
import com.evlerio.readercore.R;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

public abstract class ReadingNotesInfoView extends LinearLayout {
    protected DkWebListView mListView;
    /**
     * Shared by every row to render creation dates as four-digit year, two-digit month and
     * two-digit day.
     */
    protected SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Backing store for the adapter: its size is the item count, rows are looked up by index here,
     * and clearing the adapter empties it.
     */
    protected List<DkCloudThought> mAnnotations = new LinkedList();
    protected HeaderView mHeaderView = null;

    public ReadingNotesInfoView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.general__shared__ffffff));
        mHeaderView = new PageHeaderView(getContext());
        mHeaderView.setLeftTitle(getHeaderViewTitle());
        addView(mHeaderView);
        // Zero height with weight 1 lets the list take all space left below the header.
        // getListView calls initListHeaderView during this constructor, before any subclass field
        // initializers have run.
        addView(getListView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    protected abstract void onLoadMoreItems(int itemCount);

    protected abstract void initListHeaderView(View hatBodyView);

    public void refreshView() {
        mListView.refresh();
    }

    protected String getHeaderViewTitle() {
        return getResources().getString(R.string.personal__reading_note_info_view__title);
    }

    /**
     * Binds the row at position from mAnnotations. The same corrected highlight color fills both
     * the color swatch and a rounded-rectangle background on the read view.
     */
    protected void initItemView(View convertView, int position) {
        final DkCloudThought thought = mAnnotations.get(position);
        int colorId = thought.getHighlightColor();
        ImageView colorIV = convertView.findViewById(R.id.personal__notes_info_item_view__color);
        colorIV.setImageDrawable(new ColorDrawable(CommentColorManager.get().getCorrectedColor(colorId)));
        RoundRectDrawable rect = new RoundRectDrawable();
        rect.setColor(CommentColorManager.get().getCorrectedColor(colorId));
        convertView.findViewById(R.id.personal__notes_info_item_view__read).setBackgroundDrawable(rect);
        TextView timeTV = convertView.findViewById(R.id.personal__notes_info_item_view__time);
        timeTV.setText(mSdf.format(thought.getCreationDate()));
        PinView sampleTV = convertView.findViewById(R.id.personal__notes_info_item_view__sample);
        sampleTV.setText(thought.getSample());
        DkTextView noteTV = convertView.findViewById(R.id.personal__notes_info_item_view__note);
        // Rows are recycled, so the note view is hidden or shown explicitly on every bind. A null
        // or empty note hides it.
        if (TextUtils.isEmpty(thought.getNoteText())) {
            noteTV.setVisibility(GONE);
        } else {
            noteTV.setText(thought.getNoteText());
            noteTV.setVisibility(VISIBLE);
        }
    }

    /**
     * The count is the adapter's item count, which is the current size of mAnnotations,
     * substituted into the localized format string. The count view is searched inside the list
     * because the header is attached as its hat body view.
     */
    protected void refreshListHeaderView() {
        mHeaderView.setLeftTitle(getHeaderViewTitle());
        int count = mListView.getAdapter().getItemCount();
        TextView countTV = mListView.findViewById(R.id.personal__notes_info_header_view__count);
        countTV.setText(String.format(getContext().getString(R.string.personal__reading_notes_header_view__count), count));
    }

    private DkWebListView getListView() {
        // Builds the list only on the first call; later calls return the same instance.
        if (null == mListView) {
            mListView = new DkWebListView(getContext());
            mListView.setBackgroundColor(0xffffffff);
            ThemeFeature themeFeature = ManagedContext.of(getContext()).
                    queryFeature(ThemeFeature.class);
            // Bottom padding comes from the theme when a ThemeFeature is available, otherwise it
            // is zero.
            mListView.setListPadding(0, 0, 0,
                    themeFeature == null ? 0 : themeFeature.getTheme().getPagePaddingBottom());
            // Divider lines are inset 15dp from both the left and the right edge.
            mListView.setRowDivider(new InsetDrawable(new HorzLineDrawable(getResources().getColor(R.color.general__shared__cccccc)),
                    UiUtils.dip2px(getContext(), 15), 0, UiUtils.dip2px(getContext(), 15), 0));
            // The header is inflated and handed to the subclass before it is attached to the list.
            View headView = inflate(getContext(), R.layout.personal__notes_info_header_view, null);
            initListHeaderView(headView);
            mListView.setHatBodyView(headView);
            mListView.setAdapter(getAdapter());
        }
        return mListView;
    }

    private DkWebListView.ListAdapter getAdapter() {
        return new DkWebListView.ListAdapter() {
            @Override
            public int getItemCount() {
                return mAnnotations.size();
            }

            @Override
            protected void onLoadMoreItems(int start) {
                ReadingNotesInfoView.this.onLoadMoreItems(start);
            }

            @Override
            protected boolean onLoadItemUpdates() {
                // Update requests reuse the load path with a start one past the current size, so
                // 10 loaded items give 11. It then reports true unconditionally.
                ReadingNotesInfoView.this.onLoadMoreItems(mAnnotations.size() + 1);
                return true;
            }

            @Override
            protected void onClearAllItems() {
                mAnnotations.clear();
            }

            @Override
            public DkCloudThought getItem(int index) {
                return mAnnotations.get(index);
            }

            @Override
            public View getItemView(int index, View convertView, ViewGroup parent) {
                View view = convertView;
                // Inflates a fresh row only when no recycled view is offered.
                if (view == null) {
                    view = LayoutInflater.from(ReadingNotesInfoView.this.getContext())
                            .inflate(R.layout.personal__notes_info_item_view, null);
                }
                initItemView(view, index);
                return view;
            }
        };
    }
}
