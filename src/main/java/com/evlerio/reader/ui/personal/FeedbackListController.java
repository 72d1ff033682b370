package com.evlerio.reader.ui.personal;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.store.DkFeedbackThreadInfo;
import com.evlerio.reader.domain.store.FeedbackListListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The "my feedback" tab: the feedback threads the user started, newest first; a tap opens the
 * thread.
 */
public class FeedbackListController extends Controller implements FeedbackListListener {
    private final List<DkFeedbackThreadInfo> mThreads = new ArrayList<>();
    private final ArrayAdapter<String> mAdapter;

    public FeedbackListController(ManagedContextBase context) {
        super(context);
        ListView listView = new ListView(getContext());
        mAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DkFeedbackThreadInfo info = mThreads.get(position);
                ReaderFeature feature = getContext().queryFeature(ReaderFeature.class);
                if (feature != null) {
                    feature.pushHalfPage(new FeedbackThreadController(getContext(), info.mThreadId, position,
                            FeedbackListController.this));
                }
            }
        });
        setContentView(listView);
    }

    @Override
    public void onListItemAdd(DkFeedbackThreadInfo info) {
        mThreads.add(0, info);
        refresh();
    }

    @Override
    public void onListItemRemoved(DkFeedbackThreadInfo info) {
        for (int i = 0; i < mThreads.size(); i++) {
            if (mThreads.get(i).mThreadId.equals(info.mThreadId)) {
                mThreads.remove(i);
                break;
            }
        }
        refresh();
    }

    @Override
    public void onListItemChange(int position) {
        refresh();
    }

    private void refresh() {
        mAdapter.clear();
        for (DkFeedbackThreadInfo info : mThreads) {
            mAdapter.add(info.mSubject + (info.mReplyCount > 0 ? " (" + info.mReplyCount + ")" : ""));
        }
        mAdapter.notifyDataSetChanged();
    }
}
