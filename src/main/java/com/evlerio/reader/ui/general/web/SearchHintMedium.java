/*
 * Builds the suggestion list under a search box, switching between server-side hints for the typed
 * keyword and a fallback of saved search history plus hot words. Typed input goes through
 * querySearchHint, which the FreqHandler throttles, to the DkStore hint request. The reply is kept
 * only if it still matches the box, and getSearchHintPresenter then hands one of two presenters to
 * the listener. History and hot words are read from the local database on a pooled thread and
 * merged on the main thread. Writes of history wait until the first load has finished. Both lists
 * are shared by the loaders, the edit methods and the fallback presenter, which rebuilds its
 * groups on each notifyDataChange.
 */
package com.evlerio.reader.ui.general.web;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.ui.general.web.hint.HintItem;
import com.evlerio.reader.ui.general.web.hint.SearchHintPresenter;
import com.evlerio.reader.ui.general.web.hint.StringHintItem;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索提示
 */
public class SearchHintMedium {

    /**
     * 搜索历史的栈大小(也就是最多存储多少条搜索历史)
     */
    private static final int HISTORY_SIZE = Integer.MAX_VALUE;

    /**
     * 加载ph.
     */
    private boolean mLoadHistory = true;

    /**
     * 历史是否已经加载完毕.
     */
    private boolean mIsHistoryLoaded = false;

    /**
     * One-shot flag for getHotWord: cleared on the first call, so the stored hot words are read
     * from the database at most once.
     */
    private boolean mLoadHotWord = true;

    /**
     * 搜索历史key.
     */
    private static final String KEY_SEARCH_HISTORY = "search_history";

    /**
     * 当前提示对应的关键词
     */
    private String mKeyword;

    /**
     * 热词的key
     */
    private static final String KEY_SEARCH_HOTWORD = "search_hotword";
    /**
     * 历史的缓存
     */
    private final LinkedList<String> mHistory = new LinkedList<>();

    /**
     * 热词
     */
    private final LinkedList<String> mHotWord = new LinkedList<>();

    /**
     * 提示列表【用于展示提示结果】
     */
    private final List<List<HintItem>> mHintItemList = new ArrayList<>();

    /**
     * 提示控制SearchHintPresenter的控制器.
     */
    private SearchController mController;

    /**
     * 当提示请求返回时,可以通过SearchHintPresenter进行提示列表数据更新.
     */
    private OnDataListener mDataChangeListener;

    /**
     * Built with the no-argument Handler constructor, so its deferred requests run on the looper
     * of the thread that creates this object.
     */
    private FreqHandler mFreqHandler = new FreqHandler();

    /**
     * 有提示结果时的展示控制SearchHintPresenter.
     */
    private SearchHintPresenter mHintPresenter = new SearchHintPresenter() {
        @Override
        public int getGroupCount() {
            // Each group is one list of items that HintItem.handleHintResult built from the last
            // accepted reply.
            return mHintItemList.size();
        }

        @Override
        public int getGroupSize(int groupPosition) {
            return mHintItemList.get(groupPosition).size();
        }

        @Override
        public CharSequence getGroupTitle(int groupPosition) {
            return null;
        }

        @Override
        public void notifyDataChange() {
            // The hint list is replaced in the fetch callback itself, so refreshing only has to
            // forward to the controller.
            mController.notifyDataChange();
        }

        @Override
        public Object getItemData(int groupPosition, int subPosition) {
            return mHintItemList.get(groupPosition).get(subPosition);
        }

        @Override
        public View getItemView(int groupPosition, int subPosition, View oldView, ViewGroup parent) {
            // Passes the keyword that produced these hints, not the current box text, so rendering
            // matches the data.
            return mHintItemList.get(groupPosition).get(subPosition).renderItem(oldView, parent, mKeyword);
        }
    };

    /**
     * 无提示结果时【搜索历史热词】时的展示控制SearchHintPresenter
     */
    private SearchHintPresenter mHistoryAndHotPresenter = new SearchHintPresenter() {
        private List<LinkedList<String>> mData = new ArrayList<>();
        private List<String> mGroupTitles = new ArrayList<>();

        @Override
        public int getGroupCount() {
            return mData.size();
        }

        @Override
        public void notifyDataChange() {
            // Groups are rebuilt from scratch on every refresh, so group indices are not fixed:
            // with no history, hot words become group 0.
            mData.clear();
            mGroupTitles.clear();
            if (hasHistory()) {
                mData.add(mHistory);
                mGroupTitles.add(mController.getString(R.string.store__search_view__history));
            }
            if (hasHotWord()) {
                mData.add(mHotWord);
                mGroupTitles.add(mController.getString(R.string.store__search_view__recommend));
            }
            mController.notifyDataChange();
        }

        @Override
        public int getGroupSize(int groupPosition) {
            return mData.get(groupPosition).size();
        }

        @Override
        public CharSequence getGroupTitle(int groupPosition) {
            return mGroupTitles.get(groupPosition);
        }

        @Override
        public Object getItemData(int groupPosition, int subPosition) {
            return mData.get(groupPosition).get(subPosition);
        }

        /**
         * 根据位置生成条目,历史为类型2,热词为类型1.
         */
        public StringHintItem getHintItem(int groupPosition, int subPosition) {
            LinkedList<String> strings = mData.get(groupPosition);
            // The type comes from whether the group is the mHistory list object itself, compared
            // by identity, not by content.
            return new StringHintItem(strings.get(subPosition), strings == mHistory ? 2 : 1);
        }

        @Override
        public View getItemView(final int groupPosition, final int subPosition, View oldView,
                                ViewGroup parent) {
            final StringHintItem hintItem = getHintItem(groupPosition, subPosition);
            final View res = hintItem.renderItem(oldView, parent, mKeyword);
            // Only history rows (type 2) show a close button; clicking it removes the entry at the
            // row position captured when the row was rendered.
            if (hintItem.getType() == 2) {
                hintItem.getCloseView().setVisibility(View.VISIBLE);
                hintItem.getCloseView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeHistory(subPosition);
                    }
                });
            } else {
                //此时渲染的是热词
                hintItem.getCloseView().setVisibility(View.GONE);
            }
            return res;
        }
    };

    public interface OnDataListener {
        /**
         * 提示请求完成时的回调.
         */
        void onFetchHintResult(SearchHintPresenter searchHintPresenter);
    }

    public SearchHintMedium(SearchController controller, OnDataListener dataChangeListener) {
        mController = controller;
        mDataChangeListener = dataChangeListener;
    }

    /**
     * 清除提示数据(Clear the data ).
     */
    private void clearHintData(String keyword) {
        mKeyword = keyword;
        mHintItemList.clear();
        // mHintItemList is now empty, so getSearchHintPresenter returns the history and hot-word
        // presenter.
        mDataChangeListener.onFetchHintResult(getSearchHintPresenter());
    }

    /**
     * 限频发起提示请求.
     */
    void querySearchHint(final String keyword) {
        // Throttled: within one second of the last request, only the newest keyword is sent later;
        // earlier waiting ones are dropped.
        mFreqHandler.sendRunnable(new Runnable() {
            @Override
            public void run() {
                querySearchHintImpl(keyword);
            }
        });
    }


    /**
     * 提供有提示结果时的判断(has hint flag of SearchHintPresenter)
     */
    private boolean hasHint() {
        return mHintItemList.size() > 0;
    }

    /**
     * 提供有历史记录时的判断(has history flag of mHistoryAndHotPresenter)
     */
    private boolean hasHistory() {
        return mHistory.size() > 0;
    }

    /**
     * 提供有热词时的判断(has hot flag of mHistoryAndHotPresenter)
     */
    private boolean hasHotWord() {
        return mHotWord.size() > 0;
    }

    private void querySearchHintImpl(final String keyword) {
        // An empty keyword sends nothing and clears the current hints.
        if (TextUtils.isEmpty(keyword)) {
            clearHintData(keyword);
            return;
        }
        DkStore.get().fetchSearchHint(keyword,
                new DkStore.SearchHintHandler() {
                    @Override
                    public void onSearchHintOk(String keyWord, JSONObject jsonResult) {

                    /*
                     * 为了使提示跟随搜索框中的关键词
                     * 所以经过网络获取的提示数据拿出来要同搜索框中的数据进行对比
                     * 然后再决定是否放弃此次提示
                     */
                        if (mController.isActive()
                                && TextUtils.equals(mController.getSearchInputTrim(), keyWord)) {
                            // The reply is dropped unless the controller is active and the trimmed
                            // box text still equals the keyword, so a slow reply for old input
                            // cannot overwrite newer hints.
                            try {
                                // If parsing throws, the existing hints are kept and the listener
                                // is not called, but the view is still logged below.
                                List<List<HintItem>> resultList = HintItem.handleHintResult(mController.getContext(), jsonResult);
                                mHintItemList.clear();
                                if (!resultList.isEmpty()) {
                                    mHintItemList.addAll(resultList);
                                }
                                mKeyword = keyWord;
                                mDataChangeListener.onFetchHintResult(getSearchHintPresenter());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            HashMap<String, String> args = new HashMap<>();
                            args.put("kw", keyWord);
                            // The count is read with optString, so a reply without it still logs
                            // and does not throw.
                            args.put("ct", jsonResult.optString("count"));
                            AutoLogManager.get().onView(mController.getContentView(), args);
                        }
                    }

                    @Override
                    public void onSearchHintError(String message) {
                        // On error, hints are cleared only if the box still shows the failed
                        // keyword.
                        if (TextUtils.equals(mController.getSearchInputTrim(), keyword)) {
                            clearHintData(keyword);
                        }
                    }
                });
    }

    /**
     * 首次加载历史记录,之后加载热词.
     */
    public void loadMore() {
        // First call loads history, which itself falls back to hot words when the stored history
        // is empty; later calls go straight to getHotWord.
        if (mLoadHistory) {
            loadHistoryForPh();
        } else {
            getHotWord();
        }
    }


    /**
     * 从本地存储加载热词(只加载一次).
     */
    private void getHotWord() {
        if (!mLoadHotWord) {
            return;
        }
        mLoadHotWord = false;
        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                final Object object = ReaderEnv.get().getDb().readObject(KEY_SEARCH_HOTWORD);
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        // setHotWords may have filled the list while the read ran; in that case
                        // the stored copy is ignored so the newer words are kept.
                        if (!mHotWord.isEmpty()) {
                            return;
                        }
                        if (object != null && ((LinkedList<String>) object).size() > 0) {
                            mHotWord.addAll((LinkedList<String>) object);
                        }
                        mHistoryAndHotPresenter.notifyDataChange();
                    }
                });
            }
        });
    }

    /**
     * Replaces hot words from the caller, persists them at once and refreshes the fallback groups.
     */
    public void setHotWords(List<String> hotWords) {
        mHotWord.clear();
        mHotWord.addAll(hotWords);
        writeHotWords();
        mHistoryAndHotPresenter.notifyDataChange();
    }

    private void removeHistory(int position) {
        // Ignores a position at or beyond the list end; a valid removal is written to the database
        // right away.
        if (mHistory.size() > 0 && mHistory.size() > position) {
            mHistory.remove(position);
            writeHistory();
            mHistoryAndHotPresenter.notifyDataChange();
        }
    }

    /**
     * 获取历史搜索数据.
     */
    public JSONArray getHistoryJsonArray() {
        // Keeps list order, so the newest search comes first.
        JSONArray listeningSearchKeyword = new JSONArray();
        for (String hint : mHistory) {
            listeningSearchKeyword.put(hint);
        }
        return listeningSearchKeyword;
    }

    /**
     * 加载ph存储的历史记录数据到内存.
     */
    private void loadHistoryForPh() {
        // Cleared before the async read, so a second loadMore during the read goes to hot words
        // instead of reading history again.
        mLoadHistory = false;
        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                final Object object = ReaderEnv.get().getDb().readObject(KEY_SEARCH_HISTORY);
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        if (object != null) {
                            if (((LinkedList<String>) object).size() > 0) {
                                // Searches added before the load finished sit in memory; stored
                                // entries are appended after them, skipping duplicates. For
                                // example memory [x] and stored [a, x, b] give [x, a, b], which is
                                // then written back.
                                if (mHistory.isEmpty()) {
                                    mHistory.addAll((LinkedList<String>) object);
                                } else {
                                    for (String temp : (LinkedList<String>) object) {
                                        if (!mHistory.contains(temp)) {
                                            addHistoryToList(temp, true);
                                        }
                                    }
                                    writeHistory();
                                }
                                mHistoryAndHotPresenter.notifyDataChange();
                            } else {
                                // With no stored history, hot words are loaded so the fallback
                                // view still has content.
                                getHotWord();
                            }
                        } else {
                            getHotWord();
                        }
                        // Set only after the merge; until then addHistory and editSearchHistory
                        // skip writing, so the stored list is not replaced by the partial
                        // in-memory one.
                        mIsHistoryLoaded = true;
                    }
                });
            }
        });
    }

    public void editSearchHistory(List<String> addList, List<String> remList) {
        // Removals apply only when remList is non-empty and no longer than the history; removeAll
        // drops every matching entry.
        if (mHistory.size() > 0 && remList.size() > 0 && remList.size() <= mHistory.size()) {
            mHistory.removeAll(remList);
        }
        // Each added word goes to the front, so the last one in addList ends up first: history [a,
        // b] plus addList [x, y] gives [y, x, a, b].
        for (String s : addList) {
            addHistoryToList(s, false);
        }
        if (mIsHistoryLoaded) {
            writeHistory();
        }
        mHistoryAndHotPresenter.notifyDataChange();
    }

    /**
     * 将搜索历史添加到list中.
     */
    public void addHistory(String word) {
        addHistoryToList(word, false);
        if (mIsHistoryLoaded) {
            writeHistory();
        }
        mHistoryAndHotPresenter.notifyDataChange();
    }

    /**
     * A word already present is moved rather than duplicated: [a, b, c] plus c at the front gives
     * [c, a, b]. Because HISTORY_SIZE is Integer.MAX_VALUE, the tail is removed only when the list
     * reaches that many entries. isLastAdd puts the word at the end, as the merge of stored
     * history needs.
     */
    private void addHistoryToList(String word, boolean isLastAdd) {
        if (mHistory.contains(word)) {
            mHistory.remove(word);
        } else if (mHistory.size() >= HISTORY_SIZE) {
            mHistory.removeLast();
        }
        if (isLastAdd) {
            mHistory.addLast(word);
        } else {
            mHistory.addFirst(word);
        }
    }

    private void writeHistory() {
        ReaderEnv.get().getDb().writeObject(KEY_SEARCH_HISTORY, mHistory);
    }

    private void writeHotWords() {
        ReaderEnv.get().getDb().writeObject(KEY_SEARCH_HOTWORD, mHotWord);
    }

    public SearchHintPresenter getSearchHintPresenter() {
        // Server hints win whenever at least one group exists; otherwise history and hot words are
        // shown.
        return hasHint() ? mHintPresenter : mHistoryAndHotPresenter;
    }

    /**
     * 使用handler来控制请求频率.
     */
    private static class FreqHandler extends Handler {
        private final static long INTERVAL = 1000;

        private long mReqTime = 0;

        private Runnable mNextRunnable;

        public final void sendRunnable(final Runnable runnable) {

            long now = SystemClock.uptimeMillis();

            // Runs at once only when more than INTERVAL ms have passed since the last request
            // time; exactly 1000 ms still defers.
            if (now - mReqTime > INTERVAL) {
                runnable.run();
                mNextRunnable = null;
                mReqTime = now;
            } else {
                // Keeps only the newest runnable. The first deferral moves mReqTime forward by
                // INTERVAL and schedules a message then. Example: a run at 5000 and calls at 5300
                // and 5600 give one run at 6000 of the 5600 request, and a call at 6500 then waits
                // until 7000.
                mNextRunnable = runnable;
                if (!hasMessages(0)) {
                    mReqTime += INTERVAL;
                    sendEmptyMessageAtTime(0, mReqTime);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Null after an immediate run clears the pending one, so a message that fires later
            // does nothing.
            if (mNextRunnable != null) {
                mNextRunnable.run();
                mNextRunnable = null;
            }
        }
    }


}
