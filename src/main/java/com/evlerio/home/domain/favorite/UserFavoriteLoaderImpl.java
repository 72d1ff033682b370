/*
 * Loads pages of the signed-in user's wished-for store books and turns them into renders for the
 * favorites scene, leaving out audio books. onLoadUserFavorite first resolves the account, then
 * opens a web session. The session's try step fetches and filters the page, and its success step
 * reports the result through the callback. Each callback path ends with onComplete. Filtering can
 * shrink a page, so mSkippedCount carries the running count of dropped books between calls, and
 * pages must be requested in order starting from position 0. FavoriteRenderAdapter fills a scene
 * view holder with cover, title, author, rating count, relative add time and sale prices.
 */
package com.evlerio.home.domain.favorite;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.common.BookTypeUtils;
import com.evlerio.home.domain.account.DkAccountManager;
import com.evlerio.home.domain.account.QueryAccountListener;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UserFavoriteLoaderImpl implements FavoriteHomeScene.UserFavoriteLoader {

    /**
     * Lengths in milliseconds that formatTime compares an entry's age against.
     */
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1L);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1L);
    private static final long DAY = TimeUnit.DAYS.toMillis(1L);

    private final Context mContext;
    // Audio books dropped from the pages loaded so far. The scene's start index counts only the
    // rows it holds, so this is added to reach the server's index.
    private int mSkippedCount = 0;

    public UserFavoriteLoaderImpl(final Context context) {
        mContext = context;
    }

    @Override
    public void onLoadUserFavorite(final int pos, final int count, final FavoriteHomeScene.UserFavoriteLoader.Callback callback) {
        // Position 0 starts a fresh listing, so books dropped from an earlier listing must not
        // shift it.
        if (pos == 0) {
            mSkippedCount = 0;
        }
        // Captured now so the request uses the offset as of this call; for example, pos 18 after
        // two dropped books asks the server for index 20.
        final int serverPos = pos + mSkippedCount;
        final DkAccountManager accountManager = DkAccountManager.get();
        accountManager.queryAccountInfoAsAccountUuid("", false, new QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final LoginAccountInfo accountInfo) {
                new WebSession() {
                    private LoginAccountInfo mAccountInfo = accountInfo;
                    // Filled by onSessionTry and read by onSessionSucceeded; mRenders stays null
                    // when the status code is non-zero.
                    private WebQueryResult<DkStoreBookInfo[]> mWebResult = null;
                    private List<FavoriteHomeScene.FavoriteRender> mRenders = null;

                    @Override
                    protected void onSessionTry()
                            throws Exception {
                        UserFavoriteService service = new UserFavoriteService(this, mAccountInfo);
                        mWebResult = service.getMyWishes(serverPos, count);
                        // Books are converted and filtered only on status 0; any other code makes
                        // the success step report a failure instead.
                        if (mWebResult.mStatusCode == 0) {
                            DkStoreBook[] books = new DkStoreBook[mWebResult.mValue.length];
                            for (int i = 0; i < books.length; ++i) {
                                books[i] = new DkStoreBook(mWebResult.mValue[i]);
                            }
                            mRenders = new ArrayList<>(books.length);
                            for (DkStoreBook book : books) {
                                // Audio ids are dropped here, which is why a page can hold fewer
                                // renders than the server sent.
                                if (!BookTypeUtils.checkAudioId(book.getBookUuid())) {
                                    mRenders.add(new FavoriteRenderAdapter(book));
                                }
                            }
                        }
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        // This check has to come before any use of mRenders, which is null for
                        // every non-zero code.
                        if (mWebResult.mStatusCode != 0) {
                            callback.onFail();
                            callback.onComplete();
                            return;
                        }
                        // The second argument is true only when the server returned count books.
                        // For example, with count 20 and 20 books of which 2 are audio, there are
                        // 18 renders and it reports true; the next page starts 2 further on.
                        mSkippedCount += mWebResult.mValue.length - mRenders.size();
                        callback.onLoaded(mRenders, mWebResult.mValue.length == count);
                        callback.onComplete();
                    }

                    @Override
                    protected void onSessionFailed() {
                        callback.onFail();
                        callback.onComplete();
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(String errorType) {
                // Any account query error is reported as an invalid account rather than as a load
                // failure.
                callback.onAccountInvalid();
                callback.onComplete();
            }
        });
    }

    /**
     * Adapts one store book to the scene's render type: getData exposes the book and onRender
     * binds it to a holder.
     */
    private class FavoriteRenderAdapter extends FavoriteHomeScene.FavoriteRender {
        private final DkStoreBook mDkStoreBook;

        private FavoriteRenderAdapter(DkStoreBook dkStoreBook) {
            mDkStoreBook = dkStoreBook;
        }

        @Override
        DkStoreBook getData() {
            return mDkStoreBook;
        }

        @Override
        void onRender(FavoriteHomeScene.ViewHolder holder) {
            String url = mDkStoreBook.getCoverUri();
            // The cover loads through Glide straight into the holder's cover view.
            Glide.with(DkHomeApp.get()).load(url).into(holder.getCover());

            final String title = mDkStoreBook.getTitle();
            final TextView titleView = holder.getTitle();
            titleView.setText(title);

            // A null or empty author line clears the text, so no earlier text stays in the view.
            if (!TextUtils.isEmpty(mDkStoreBook.getAuthorLine())) {
                holder.getAuthor().setText("作者 " + mDkStoreBook.getAuthorLine());
            } else {
                holder.getAuthor().setText("");
            }

            int scoreCount = mDkStoreBook.getScoreCount();
            holder.getRating().setText(scoreCount + "人评分");
            long now = System.currentTimeMillis();

            // Timestamps of up to 10 digits are in seconds
            long uTime = mDkStoreBook.getTime();
            // For example, 1234567890 has 10 digits and becomes 1234567890000, while a 13-digit
            // millisecond value is left alone.
            if (("" + uTime).length() <= 10) {
                uTime = uTime * 1000;
            }
            holder.getTime().setText(formatTime(now, uTime));

            final TextView oldPriceView = holder.getOldPrice();
            final TextView newPriceView = holder.getNewPrice();
            final float oldPrice = mDkStoreBook.getPrice();
            final float newPrice = mDkStoreBook.getNewPrice();
            // Prices show only for a sale where both prices are non-zero; the old price is struck
            // through by adding the strike flag to the paint's existing flags.
            if (mDkStoreBook.isOnSale() && oldPrice != 0 && newPrice != 0) {
                oldPriceView.setVisibility(View.VISIBLE);
                newPriceView.setVisibility(View.VISIBLE);
                oldPriceView.getPaint().setAntiAlias(true);
                oldPriceView.getPaint().setFlags(oldPriceView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                oldPriceView.setText(oldPrice + "元");
                newPriceView.setText(newPrice + "");
            } else {
                // Both price views are hidden together whenever that test fails.
                oldPriceView.setVisibility(View.GONE);
                newPriceView.setVisibility(View.GONE);
            }
        }

        /**
         * Returns a label counting whole minutes, hours or days since uTime, or the full date text
         * when uTime lies in the future.
         */
        String formatTime(long now, long uTime) {
            if (uTime > now) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(uTime);
                return calendar.getTime().toString();
            } else {
                long delta = now - uTime;
                // Any age under a minute, including zero, still reads as one minute.
                if (delta < MINUTE) {
                    return "1分钟前加入";
                }

                if (delta < HOUR) {
                    // delta / MINUTE is already integer division, so 150000 ms gives 2 minutes.
                    int minutes = (int) Math.floor(delta / MINUTE);
                    return minutes + "分钟前加入";
                }

                if (delta < DAY) {
                    int hours = (int) Math.floor(delta / HOUR);
                    return hours + "小时前加入";
                }

                // Ages of a day or more count whole days, so 36 hours shows as 1 day.
                int days = (int) Math.floor(delta / DAY);
                return days + "天前加入";
            }
        }
    }
}
