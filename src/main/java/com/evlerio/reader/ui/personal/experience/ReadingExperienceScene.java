/*
 * Shows the signed-in user's reading record: totals for reading time, finished books, read books
 * and notes, a ranking line, and up to four recently read books. Activation checks the account and
 * the network, then refreshHeader loads statistics through mReadingStatisticsContext. On success
 * refreshReadBooks asks DkUserReadBookManager for books, and the listener callbacks fill the
 * totals with refreshView and the book row with initBooksFrameView. The scene listens to the
 * network monitor and both cloud managers while attached to its stub, so note changes, book
 * changes and reconnects redraw it. mLoadingDialog opens before a load and closes on any failure
 * or once the totals are drawn.
 */
package com.evlerio.reader.ui.personal.experience;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.DkTextUtils;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.network.NetworkMonitor.OnConnectedStateChangeListener;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.SimpleHeader;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.cloud.DkCloudAnnotation;
import com.evlerio.reader.domain.cloud.DkCloudNoteBookInfo;
import com.evlerio.reader.domain.cloud.DkUserReadBookManager;
import com.evlerio.reader.domain.cloud.DkUserReadBookManager.DkUserReadBookListener;
import com.evlerio.reader.domain.cloud.DkUserReadBookManager.ListUserReadBookHandler;
import com.evlerio.reader.domain.cloud.DkUserReadBookManager.ReadBook;
import com.evlerio.reader.domain.cloud.DkUserReadingNotesManager;
import com.evlerio.reader.domain.cloud.DkUserReadingNotesManager.DkUserReadingNotesListener;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.personal.MyReadingStatisticsContext;
import com.evlerio.reader.ui.personal.ReadingStatisticsContext;

public class ReadingExperienceScene extends Scene<SimpleHeader> implements OnConnectedStateChangeListener, DkUserReadingNotesListener, DkUserReadBookListener {
    private TextView mUserView;
    private TextView mPercentageView;
    /**
     * Each holder wraps one statistic tile; its title is fixed at construction and only the
     * content text changes afterwards.
     */
    private ItemViewHolder mReadingTimeViewHolder;
    private ItemViewHolder mReadingCompleteBooksViewHolder;
    private ItemViewHolder mReadingBooksHolder;
    private ItemViewHolder mReadingNoteViewHolder;
    private LoadingDialog mLoadingDialog;
    private boolean isViewRefreshed = false;
    /**
     * Holds the totals and ranking that refreshHeader loads and refreshView reads, and answers the
     * login check in onActive.
     */
    private final ReadingStatisticsContext mReadingStatisticsContext = new MyReadingStatisticsContext();
    private ViewGroup mReadBooksFrameView;
    private View mMoreReadingView;
    private ViewGroup mReadBooksContainerView;

    public ReadingExperienceScene(ManagedContextBase context, SceneContext sceneContext) {
        super(context, sceneContext, R.layout.personal__experience__view);
        // Views are looked up once here, so every later method assumes the layout holds all these
        // ids.
        initViews();
    }

    private void initViews() {
        mUserView = findViewById(R.id.personal__experience__user_name);
        mPercentageView = findViewById(R.id.personal__experience__reading_percentage);
        mReadingTimeViewHolder = new ItemViewHolder(findViewById(R.id.personal__experience__reading_time), "阅读时长");
        mReadingCompleteBooksViewHolder = new ItemViewHolder(findViewById(R.id.personal__experience__reading_complete_books), "读完");
        mReadingBooksHolder = new ItemViewHolder(findViewById(R.id.personal__experience__reading_books), "读过");
        mReadingNoteViewHolder = new ItemViewHolder(findViewById(R.id.personal__experience__reading_note), "想法");
        mReadBooksFrameView = findViewById(R.id.personal__experience__read_books_frame_view);
        mMoreReadingView = findViewById(R.id.personal__experience__more);
        mReadBooksContainerView = findViewById(R.id.personal__experience__read_books);

        // Shows the alias when it is set and the login name when the alias is null or empty; this
        // assumes a PersonalAccount is present.
        PersonalAccount account = AccountManager.get().getAccount(PersonalAccount.class);
        String userName = account.getLoginName();
        String aliasName = account.getAccountDetail().getAliasName();
        mUserView.setText(TextUtils.isEmpty(aliasName) ? userName : aliasName);
        mLoadingDialog = new LoadingDialog(getContext());
    }

    @Override
    protected void onActive(boolean isAlive) {
        super.onActive(isAlive);
        // A scene opened for a different account closes itself and asks the user to sign in again
        // before anything loads.
        if (!mReadingStatisticsContext.isCurrentLoginUser()) {
            pop();
            DkToast.makeText(getContext(), R.string.account__dk_relogin_view__why, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only a fresh activation checks the network; when offline, the ranking line shows the
        // network notice, nothing loads, and onConnectedStateChange retries later.
        if (isAlive) {
            if (!NetworkMonitor.get().isNetworkConnected()) {
                mPercentageView.setText(R.string.personal__personal_info_view__network_problem);
                return;
            }
        }
        // A fresh activation forces a reload, while a resumed one reloads only if no earlier
        // statistics load succeeded.
        refreshHeader(isAlive);
    }

    /**
     * isViewRefreshed stops repeated loads and is set only once the statistics refresh succeeds.
     * Passing true forces a reload. Passing false reloads only if no refresh has finished yet.
     */
    private void refreshHeader(boolean isResetHeader) {
        if (isResetHeader)
            isViewRefreshed = false;
        if (isViewRefreshed) {
            return;
        }
        mLoadingDialog.show();
        // On failure the loading dialog closes, the error is shown and isViewRefreshed stays false,
        // so the next reconnect or activation tries again.
        mReadingStatisticsContext.refresh(getContext(), new ReadingStatisticsContext.RefreshListener() {
                    @Override
                    public void onRefreshOk() {
                        isViewRefreshed = true;
                        // The totals are not drawn here; refreshView runs from onBookFirstLoaded
                        // once the read-book list arrives, and it also closes the dialog.
                        refreshReadBooks();
                    }

                    @Override
                    public void onRefreshFailed(String error) {
                        if (mLoadingDialog.isShowing()) {
                            mLoadingDialog.close();
                        }
                        DkToast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    private void refreshReadBooks() {
        // The handler logs, and on error closes the dialog and shows the error. The list is shown
        // through onBookFirstLoaded on the listener registered in onAttachToStub.
        DkUserReadBookManager.get().getMyReadBooks(false, new ListUserReadBookHandler() {
            @Override
            public void onListUserReadBookOk(ReadBook[] readings, boolean hasMore, boolean networkError) {
                Log.v("ReadingExperience", "onListUserReadBookOk");
            }

            @Override
            public void onListUserReadBookError(String error) {
                Log.v("ReadingExperience", "onListUserReadBookError: " + error);
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.close();
                }
                DkToast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            }
        }, 0L, 5);
    }

    /**
     * The load is marked done when the statistics refresh succeeds, so a later reconnect or
     * non-fresh activation does not fetch again.
     */
    private void refreshView() {
        if (mLoadingDialog.isShowing()) {
            mLoadingDialog.close();
        }
        // The reading time shows whole hours only; see getReadingLength.
        mReadingTimeViewHolder.setContent(getReadingLength(mReadingStatisticsContext.getTotalReadingTime()));
        mReadingCompleteBooksViewHolder.setContent(String.format("%s本", mReadingStatisticsContext.getTotalCompletedBooks()));
        mReadingBooksHolder.setContent(String.format("%s本", mReadingStatisticsContext.getTotalReadingBooks()));
        // The note count comes from the notes manager rather than the statistics context, which is
        // why the note-change callbacks also redraw through this method.
        mReadingNoteViewHolder.setContent(String.format("%s条", DkUserReadingNotesManager.get().getNoteCount()));
        // A ratio of exactly 0 shows a fixed low-ranking text; any other value is formatted as a
        // percentage into the ranking string.
        if (mReadingStatisticsContext.getRankingRatio() == 0) {
            mPercentageView.setText(getContext().getString(R.string.personal__experience_view__ranking_total_low));
        } else {
            String text = getContext().getResources().getString(R.string.personal__readed_books_view__ranking_total);
            mPercentageView.setText(String.format(text, DkTextUtils.formatPercentage(mReadingStatisticsContext.getRankingRatio())));
        }
    }

    private void initBooksFrameView(ReadBook[] readBooks) {
        // An empty list hides the whole book row.
        if (readBooks.length == 0) {
            mReadBooksFrameView.setVisibility(View.GONE);
        } else {
            mReadBooksFrameView.setVisibility(View.VISIBLE);
        }
        int index = 0;
        int count = 0;
        // The container must hold at least four child slots, which are filled in order; slots past
        // the filled count are hidden after the loop.
        int total = 4;
        mMoreReadingView.setVisibility(View.GONE);
        while (index < readBooks.length && count < total) {
            ReadBook book = readBooks[index++];
            // Audio entries are skipped and take no slot.
            if (Book.checkAudioId(book.getSourceId()))
                continue;
            View itemView = mReadBooksContainerView.getChildAt(count++);
            itemView.setVisibility(View.VISIBLE);
            BookViewHolder holder = new BookViewHolder(itemView);
            holder.setCover(book.getCoverUri());
            holder.setBookName(book.getTitle());
            // book is a new local on each pass, so each slot opens the detail page of its own
            // book.
            itemView.setOnClickListener((v) -> {
                RouteUtils.routeToBookDetail(getContext(), book.getSourceId());
            });
            // The more link appears once the fourth slot is filled and entries remain; for
            // example, six books with the second one audio fill slots with books 1, 3, 4 and 5,
            // leaving index 5 below 6.
            if (count == total && index < readBooks.length) {
                mMoreReadingView.setVisibility(View.VISIBLE);
            }
        }
        for (int i = count; i < total; i++) {
            mReadBooksContainerView.getChildAt(i).setVisibility(View.GONE);
        }
        // The more link opens the full reading-history scene on top of this one.
        mMoreReadingView.setOnClickListener((v) -> {
            HistoryReadingBookScene historyReadingBookScene = new HistoryReadingBookScene(getContext(), getSceneContext());
            push(historyReadingBookScene);
        });
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // Each registration here is undone in onDetachFromStub, so the shared managers stop
        // calling a detached scene.
        NetworkMonitor.get().addConnectStateListener(this);
        DkUserReadingNotesManager.get().addListener(this);
        DkUserReadBookManager.get().addListener(this);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        NetworkMonitor.get().removeConnectStateListner(this);
        DkUserReadingNotesManager.get().removeListener(this);
        DkUserReadBookManager.get().removeListener(this);
    }

    @Override
    public void updateHeader(SimpleHeader simpleHeader) {
        simpleHeader.mTitle.setText("阅历");
        simpleHeader.mSubTitle.setVisibility(View.GONE);
        simpleHeader.mBack.setOnClickListener((v) -> {
            pop();
        });
    }

    private String getReadingLength(long totalTime) {
        // Integer hours are taken by truncation; for example, 7300 gives 7300 / 3600 = 2.03, so
        // hour is 2 and the result is "2时".
        int hour = (int) (totalTime / 3600.0f);
        int minute = (int) (totalTime % 3600 / 60);
        minute = Math.round(minute);
        if (minute == 60) {
            hour += 1;
        }
        return String.format("%s时", hour);
    }

    @Override
    public void onConnectedStateChange(NetworkMonitor networkMonitor) {
        // 刚连接上网络，要把之前没获取到的东西都拿回来
        if (NetworkMonitor.get().isNetworkConnected()) {
            // Passing false keeps a finished load from being fetched again on every reconnect.
            refreshHeader(false);
        }
    }

    @Override
    public void onCloudAnnotationCountChanged() {
        // Each note-count change redraws all totals, including the note tile.
        refreshView();
    }

    @Override
    public void onBookCloudAnnotationCountChanged(DkCloudNoteBookInfo note) {
        refreshView();
    }

    @Override
    public void onBookCloudAnnotationDeleted(String bookUuid, DkCloudAnnotation[] dkCloudAnnotations) {
        refreshView();
    }

    @Override
    public void onBookFirstLoaded(ReadBook[] readBooks) {
        refreshView();
        // The totals are drawn first, which also closes the loading dialog, and then the book row.
        initBooksFrameView(readBooks);
    }

    @Override
    public void onBookMoreLoaded(ReadBook[] readBooks) {
    }

    @Override
    public void onBookChanged() {
        // A change in the read-book list fetches it again, and the listener redraws when it
        // arrives.
        refreshReadBooks();
    }

    /**
     * Every statistic tile reuses the same title and content ids, so each holder looks them up
     * inside its own tile view.
     */
    private class ItemViewHolder {
        private final TextView mTitleView;
        private final TextView mContentView;

        public ItemViewHolder(View view, String text) {
            mTitleView = view.findViewById(R.id.personal__experience__title);
            mContentView = view.findViewById(R.id.personal__experience__content);
            mTitleView.setText(text);
        }

        public void setContent(String text) {
            mContentView.setText(text);
        }
    }

    /**
     * A new holder is made for each slot at every bind; it keeps no state beyond the two child
     * views.
     */
    private class BookViewHolder {
        private final ImageView mCoverView;
        private final TextView mBookNameView;

        public BookViewHolder(View view) {
            mCoverView = view.findViewById(R.id.personal__experience__cover);
            mBookNameView = view.findViewById(R.id.personal__experience__book_name);
        }

        public void setCover(String coverUri) {
            // Glide loads the cover asynchronously and sets it on the image view when the load
            // finishes.
            Glide.with(getContext()).load(coverUri).into(mCoverView);

        }

        public void setBookName(String text) {
            mBookNameView.setText(text);
        }
    }
}
