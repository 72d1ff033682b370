/*
 * Shows a one-column, white-background list of the user's per-book note summaries inside a pager,
 * and opens a detail scene when a row is tapped. Data comes from an injected NotesLoader.
 * loadNotes asks it for a page, and its callback fills the adapter's list, replacing it on a fresh
 * load or extending it on an append, then tells the adapter the outcome. The isLoading flag,
 * shared by the scene and the callback, lets only one request run at a time, so a loader must call
 * onComplete after every success or failure or no later load will start.
 */
package com.evlerio.reader.ui.personal.note;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.SimpleHeader;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.ListPager;
import com.evlerio.reader.ui.personal.common.RenderListAdapter;

import java.util.LinkedList;
import java.util.List;

public class NoteHomeScene extends Scene<SimpleHeader> {
    /**
     * Its list is filled directly by the loader callback in loadNotes and read by the row click
     * handler.
     */
    private final NoteListAdapter mAdapter;
    private final NotesLoader mLoader;
    /**
     * Set when a request starts and cleared only in the loader's onComplete; while it is set,
     * further loadNotes calls return immediately.
     */
    private boolean isLoading;

    public NoteHomeScene(ManagedContextBase context, SceneContext sceneContext, NotesLoader loader) {
        super(context, sceneContext);
        mLoader = loader;

        final DkWebListView listView = new DkWebListView(getContext());
        listView.setNumColumns(1);
        listView.setBackgroundColor(Color.WHITE);

        // Created after listView so the anonymous onRefresh can hand refresh requests back to the
        // list view that displays this adapter.
        mAdapter = new NoteListAdapter(getContext()) {
            @Override
            protected void onRefresh() {
                listView.refresh(true);
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView hatGridView, View view, int position) {
                // Rows hold NoteRender objects, matching what the loader callback adds;
                // getNoteBookInfo builds a new NoteInfo for the detail scene on each tap.
                NoteRender render = (NoteRender) mAdapter.getItem(position);
                NoteDetailScene scene = new NoteDetailScene(getContext(), getSceneContext(),
                        render.getNoteBookInfo(),
                        new NoteDetailLoaderImpl());
                push(scene);
            }
        });

        ListPager pager = new ListPager(getContext());
        pager.setListView(listView);

        RelativeLayout layout = new RelativeLayout(getContext());
        // The pager fills the layout. The negative top margin shifts it up by one pixel.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = -1;
        layout.addView(pager, lp);

        setContentView(layout);
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);

        // Runs on every activation, not only the first, so returning to this scene requests a
        // fresh, non-append page that replaces the rows when it arrives.
        loadNotes(false);
    }

    private void loadNotes(boolean isAppend) {
        // A request already in flight wins and the new one is dropped rather than queued, so an
        // append asked for during a refresh is lost.
        if (isLoading) {
            return;
        }
        isLoading = true;

        mLoader.onLoadNotes(isAppend, new NotesLoader.Callback() {
            @Override
            public void onLoaded(List<NoteRender> renders, boolean hasMore, boolean append) {
                // A non-append result replaces the whole list; an append result adds to it, so 10
                // rows followed by an append of 5 leaves 15.
                if (!append) {
                    mAdapter.mData.clear();
                }
                mAdapter.mData.addAll(renders);
                mAdapter.notifyLoadingDone(hasMore);
            }

            @Override
            public void onFail() {
                mAdapter.notifyLoadingError();
            }

            @Override
            public void onComplete() {
                // Runs after both onLoaded and onFail, reopening the guard in loadNotes.
                isLoading = false;
            }
        });
    }

    @Override
    public void updateHeader(SimpleHeader header) {
        header.mTitle.setText("想法");
        header.mSubTitle.setVisibility(View.GONE);
        header.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
    }


    private abstract class NoteListAdapter extends RenderListAdapter {

        private final List<NoteRender> mData = new LinkedList<>();

        public NoteListAdapter(Context context) {
            super(context);
        }

        @Override
        protected void onClearAllItems() {
            mData.clear();
        }

        @Override
        protected void onLoadMoreItems(int start) {
            // The start index is not passed on; the loader keeps track of paging itself.
            loadNotes(true);
        }

        @Override
        protected boolean onLoadItemUpdates() {
            // Asks the loader for another appended page before the base class reports its own
            // result.
            loadNotes(true);
            return super.onLoadItemUpdates();
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int index) {
            return mData.get(index);
        }

        @Override
        public View getItemView(int index, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when one is given; the child views are still looked up
            // again and wrapped in a new ViewHolder on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(NoteHomeScene.this.getContext()).inflate(R.layout.personal__note__home_list_item,
                        parent, false);
            }

            ImageView cover = (ImageView) convertView.findViewById(R.id.note__home__item_cover);
            TextView title = (TextView) convertView.findViewById(R.id.note__home__item_title);
            TextView time = (TextView) convertView.findViewById(R.id.note__home__item_time);
            TextView count = (TextView) convertView.findViewById(R.id.note__home__item_count);

            ViewHolder holder = new ViewHolder(cover, title, time, count);
            NoteRender item = (NoteRender) getItem(index);
            // The render object, not the adapter, decides what each child view shows.
            item.onRender(holder);

            return convertView;
        }
    }

    public interface NotesLoader {

        interface Callback {
            void onLoaded(List<NoteRender> renders, boolean hasMore, boolean append);

            void onFail();

            void onComplete();
        }

        void onLoadNotes(boolean isAppend, Callback callback);
    }

    public abstract static class NoteRender {

        abstract void onRender(ViewHolder holder);

        abstract NoteInfo getNoteBookInfo();
    }

    /**
     * Wraps one row's four child views so a NoteRender can fill them without knowing the layout
     * ids.
     */
    public class ViewHolder {
        private final TextView mNotesCount;
        private final ImageView mCover;
        private final TextView mTitle;
        private final TextView mTime;

        public ViewHolder(ImageView cover, TextView title, TextView time, TextView count) {
            mCover = cover;
            mTitle = title;
            mTime = time;
            mNotesCount = count;
        }

        public ImageView getCover() {
            return mCover;
        }

        public TextView getTitle() {
            return mTitle;
        }

        public TextView getTime() {
            return mTime;
        }

        public TextView getNotesCount() {
            return mNotesCount;
        }
    }
}
