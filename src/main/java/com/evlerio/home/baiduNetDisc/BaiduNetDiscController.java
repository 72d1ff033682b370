/*
 * Presents a paged, one-column browser over a net-disk account where the user marks files and
 * sends the marked ones to the bookshelf for download. Navigation keeps a stack of fetched
 * directory listings: opening a directory fetches its listing and pushes it, setUpView renders the
 * top of the stack, and onBack pops it and restores the page saved when the child was opened.
 * requestToken authorizes through the Baidu client and hands the token, or an empty string on
 * failure, to a callback that stores it in mService or leaves the scene. Marked files stay in
 * selectFileSet across directories until doDownloadTasks resolves their links, queues them on the
 * shelf, records them in mHasDownloadBook and clears the selection.
 */
package com.evlerio.home.baiduNetDisc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.baidu.Baidu;
import com.evlerio.baidu.BaiduDialog;
import com.evlerio.baidu.BaiduDialogError;
import com.evlerio.baidu.BaiduException;
import com.evlerio.common.EInkUtils;
import com.evlerio.common.ViewUtils;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.GridItemsView;
import com.evlerio.core.ui.ItemsAdapterBase;
import com.evlerio.core.ui.ItemsView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.R;
import com.evlerio.home.SceneController;
import com.evlerio.home.bookshelf.ShelfFeature;
import com.evlerio.home.domain.netdisc.BaiduFile;
import com.evlerio.home.domain.netdisc.BaiduService;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.services.NetDiscBookInfo;
import com.evlerio.reader.services.ShelfBookId;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.ListPager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class BaiduNetDiscController extends SceneController {
    /**
     * Listings the user has opened; the top is the one on screen and the bottom is the first
     * listing loaded. resetToken empties it, and item clicks treat an empty stack as an expired
     * login.
     */
    private Stack<BaiduFile> mFileStack = new Stack<BaiduFile>();
    private BaiduFile mRootFile;
    /**
     * Files marked for download, keyed by mFsId, so tapping a file again removes it and one id is
     * stored once. It is not cleared when moving between directories, so marks from several
     * folders add up.
     */
    private HashMap<String, BaiduFile> selectFileSet = new HashMap<String, BaiduFile>();
    /**
     * Ids queued for download here; file cells check it when queryBookOnShelf reports the book as
     * not on the shelf, so they still show the downloaded label.
     */
    private HashSet<ShelfBookId> mHasDownloadBook = new HashSet<ShelfBookId>();
    private ShelfFeature mFeature = null;
    private TextView mSelectedView;
    /**
     * Created on the first requestToken call that finds a top activity, and kept after that.
     */
    private Baidu mBaidu = null;
    private BaiduService mService = new BaiduService();
    private ListPager mListPagerView;
    private GridItemsView mListView;

    public BaiduNetDiscController(ManagedContextBase context) {
        super(context);
        mFeature = ManagedContext.of(getContext()).queryFeature(ShelfFeature.class);
        setHomeView(R.layout.netdisc__main__view);

        mSelectedView = (TextView) findViewById(R.id.netdisc__main_view__selected_count);

        findViewById(R.id.general__page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestBack();
            }
        });
        ((TextView) findViewById(R.id.general__page_title)).setText(getString(R.string.home_personal__book_transfer_view__baidu));
        // The ListPager pages the grid, and one column (set below) makes the grid act as a
        // vertical list.
        mListPagerView = new ListPager(getContext());
        mListView = new GridItemsView(getContext());
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setLongClickable(true);
        mListView.setClipToPadding(false);
        mListPagerView.setListView(mListView);
        ((FrameLayout) findViewById(R.id.netdisc__content__view)).addView(mListPagerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mListView.setRowSpacing(UiUtils.dip2px(getContext(), 0));
        mListPagerView.setPadding(UiUtils.dip2px(getContext(), 12.5f), 0, UiUtils.dip2px(getContext(), 12.5f), 0);
        mListView.setNumColumns(1);

        //网络数据异步加载
        final ParamRunnable<String> loadFiles = new ParamRunnable<String>() {
            @Override
            public void run(String path) {
                // Keeps a handle to this runnable so the expired-login branch can run the load
                // again with a null path once a new token arrives.
                final ParamRunnable<String> reload = this;
                // The start-up, logout and relogin calls all pass a null path, while directory
                // taps pass the child's mPath.
                mService.queryFileList(path, new BaiduService.FetchBaiduFileHandler() {
                    @Override
                    public void onFetchBaiduFileOk(BaiduFile file) {
                        // Every successful fetch pushes one listing, so the stack depth equals the
                        // number of directories opened, and the new listing always opens on its
                        // first page.
                        mFileStack.add(file);
                        setUpView();
                        mListPagerView.gotoFirstPage();
                    }

                    @Override
                    public void onFetchBaiduFileError(int errorCode) {
                        // Error code -6 is treated as an expired login. The stack and token are
                        // reset, the user is forced through the login again, and the root listing
                        // is loaded once a new token arrives.
                        if (errorCode == -6) {
                            DkToast.makeText(getContext(), "登录失效，请重新登录!", Toast.LENGTH_LONG).show();
                            resetToken();
                            requestToken(new ParamRunnable<String>() {
                                @Override
                                public void run(String accessToken) {
                                    if (TextUtils.isEmpty(accessToken)) {
                                        requestBack();
                                    } else {
                                        mService.setToken(accessToken);
                                        reload.run(null);
                                    }
                                }
                            }, true);
                        } else {
                            DkToast.makeText(getContext(), "请求数据失败,请检查网络连接!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        };
        //退出登录
        findViewById(R.id.netdisc__log_out__view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetToken();
                // Logout clears the token, stack and cookies, then forces the login page (auth
                // true) before loading again.
                checkToken(true);
                loadFiles.run(null);
            }
        });

        //bindItemEvents
        mListView.setOnItemClickListener(new ItemsView.OnItemClickListener() {
            @Override
            public void onItemClick(ItemsView view, View itemView, int position) {
                try {
                    // peek throws EmptyStackException when no listing is loaded yet or the stack
                    // was cleared; the catch below treats that as an expired login.
                    BaiduFile file = mFileStack.peek();
                    // position indexes the same mFiles list the adapter serves for the top
                    // listing.
                    BaiduFile childfile = file.mFiles.get(position);
                    if (childfile.mIsDir == 1) {
                        //记录加载前页面索引位置
                        file.mCurrentPageIndex = mListPagerView.getCurrentPageNum();
                        loadFiles.run(childfile.mPath);
                    } else {
                        final View selectedIcon = itemView.findViewById(R.id.netdisc__cell__base_info_icon);
                        // A tap toggles membership: present means remove and show the unselected
                        // icon, absent means add and show the selected icon. Only the tapped view
                        // is updated; the adapter is not rebuilt.
                        if (selectFileSet.get(childfile.mFsId) != null) {
                            selectFileSet.remove(childfile.mFsId);
                            selectedIcon.setBackgroundResource(R.drawable.netdisc__file_delete__unselect_icon);
                        } else {
                            selectedIcon.setBackgroundResource(R.drawable.netdisc__file_delete__select_icon);
                            selectFileSet.put(childfile.mFsId, childfile);
                        }
                        //更新已选数量
                        setUpSelectedCount();
                    }
                } catch (EmptyStackException e) {
                    // Recovery is the same sequence as logout: reset, forced login, reload.
                    e.printStackTrace();
                    DkToast.makeText(getContext(), "登录失效，请重新登录!", Toast.LENGTH_LONG).show();
                    resetToken();
                    checkToken(true);
                    loadFiles.run(null);
                }
            }
        });

        setUpSelectedCount();

        //批量下载
        findViewById(R.id.netdisc__main_view__download_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doDownloadTasks();
            }
        });

        //检测，尝试获取token
        checkToken(false);
        // The first load starts right away; checkToken does not wait for its callback before this
        // call.
        loadFiles.run(null);
        if (EInkUtils.supportNavigationBar()) {
            ViewUtils.initNavigationBar(getHomeView());
        }
    }

    /**
     * Drops the current listing first. Example: stack [root, A] pops A, leaves one entry, so the
     * root is drawn again at its saved page; stack [root] pops to empty and super.onBack leaves
     * the scene. The empty check keeps a back press before any listing arrives from throwing.
     */
    @Override
    protected boolean onBack() {
        if (!mFileStack.empty()) mFileStack.pop();
        if (mFileStack.size() <= 0) {
            return super.onBack();
        } else {
            setUpView();
            BaiduFile file = mFileStack.peek();
            mListPagerView.gotoSpecifiedPage(file.mCurrentPageIndex);
            return true;
        }
    }

    /**
     * An empty token, meaning failed or cancelled authorization, leaves the scene, while a real
     * token is stored in mService. auth true forces the login page even when a token is stored.
     */
    private void checkToken(final boolean auth) {
        requestToken(new ParamRunnable<String>() {
            @Override
            public void run(String accessToken) {
                if (TextUtils.isEmpty(accessToken)) {
                    // 授权失败时退出
                    requestBack();
                } else {
                    // 使用授权过的token初始化mService
                    mService.setToken(accessToken);
                }
            }
        }, auth);
    }

    /**
     * 登录失效或者退出登录时,重置状态
     */
    private void resetToken() {
        // 清除授权信息
        mBaidu.clearAccessToken();
        //清空文件栈信息
        mFileStack.clear();
        //清空缓存mToken
        mService.resetToken();
        // Removes every WebView cookie in the app, not only those of the login page, and passes no
        // completion callback.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * 有accessToken时不进行登录，只有没有accessToken时才弹出登录页面。当auth参数为true时，强制弹出登录页面进行登录
     * <p/>
     * 本方法尝试获取accessToken，如果成功拿到AccessToken，则进行回调。授权失败或取消时，本方法回调空字符串
     *
     * @param runnable 访问完成回调，根据是否获取到accessToken有不同的行为.
     * @param auth     是否强制登录。true,强制重新要求用户登录；false，优先使用已有accesstoken
     */
    private void requestToken(final ParamRunnable<String> runnable, boolean auth) {
        // When offline, the method returns without running the callback, so neither requestBack
        // nor setToken happens.
        if (!NetworkMonitor.get().isNetworkConnected()) {
            return;
        }
        Activity activity = DkHomeApp.get().getTopActivity();
        // With no top activity the callback is likewise never run.
        if (activity != null) {
            if (null == mBaidu) {
                mBaidu = new Baidu("YOUR_BAIDU_API_KEY", activity);
            }

            String tmp = mBaidu.getAccessToken();
            // With no stored token, authorization is forced no matter what the caller passed for
            // auth.
            if (TextUtils.isEmpty(tmp)) {
                auth = true;
            }
            final String[] scope = {"basic", "netdisk"};
            mBaidu.authorize(activity, scope, auth, false, new BaiduDialog.BaiduDialogListener() {
                @Override
                public void onComplete(Bundle values) {
                    // The success path reaches views, so it is handed to MainThread.run; the three
                    // failure callbacks run the callback directly on whatever thread delivers
                    // them.
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            // The token is read back from mBaidu after authorization rather than
                            // from the returned Bundle.
                            String accessToken = mBaidu.getAccessToken();
                            //退出登录按钮显示
                            findViewById(R.id.netdisc__log_out__view).setVisibility(View.VISIBLE);
                            if (runnable != null) {
                                runnable.run(accessToken);
                            }
                        }
                    });
                }

                @Override
                public void onBaiduException(BaiduException e) {
                    if (runnable != null) {
                        // An empty string is the failure signal that the callers in checkToken and
                        // the expired-login branch check with TextUtils.isEmpty.
                        runnable.run("");
                    }
                }

                @Override
                public void onError(BaiduDialogError e) {
                    if (runnable != null) {
                        runnable.run("");
                    }
                }

                @Override
                public void onCancel() {
                    if (runnable != null) {
                        runnable.run("");
                    }
                }
            });
        }
    }

    /**
     * Precondition: the stack is not empty, since peek throws otherwise. A new adapter is built on
     * every call and captures the top listing, so the list always matches the stack top.
     */
    private void setUpView() {
        final BaiduFile file = mFileStack.peek();
        if (mFileStack.size() == 1) {
            mRootFile = file;
        }
        if (null != mListView) {
            ItemsAdapterBase adapter = new ItemsAdapterBase() {
                @Override
                public int getItemCount() {
                    return file.mFiles.size();
                }

                @Override
                public Object getItem(int index) {
                    return file.mFiles.get(index);
                }

                @Override
                public View getEmptyView(View contentView, ViewGroup parent) {
                    // Shown when the current listing has no entries.
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.common__empty__view, parent, false);
                    TextView textTitle = (TextView) view.findViewById(R.id.comment__empty__title);
                    if (textTitle != null) {
                        textTitle.setText("当前目录没有文本文件");
                    }
                    return view;
                }

                @Override
                public View getItemView(int index, View convertView, ViewGroup parent) {
                    final BaiduFile tempFile = file.mFiles.get(index);
                    int layout = tempFile.mIsDir == 1 ? R.layout.netdisc__file_dir__cell : R.layout.netdisc__file__cell;
                    // A fresh cell is inflated on every call; convertView is not reused.
                    // Directories and files use different layouts.
                    View baseView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
                    final View division = baseView.findViewById(R.id.netdisc__file__division);
                    // Hides the divider on every fifth row: index 4 gives (4 + 1) % 5 == 0, as do
                    // 9 and 14, while indexes 0 to 3 keep it.
                    if ((index + 1) % 5 == 0) {
                        division.setVisibility(View.GONE);
                    } else {
                        division.setVisibility(View.VISIBLE);
                    }
                    TextView titleView = (TextView) baseView.findViewById(R.id.netdisc__list_cell__title);
                    if (titleView != null) {
                        titleView.setText(tempFile.mFileName);
                    }
                    TextView infoView = (TextView) baseView.findViewById(R.id.netdisc__cell__base_info_label);
                    if (infoView != null) {
                        infoView.setText(getSizeAndTimeStr(tempFile));
                    }
                    // Only files get a type label, a selection icon and the downloaded check;
                    // directories open on tap instead.
                    if (tempFile.mIsDir != 1) {
                        ((TextView) baseView.findViewById(R.id.netdisc__file_type__label)).setText(tempFile.mFileType);
                        final View selecetIcon = baseView.findViewById(R.id.netdisc__cell__base_info_icon);
                        final View hasDownloadLoadLabel = baseView.findViewById(R.id.netdisc__cell__base_info_downloaded_label);
                        // Built from mFsId for both arguments, the same way doDownloadTasks builds
                        // the ids it records, so isEqual can match the two.
                        final ShelfBookId bookId = new ShelfBookId(tempFile.mFsId, tempFile.mFsId);
                        // The result arrives in a callback and updates the views captured above,
                        // so the icon state is set only when the shelf answers.
                        mFeature.queryBookOnShelf(bookId, new ParamRunnable<Boolean>() {
                            @Override
                            public void run(Boolean onShelf) {
                                // Falls back to the ids queued in this scene when the shelf does
                                // not report the book.
                                if (!onShelf) {
                                    for (ShelfBookId id : mHasDownloadBook) {
                                        if (bookId.isEqual(id)) {
                                            onShelf = true;
                                            break;
                                        }
                                    }
                                }
                                // A file already on the shelf or queued hides its selection icon
                                // and shows the downloaded label instead.
                                if (onShelf) {
                                    selecetIcon.setVisibility(View.GONE);
                                    hasDownloadLoadLabel.setVisibility(View.VISIBLE);
                                } else {
                                    selecetIcon.setVisibility(View.VISIBLE);
                                    hasDownloadLoadLabel.setVisibility(View.GONE);
                                    // Redraws the icon from selectFileSet so marks survive paging
                                    // and returning from another directory.
                                    if (selectFileSet.get(tempFile.mFsId) == null) {
                                        selecetIcon.setBackgroundResource(R.drawable.netdisc__file_delete__unselect_icon);
                                    } else {
                                        selecetIcon.setBackgroundResource(R.drawable.netdisc__file_delete__select_icon);
                                    }
                                    setUpSelectedCount();
                                }
                            }
                        });
                    }
                    return baseView;
                }

            };
            mListView.setAdapter(adapter);
            adapter.notifyItemsChanged();
            View container = findViewById(R.id.netdisc__main_view__download_container);
            // The download bar is hidden for an empty directory and shown again for one with
            // entries.
            if (file.mFiles.size() > 0) {
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }

        }

    }

    private void setUpSelectedCount() {
        // The tip string is formatted with the current number of marked files, starting at 0 from
        // the constructor.
        mSelectedView.setText(String.format(getString(R.string.home_baidu__main_view__selected_count_tip), selectFileSet.size()));
    }

    /**
     * 获取文件大小和修改时间
     */
    private String getSizeAndTimeStr(BaiduFile file) {
        long size = file.mSize;
        // The stored time is multiplied by 1000 because Date takes milliseconds.
        long time = file.mTime * 1000;
        StringBuilder builder = new StringBuilder();
        // A zero size gives the empty unit, so the text then starts with the separating space.
        builder.append(changeFileLengthToString(size, "")).append(" ").append(formatDate(time));
        return builder.toString();
    }

    /**
     * Converts bytes to K first and picks the unit by strict comparison, with one optional
     * decimal. Examples: 1536 bytes gives 1.5K; 5,242,880 bytes is 5120 K, above 1024, so 5M;
     * 1,048,576 bytes is exactly 1024 K, not above, so 1024K; 3,221,225,472 bytes is 3,145,728 K,
     * above 1,048,576, so 3G.
     */
    public String changeFileLengthToString(long filelen, String unit) {
        if (0 == filelen)
            return unit;
        final String M = "M";
        final String K = "K";
        final String G = "G";

        final float K_VALUE = 1024.0f;
        final float M_VALUE = K_VALUE * 1024;

        DecimalFormat format = new DecimalFormat("0.#");
        String val;
        float kValue = filelen / K_VALUE;
        // kValue 以K为单位，超过 M_VALUE 个K即为G
        if (kValue > M_VALUE) {
            float gValue = kValue / M_VALUE;
            val = format.format(gValue).toString() + G;
        } else if (kValue > K_VALUE) {
            float mValue = kValue / K_VALUE;
            val = format.format(mValue).toString() + M;
        } else {
            val = format.format(kValue).toString() + K;
        }
        return val;
    }

    /**
     * 格式化时间：当年显示 MM-dd，否则显示 yyyy-MM-dd
     */
    public String formatDate(long time) {
        Date todayDate = new Date();
        Date fileDate = new Date(time);
        if (TextUtils.isEmpty("")) {
            // Years are compared in the device's default time zone, and both patterns format in
            // that zone too.
            if (todayDate.getYear() == fileDate.getYear()) {
                return new SimpleDateFormat("MM-dd").format(fileDate);
            }
            return new SimpleDateFormat("yyyy-MM-dd").format(fileDate);
        }
        return "";
    }

    private void doDownloadTasks() {
        // Does nothing while no file is marked; otherwise the whole map is sent in one link query.
        if (selectFileSet.isEmpty()) return;
        mService.queryFileDownloadLink(selectFileSet, new BaiduService.FetchFileDonwloadLinkHandler() {
            @Override
            public void onFetchBaiduFileOk(HashMap<String, BaiduFile> files) {
                List<NetDiscBookInfo> infos = new LinkedList<NetDiscBookInfo>();
                // Iterates the map the service returns, which carries the resolved mDlink for each
                // file.
                for (Map.Entry<String, BaiduFile> entry : files.entrySet()) {
                    BaiduFile file = entry.getValue();
                    //保存目标文件
                    File targetDir = Environment.getExternalStorageDirectory();
                    // Each file is stored under external storage in Evlerio/NetDisc/, followed by
                    // its remote path. Only this base folder is created here.
                    File defaultDir = new File(targetDir, "Evlerio/NetDisc/");
                    File cacheFile = new File(defaultDir, file.mPath);
                    if (!defaultDir.exists()) {
                        if (!defaultDir.mkdirs()) {
                            // If the base folder cannot be created, the callback returns early:
                            // nothing is queued and the selection is kept.
                            return;
                        }
                    }
                    if (null != mFeature) {
                        NetDiscBookInfo bookInfo = new NetDiscBookInfo();
                        bookInfo.mFileName = file.mFileName;
                        bookInfo.mDlink = file.mDlink;
                        bookInfo.mSize = file.mSize;
                        // The shelf downloads mDlink to this absolute path, and mFsId becomes the
                        // book id.
                        bookInfo.mPath = cacheFile.getAbsolutePath();
                        bookInfo.mId = file.mFsId;
                        infos.add(bookInfo);
                    }
                }

                //一次性添加并下载全部文件
                mFeature.addAndDownloadBookInfo(infos);
                // Records ids from selectFileSet, not from the returned map, so the cells show the
                // downloaded label on the refresh below.
                for (BaiduFile file : selectFileSet.values()) {
                    mHasDownloadBook.add(new ShelfBookId(file.mFsId, file.mFsId));
                }
                selectFileSet.clear();
                setUpSelectedCount();
                ((ItemsAdapterBase) mListView.getAdapter()).notifyItemsChanged();
            }

            @Override
            public void onFetchBaiduFileError(String error) {
                // On failure the selection is dropped and the count reset, so the user must mark
                // the files again.
                selectFileSet.clear();
                setUpSelectedCount();
                Toast.makeText(DkHomeApp.get().getTopActivity(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * This scene handles no navigation requests; all three overloads report false.
     */
    @Override
    public boolean navigateSmoothly(String destination) {
        return false;
    }

    @Override
    public boolean navigate(String destination, Object param, boolean animated, Runnable done) {
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination, Runnable done) {
        return false;
    }
}
