/*
 * Shows a tip telling how many discounted books are new today and remembers, per day, which book
 * ids were already announced. tryShowView loads today's saved ids from global prefs, or resets
 * them when the stored date is not today. It then merges in the item's book ids and shows the tip
 * only when the set grew. The grown set is written back only in dismiss, which runs from a tap on
 * the tip, the close button or the auto-close timer. The static isShowing flag and static id set
 * are shared by every instance.
 */
package com.evlerio.reader.ui.store.book.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.ui.store.StoreUtils;
import com.evlerio.reader.ui.store.book.data.DiscountNotifyItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Book;
import com.evlerio.store.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public class DiscountNotifyView extends FrameLayout {
    private Context mContext;

    private View mCloseView;

    private TextView mTipTextView;

    /**
     * Created lazily in show and reused, so dismiss can remove the same pending callback.
     */
    private CloseRunable mCloseRunable;

    /**
     * Static, so at most one tip across all instances is shown until dismiss clears it.
     */
    private static boolean isShowing = false;

    /**
     * Pref key holding the yyyy-MM-dd date that the saved ids belong to.
     */
    private static final String PREF_DISCOUNT_NOTIFY_TIME       = "discount_notify_time";
    /**
     * Pref key holding today's announced book ids as a JSON string set.
     */
    private static final String PREF_DISCOUNT_NOTIFY_DATA       = "discount_notify_data";
    private static final SimpleDateFormat df                    = new SimpleDateFormat("yyyy-MM-dd");
    private static       Set<String>      mDataSet              = new HashSet<>();

    /**
     * JSON of the merged id set, saved on dismiss so these ids are not counted as new again today.
     */
    private String mCloseSaveData;

    public DiscountNotifyView(Context context) {
        super(context);
        init(context);
    }

    public DiscountNotifyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DiscountNotifyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        LayoutInflater.from(context).inflate(R.layout.store__feed_book_discount_tip, this);
        mCloseView = findViewById(R.id.store__feed_book_discount_tip_close);
        mTipTextView = (TextView) findViewById(R.id.store__feed_book_discount_tip_tv);

        mTipTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreUtils.get().openOutLink(ManagedContext.of(getContext()), "/hs/user/discount");
                dismiss();
            }
        });

        mCloseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public static void tryShowView(DiscountNotifyView notifyView, DiscountNotifyItem discountNotifyItem) {
        // Empties the shared set so ids from an earlier call do not count; it then either stays
        // empty or is replaced by today's saved ids.
        mDataSet.clear();
        String collectTime = BaseEnv.get().getPrefString(BaseEnv.PrivatePref.GLOBAL, PREF_DISCOUNT_NOTIFY_TIME, "");

        String timeStamp = df.format(System.currentTimeMillis());
        Gson gson = new Gson();
        int originDataSize = 0;
        // Same date restores the ids announced today; a new date stores today's date and wipes the
        // saved ids, so every id counts as new again.
        if (TextUtils.equals(collectTime, timeStamp)) {
            String originData = BaseEnv.get().getPrefString(BaseEnv.PrivatePref.GLOBAL, PREF_DISCOUNT_NOTIFY_DATA, "");
            Type hashSet = new TypeToken<HashSet<String>>() {
            }.getType();
            if (!TextUtils.isEmpty(originData)) {
                mDataSet = gson.fromJson(originData, hashSet);
                originDataSize = mDataSet.size();
            }
        } else {
            BaseEnv.get().setPrefString(BaseEnv.PrivatePref.GLOBAL, PREF_DISCOUNT_NOTIFY_TIME, timeStamp);
            BaseEnv.get().setPrefString(BaseEnv.PrivatePref.GLOBAL, PREF_DISCOUNT_NOTIFY_DATA, "");
            BaseEnv.get().commitPrefs();
        }

        if (discountNotifyItem.list != null) {
            for (Book book : discountNotifyItem.list) {
                mDataSet.add(book.bookId);
            }
        }

        // Counts ids not yet announced today; e.g. 3 saved ids plus an item listing 2 of them and
        // 2 others gives a set of 5 and a delta of 2, and repeated ids in the list count once.
        int deltaBooks = mDataSet.size() - originDataSize;
        if (deltaBooks > 0) {
            showNotifyView(notifyView, discountNotifyItem.ad, deltaBooks, gson.toJson(mDataSet));
        }
    }

    /**
     * While a tip is showing, the request is dropped and its save data is not kept, so the same
     * ids can be counted again on a later call.
     */
    private static void showNotifyView(DiscountNotifyView notifyView, Advertisement ad, int size,
                                       String saveData) {
        if (!isShowing) {
            isShowing = true;
            notifyView.show(ad, size, saveData);
        }
    }

    private void show(Advertisement ad, int size, String saveData) {
        this.mCloseSaveData = saveData;
        // 不可关闭时隐藏关闭按钮
        if (ad.getUncloseable() > 0) {
            mCloseView.setVisibility(GONE);
        } else {
            mCloseView.setVisibility(VISIBLE);
        }

        // 支持运营自定义关闭的延时时间，未设置时默认 8 秒
        long delay = 8000;
        // The value is passed to postDelayed as milliseconds; zero or below keeps the default.
        if (ad.getCloseDelay() > 0) {
            delay = ad.getCloseDelay();
        }

        // getHandler is null while the view is detached; then no auto-close is scheduled and the
        // tip stays until tapped.
        if (getHandler() != null) {
            if (mCloseRunable == null) {
                mCloseRunable = new CloseRunable();
            }

            getHandler().postDelayed(mCloseRunable, delay);
        }
        // The tip string's placeholder receives the count of new books.
        mTipTextView.setText(String.format(mContext.getString(R.string.store__feed_book_discount_tip), size));
        setVisibility(VISIBLE);
    }

    /**
     * Clears the shared flag so a later call can show again, saves the merged ids, hides the view
     * and cancels any pending auto-close so it cannot run a second time.
     */
    private void dismiss() {
        isShowing = false;
        BaseEnv.get().setPrefString(BaseEnv.PrivatePref.GLOBAL, PREF_DISCOUNT_NOTIFY_DATA, mCloseSaveData);
        BaseEnv.get().commitPrefs();
        setVisibility(GONE);
        if (getHandler() != null && mCloseRunable != null) {
            getHandler().removeCallbacks(mCloseRunable);
        }
    }

    class CloseRunable implements Runnable {
        @Override
        public void run() {
            dismiss();
        }
    }
}
