/*
 * Purchase prompt that makes its buy label buy the currently open book through ReadingFeature.
 * After the superclass runs, it also writes the formatted price and cash totals into its own text
 * views.
 */
package com.evlerio.reader.ui.general;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.einkreader.R;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.ui.reading.ChapterNotPurchasedContainerView;
import com.evlerio.reader.ui.reading.ReadingFeature;

public class PublishBooPurchaseContentView extends ChapterNotPurchasedContainerView {
    protected final ReadingFeature mReadingFeature;

    public PublishBooPurchaseContentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mReadingFeature = ManagedContext.of(getContext()).queryFeature(ReadingFeature.class);
        // Posted rather than run inline, so the label lookup and listener wiring happen on a later
        // pass of the UI loop, not inside the constructor.
        post(new Runnable() {
            @Override
            public void run() {
                TextView buyLabel = (TextView) findViewById(R.id.reading__chapter_not_purchased__buy_label);
                buyLabel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Casts the reading book to DkBook to get its UUID, then passes an empty
                        // string and false along with it.
                        final String bookUuid = ((DkBook) mReadingFeature.getReadingBook()).getBookUuid();
                        mReadingFeature.buyStoreBook(bookUuid, "", false);
                    }
                });
            }
        });
    }

    @Override
    public void prepareView() {

    }

    @SuppressLint("DefaultLocale")
    @Override
    public void setPrice(int price) {
        super.setPrice(price);
        //chapter_price
        TextView chapterPriceView = (TextView) findViewById(R.id.reading__chapter_not_purchased__chapter_price);
        // Price is in hundredths, so 1250 becomes "12.50" followed by the currency unit string.
        String priceStr = String.format("%.2f", price / 100f) + getContext().getString(R.string.store__payment_choose_view__yuan);
        chapterPriceView.setText(priceStr);
    }

    @Override
    public void setTotalCash(int giftCash, int cash) {
        super.setTotalCash(giftCash, cash);
        TextView coinView = (TextView) findViewById(R.id.reading__chapter_not_total_cash);
        // Fills the format string with gift cash first, then cash, both converted to strings.
        coinView.setText(String.format(getResources().getString(R.string.eink_personal__shared__unit_coin_award), String.valueOf(giftCash), String.valueOf(cash)));
    }

    @Override
    public boolean loadSubViewForServer() {
        return false;
    }
}
