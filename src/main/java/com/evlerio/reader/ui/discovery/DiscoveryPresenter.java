/*
 * Coordinates discovery list loading across a local repository, a single-thread executor and a web
 * request, and reports results through OnLoadDataListener. The first loadData reads stored items
 * on the executor and hands them to the listener on the main thread. It then decides whether to
 * query the server; later loads and loadMore go straight to the server. All repository work runs
 * on that one executor in submission order, so the setup task from the constructor finishes before
 * any read or write. mIsLoading keeps one request in flight, and mItemCount tracks how many items
 * the repository holds.
 */
package com.evlerio.reader.ui.discovery;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.ui.discovery.database.DiscoveryEntity;
import com.evlerio.reader.ui.discovery.database.DiscoveryRepo;
import com.evlerio.reader.ui.discovery.database.RequestPosition;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryPresenter {
    /**
     * 12 hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
     */
    private static final long INTERVAL_LOAD = 12 * 60 * 60 * 1000; // 12小时
    private static final String TAG = "DiscoveryPresenter";
    /**
     * Set once on the executor at construction from the stored refresh time; later refreshes
     * update the stored time but not this flag.
     */
    private volatile boolean mIsOverTime = false;
    private boolean mIsLoading = false;
    /**
     * -1 until local items are read or a response is stored; loadMore refuses to run while it is 0
     * or below.
     */
    private volatile int mItemCount = -1;
    private ExecutorService mRepoExecutor;
    private DiscoveryRepo mRepo;
    private RequestPosition mRequestPosition;

    public interface OnLoadDataListener {
        /**
         * 加载数据
         */
        void onLoadData(LoadType type, List<DiscoveryItem> itemList);

        /**
         * 加载错误处理
         */
        void onLoadError(int status, String message);

        /**
         * 加载结束
         */
        void onLoadFinish();
    }

    public enum LoadType {
        LOCAL, CLOUD
    }

    /**
     * Cloud requests read mRequestPosition off the executor, but they are reached only after
     * mItemCount leaves -1. That happens in executor tasks queued behind this setup task.
     */
    public DiscoveryPresenter() {
        mRepoExecutor = Executors.newSingleThreadExecutor();
        mRepoExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mRepo = new DiscoveryRepo();
                mRequestPosition = mRepo.getRequestPosition();
                mIsOverTime = System.currentTimeMillis() - mRequestPosition.getRefreshTime() > INTERVAL_LOAD;
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        destroy();
    }

    /**
     * shutdown lets already queued tasks finish but accepts no new ones; clearing the field makes
     * repeated calls do nothing.
     */
    public void destroy() {
        if (mRepoExecutor != null) {
            mRepoExecutor.shutdown();
            mRepoExecutor = null;
        }
    }

    /**
     * Holds items built from the latest successful server response, whether from a refresh or a
     * load-more; written on the executor and read in onSessionSucceeded.
     */
    private List<DiscoveryItem> mLoadMoreItems;

    /**
     * 加载数据
     */
    public void loadData(final OnLoadDataListener listener, final boolean byUser) {
        // A call made while a load is running just reports finish, so the listener still gets a
        // callback.
        if (mIsLoading) {
            listener.onLoadFinish();
            return;
        }
        mIsLoading = true;
        // 首次先加载本地数据
        if (mItemCount < 0) {
            mRepoExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final List<DiscoveryItem> localItems = getLocalItems();
                    // The listener callback and the follow-up request decision run on the main
                    // thread.
                    MainThread.runLater(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadData(LoadType.LOCAL, localItems);
                            prepareRequestCloudData(byUser, listener);
                        }
                    });
                }
            });
        } else {
            prepareRequestCloudData(byUser, listener);
        }
    }

    private List<DiscoveryItem> getLocalItems() {
        final List<DiscoveryItem> localItems = mRepo.readItemList();
        mItemCount = localItems.size();
        return localItems;
    }

    private void prepareRequestCloudData(boolean byUser, OnLoadDataListener listener) {
        // 用户request
        if (!byUser) {
            // 未超过刷新间隔，则不请求。
            if (!mIsOverTime) {
                // Automatic loads within 12 hours of the stored refresh time end here and clear
                // the loading flag; a user-triggered load always sends a request.
                mIsLoading = false;
                listener.onLoadFinish();
                return;
            }
        }
        requestCloudItems(listener, false);
    }

    /**
     * 加载更多，必须结束本地刷完
     */
    public void loadMore(final OnLoadDataListener listener) {
        // Needs at least one known item, so nothing is requested before the first local read or
        // when storage is empty.
        if (mIsLoading || mItemCount <= 0) {
            listener.onLoadFinish();
            return;
        }
        mIsLoading = true;
        requestCloudItems(listener, true);
    }

    /**
     * 请求网络数据
     */
    private void requestCloudItems(final OnLoadDataListener listener, final boolean isLoadMore) {
        new WebSession() {
            private WebQueryResult<JSONObject> mResult;

            @Override
            protected void onSessionTry() throws Exception {
                DiscoveryService service = new DiscoveryService(this, null);
                // Sends the stored paging parameters; parseEntityList replaces them with the
                // response's end_pos.
                mResult = service.queryDataList(mRequestPosition.getParamList());
                if (mResult.mStatusCode == 0) {
                    // Blocks the session thread until the executor has stored the entities and
                    // built mLoadMoreItems, so onSessionSucceeded sees the new list.
                    mRepoExecutor.submit(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            handleCloudResult(mResult.mValue, isLoadMore);
                            return "";
                        }
                    }).get();
                }
            }

            @Override
            protected void onSessionSucceeded() {
                mIsLoading = false;
                if (mResult.mStatusCode == 0) {
                    listener.onLoadData(LoadType.CLOUD, mLoadMoreItems);
                    listener.onLoadFinish();
                    try {
                        JSONObject params = new JSONObject();
                        params.put("method",isLoadMore ? "loadMore" : "refresh");
                        AutoLogManager.get().onView("discovery__cloud_request", params.toString());
                    } catch (JSONException e) {
                        // ignore
                    }
                } else {
                    // A non-zero status reports an error without onLoadFinish, and mLoadMoreItems
                    // keeps its earlier value.
                    listener.onLoadError(mResult.mStatusCode, mResult.mStatusMessage);
                }
            }

            @Override
            protected void onSessionFailed() {
                mIsLoading = false;
                // 1001 is the status passed for a network failure.
                listener.onLoadError(1001,
                        DkApp.get().getString(R.string.discovery__error__no_net));
            }
        }.open();
    }

    /**
     * 处理网络请求结果
     */
    private void handleCloudResult(JSONObject response, boolean isLoadMore) {
        List<DiscoveryEntity> entities = parseEntityList(response, isLoadMore);
        if (isLoadMore) {
            if (mItemCount < 0) {
                mItemCount = 0;
            }
            boolean overLimit = false;
            // Example: with 95 stored items and 10 new ones, 105 exceeds 100, so overLimit is
            // true; the count still grows by the full 10 to 105.
            if (mItemCount + entities.size() > 100) {
                overLimit = true;
            }
            mRepo.appendEntityListWithinLimit(entities, overLimit);
            mItemCount += entities.size();
        } else {
            // A refresh replaces the stored entities and resets the count to the new batch size.
            mRepo.writeEntityList(entities);
            mItemCount = entities.size();
        }
        mLoadMoreItems = DiscoveryItem.fromEntityList(entities);
    }

    /**
     * 解析网络数据
     */
    private List<DiscoveryEntity> parseEntityList(JSONObject response, boolean isLoadMore) {
        List<DiscoveryEntity> responseList = null;
        try {
            // If data is missing, the request position is neither updated nor saved, and an empty
            // list is returned.
            JSONArray jArray = response.getJSONArray("data");
            long time = System.currentTimeMillis();
            responseList = DiscoveryEntity.fromJsonArray(jArray, time);
            if (isLoadMore) {
                mRequestPosition.setLoadMoreTime(time);
            } else {
                mRequestPosition.setRefreshTime(time);
            }
            mRequestPosition.setParam(response.optString("end_pos"));
            mRepo.saveRequestPosition(mRequestPosition);
        } catch (JSONException e) {
            Debugger.get().printThrowable(LogLevel.ERROR, TAG, "response data format error", e);
        }
        if (responseList == null) {
            responseList = new ArrayList<>();
        }
        return responseList;
    }
}
