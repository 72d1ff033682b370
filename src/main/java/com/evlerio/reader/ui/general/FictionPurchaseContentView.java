/*
 * Wires the purchase controls of an unpurchased-chapter panel: an underlined bulk-buy label, a
 * single-buy label and an auto-purchase toggle. The wiring runs later through post, not directly
 * in the constructor, and each click handler reads this view's fields when clicked, so values
 * given beforehand to setChapterIndex and setChapterID are used. The bulk-buy path asks
 * PurchaseFeature for a multi-chapter purchase, taking the comic or the fiction route from the
 * book id. The single-buy path hands the chapter id and the auto-pay flag to ReadingFeature. The
 * price and cash setters also write their values into text views of the layout.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.Optional;
import com.evlerio.einkreader.R;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.features.PurchaseFeature;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.ui.reading.ChapterNotPurchasedContainerView;
import com.evlerio.reader.ui.reading.ReadingFeature;
import com.evlerio.reader.ui.reading.SerialFeature;

/**
 * 整本购买自动购买状态
 * */
public class FictionPurchaseContentView extends ChapterNotPurchasedContainerView{
    /**
     * Holds the chapter id from setChapterID; it is passed to buyStoreBook when the buy label is
     * clicked.
     */
    private Optional<String> mChapterOptional = new Optional<>();
    /**
     * Starts true, so auto-purchase begins selected and its icon is drawn checked on the first run
     * of the icon updater.
     */
    private Optional<Boolean> mNeedAutoPay = new Optional<>(Boolean.valueOf(true));
    /**
     * Set by setChapterIndex. It is used as the starting chapter for a bulk purchase and to look
     * up the chapter name in the hint text.
     */
    private long mChapterIndex = 0L;
    protected final ReadingFeature mReadingFeature;
    /**
     * May be null when the context offers no such feature; the bulk-buy handler then does nothing.
     */
    private PurchaseFeature mPurchaseFeature;
    @Override
    public void prepareView() {

    }

    @Override
    public boolean loadSubViewForServer() {
        return false;
    }


    public FictionPurchaseContentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mReadingFeature = ManagedContext.of(getContext()).queryFeature(ReadingFeature.class);
        mPurchaseFeature = ManagedContext.of(getContext()).queryFeature(PurchaseFeature.class);
        post(new Runnable() {
            @Override
            public void run() {
                TextView multiBuyLabel = (TextView) FictionPurchaseContentView.this.findViewById(R.id.reading__chapter_not_purchased__bulk_pay_label);
                // Adds the underline flag and keeps the paint's other flags.
                multiBuyLabel.getPaint().setFlags(multiBuyLabel.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
                multiBuyLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The reading book is assumed to be a DkBook; its uuid picks the purchase
                        // route below and feeds the success callback.
                        final DkBook dkBook = (DkBook) mReadingFeature.getReadingBook();
                        if (mPurchaseFeature == null) {
                            return;
                        }
                        PurchaseFeature.PurchaseListener listener = new PurchaseFeature.PurchaseListener() {
                            @Override
                            public void onPurchaseSuccess() {
                                // After a successful purchase, only serial books have their
                                // chapter info refreshed.
                                if(Book.checkSerialId(dkBook.getBookUuid())){
                                    DkUserPurchasedFictionsManager.get().updateFictionChapterInfo(dkBook.getBookUuid(),null);
                                }
                            }

                            @Override
                            public void onPurchaseFailure(int error, String description) {
                                if (!TextUtils.isEmpty(description)) {
                                    DkToast.makeText(getContext(), description, 1).show();
                                }
                            }
                        };
                        SerialFeature serialFacade = ManagedContext.of(getContext()).queryFeature(SerialFeature.class);
                        String extendedInfo;
                        if (serialFacade != null) {
                            // The hint is the string resource formatted with the name of chapter
                            // mChapterIndex; without a SerialFeature it stays empty.
                            extendedInfo = String.format(getResources().getString(R.string.eink_payment__chapter_choose_view__hint), serialFacade.getChapterName(mChapterIndex));
                        } else {
                            extendedInfo = "";
                        }
                        // Comic ids take the comic purchase call, and every other id takes the
                        // fiction call; both get the same arguments, with the chapter index as a
                        // decimal string.
                        if(Book.checkComicId(dkBook.getBookUuid())){
                            mPurchaseFeature.purchaseComicAsMultiChapter(dkBook.getBookUuid(), dkBook.getItemName(), ReaderEnv.get().getDistChannel(), String.valueOf(mChapterIndex), extendedInfo, listener);

                        }else {
                            mPurchaseFeature.purchaseFictionAsMultiChapter(dkBook.getBookUuid(), dkBook.getItemName(), ReaderEnv.get().getDistChannel(), String.valueOf(mChapterIndex), extendedInfo, listener);

                        }
                    }
                });
                TextView buyLabel = (TextView) FictionPurchaseContentView.this.findViewById(R.id.reading__chapter_not_purchased__buy_label);
                buyLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String bookID = ((DkBook) mReadingFeature.getReadingBook()).getBookUuid();
                        // Passes the current toggle state, so whatever the auto-purchase label
                        // shows at click time is what is sent.
                        mReadingFeature.buyStoreBook(bookID, mChapterOptional.getValue(), mNeedAutoPay.getValue());
                    }
                });
                final TextView autoPurchasedLabel = (TextView) FictionPurchaseContentView.this.findViewById(R.id.reading__chapter_auto_purchased__label);
                // Redraws the toggle icon from mNeedAutoPay. Both the click handler and the first
                // setup call it, so the icon and the flag never drift apart.
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        Drawable drawable;
                        if (mNeedAutoPay.getValue()) {
                            drawable = getContext().getResources().getDrawable(R.drawable.purchased__auto_selecet_icon);
                        } else {
                            drawable = getContext().getResources().getDrawable(R.drawable.purchased__auto_unselecet_icon);
                        }
                        // The bounds shift the icon down by 1 pixel and make it 1 pixel taller; a
                        // 20x20 icon gets (0,1,20,22).
                        drawable.setBounds(0, 1, drawable.getMinimumWidth(), drawable.getMinimumHeight() + 2);
                        autoPurchasedLabel.setCompoundDrawables(drawable, null, null, null);
                    }
                };
                autoPurchasedLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the flag, then redraws the icon right away.
                        if (mNeedAutoPay.getValue()) {
                            mNeedAutoPay.setValue(false);
                        } else {
                            mNeedAutoPay.setValue(true);
                        }
                        r.run();
                    }
                });
                r.run();
            }
        });
    }

    @Override
    public void setPrice(int cash) {
        super.setPrice(cash);
        ((TextView) findViewById(R.id.reading__chapter_not_purchased__chapter_price)).setText(cash + getContext().getString(R.string.store__payment_choose_view__cash_unit));
    }
    @Override
    public void setTotalCash(int cash,int coin) {
        super.setTotalCash(cash,coin);
        ((TextView) findViewById(R.id.reading__chapter_not_total_cash)).setText(String.format(getResources().getString(R.string.eink_personal__shared__unit_coin_award), String.valueOf(cash),String.valueOf(coin)));
    }

    @Override
    public void setChapterIndex(long index) {
        mChapterIndex = index;
    }

    @Override
    public void setChapterID(String id) {
        mChapterOptional.setValue(id);
    }

}
