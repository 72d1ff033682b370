/*
 * Builds an offscreen share card: a white content panel inflated from a layout, topped by a row of
 * user name, source label and publish time that is built in code, followed by the quoted text, the
 * content text, a book block and a QR code. Callers fill it with setAccount and setShareData.
 * setShareData sets the row labels and then calls setData, which fills the book block, splits a
 * 27-line budget between the two text views and starts the QR code. When a book uuid exists, the
 * QR link waits on an asynchronous id exchange, and mIsTransferringId stays true until it ends, so
 * isNeedReDraw tells the caller whether the card may still change.
 */
package com.evlerio.reader.ui.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.DkPublic;
import com.evlerio.reader.common.QRCodeUtils;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountDetail;
import com.evlerio.reader.domain.account.MiAccountDetail;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.cloud.DkCloudNoteBookInfo;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkStoreBook;
import com.evlerio.reader.ui.general.BookCoverDrawable;
import com.evlerio.reader.ui.general.DkTextView;
import com.evlerio.readercore.R;

public class ShareBitmapFactoryView extends RelativeLayout {
    private final ImageView mCoverView;
    private final BookCoverDrawable mBookCoverDrawable;
    private final TextView mTitleView;
    private final TextView mAuthorView;
    private final ImageView mQRCode;
    private final TextView mHintView;
    private final DkTextView mShareTextView;
    private final DkTextView mShareContentView;
    /**
     * True from construction until the QR step ends, whether through the exchange success or
     * failure callback or the direct download-URL branch; isNeedReDraw reads it.
     */
    private boolean mIsTransferringId;
    private final TextView mUserNameView;
    private final TextView mSourceTypeView;
    private final TextView mPublicTimeView;
    /**
     * Line budget shared by mShareTextView and mShareContentView; when one of them is hidden, the
     * other gets all 27 lines.
     */
    private static final int sTotalMaxLines = 27;
    /**
     * Only compared with "weibo" in getHint to pick the QR hint; the two-argument constructor
     * passes "", which gets the general hint.
     */
    private final String mPlatform;

    public ShareBitmapFactoryView(Context context, String platform) {
        this(context, null, platform);
    }

    public ShareBitmapFactoryView(final Context context, AttributeSet attrs) {
        this(context, attrs, "");

    }

    public ShareBitmapFactoryView(final Context context, AttributeSet attrs, String platform) {
        super(context, attrs);
        mIsTransferringId = true;
        mPlatform = platform;
        // Inflated with attachToRoot false and then added explicitly, so the findViewById calls
        // below reach its children through this layout.
        LinearLayout contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.account__share_bitmap_factory_view, this, false);
        contentView.setBackgroundColor(Color.WHITE);
        addView(contentView);

        mShareTextView = (DkTextView) findViewById(R.id.account__share_bitmap_factory_view__pub_text);
        mShareContentView = (DkTextView) findViewById(R.id.account__share_bitmap_factory_view__pub_content);
        mCoverView = (ImageView) findViewById(R.id.account__share_bitmap_factory_view__cover);
        mQRCode = (ImageView) findViewById(R.id.account__share_bitmap_factory_view__qrcode);
        mTitleView = (TextView) findViewById(R.id.account__share_bitmap_factory_view__title);
        mAuthorView = (TextView) findViewById(R.id.account__share_bitmap_factory_view__author);
        mHintView = (TextView) findViewById(R.id.account__share_bitmap_factory_view__hint);
        // One drawable is reused for every setData call; its needsRedraw result feeds
        // isNeedReDraw.
        mBookCoverDrawable = new BookCoverDrawable(getContext(), 0);
        // Only the inflated panel paints white; the outer layout stays transparent around it.
        setBackgroundColor(Color.TRANSPARENT);

        // Both text views get the same line gap, first-line indent and justified gravity, so the
        // quoted text and the content look alike.
        mShareTextView.setLineGap(1.6);
        mShareTextView.setFirstLineIndent(2.0);
        mShareTextView.setGravity(Gravity.FILL_HORIZONTAL);
        mShareContentView.setLineGap(1.6);
        mShareContentView.setFirstLineIndent(2.0);
        mShareContentView.setGravity(Gravity.FILL_HORIZONTAL);
        // This row sizes the user name by hand: super.onMeasure first measures the source label
        // and time at their natural widths, and the name gets whatever is left.
        LinearLayout userNameLayout = new LinearLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // The name view's layout width is 0 with no weight, so the normal pass leaves it
                // at width 0 and the manual sizing below runs.
                if (mUserNameView.getMeasuredWidth() != 0) {
                    return;
                }

                TextPaint paint = mUserNameView.getPaint();
                // Natural width of the name at its current paint size, rounded up to whole pixels.
                int userWidth = (int) Math.ceil(paint.measureText(String.valueOf(mUserNameView.getText())));

                // Overflow example: row 300px, source 60px, time 80px leaves 160px, so a 200px
                // name takes the shrinking path.
                if (userWidth + mSourceTypeView.getMeasuredWidth() + mPublicTimeView.getMeasuredWidth() > getMeasuredWidth()) {
                    int maxSpaceForUser = getMeasuredWidth() - mSourceTypeView.getMeasuredWidth() - mPublicTimeView.getMeasuredWidth();
                    // Shrink the user name font step by step until it fits or the smallest size is reached
                    int textSize = 15;
                    // Sizes 15, 14 and 13 dip are tried, each measured right after it is set; the
                    // loop stops once textSize reaches 12. The paint is the view's own, so the
                    // last size tried stays in use for drawing.
                    while (userWidth > maxSpaceForUser && textSize > 12) {
                        paint.setTextSize(UiUtils.dip2px(getContext(), textSize));
                        userWidth = (int) Math.ceil(paint.measureText(String.valueOf(mUserNameView.getText())));
                        textSize--;
                    }
                    // The name is given exactly the leftover width even when it still does not fit
                    // at 13 dip; the middle ellipsizing set on the view then shortens it.
                    int userWidthSpace = getMeasuredWidth() - mSourceTypeView.getMeasuredWidth() - mPublicTimeView.getMeasuredWidth();
                    mUserNameView.measure(MeasureSpec.makeMeasureSpec(userWidthSpace, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }

                // Fits case: the name gets exactly its text width and the time view takes the
                // rest, with right gravity pushing its text to the edge. Example: row 300px, name
                // 100px, source 60px gives the time view 140px.
                mUserNameView.measure(MeasureSpec.makeMeasureSpec(userWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                int publicWidth = getMeasuredWidth() - mSourceTypeView.getMeasuredWidth() - userWidth;
                int publicHeight = mPublicTimeView.getMeasuredHeight();
                // AT_MOST its earlier measured height keeps the widened time view from making the
                // row taller.
                mPublicTimeView.measure(MeasureSpec.makeMeasureSpec(publicWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(publicHeight, MeasureSpec.AT_MOST));
            }
        };
        userNameLayout.setGravity(Gravity.BOTTOM);
        mUserNameView = new TextView(getContext());
        mUserNameView.setTextColor(getResources().getColor(R.color.general__shared__c1));
        mUserNameView.getPaint().setFakeBoldText(true);
        mUserNameView.setSingleLine();
        mUserNameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        mUserNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        // Width 0 keeps the normal LinearLayout pass from giving the name any width; the row's
        // onMeasure assigns it.
        userNameLayout.addView(mUserNameView, new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));

        mSourceTypeView = new TextView(getContext());
        mSourceTypeView.setTextColor(getResources().getColor(R.color.general__shared__c7));
        // 6 dip on the left and 10 dip on the right separate the label from the name and the time.
        mSourceTypeView.setPadding(UiUtils.dip2px(getContext(), 6), 0, UiUtils.dip2px(getContext(), 10), 0);
        mSourceTypeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        userNameLayout.addView(mSourceTypeView);

        mPublicTimeView = new TextView(getContext());
        mPublicTimeView.setTextColor(getResources().getColor(R.color.general__shared__c7));
        mPublicTimeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        mPublicTimeView.setGravity(Gravity.RIGHT);
        userNameLayout.addView(mPublicTimeView);
        LinearLayout.LayoutParams userNameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        userNameLayoutParams.setMargins(UiUtils.dip2px(getContext(), 28), UiUtils.dip2px(getContext(), 40), UiUtils.dip2px(getContext(), 28), UiUtils.dip2px(getContext(), 25));
        // Index 0 places the row above every view from the inflated layout.
        contentView.addView(userNameLayout, 0, userNameLayoutParams);
    }


    /**
     * For a MiAccountDetail the nickname is used. Otherwise the alias is used, unless it is empty
     * or equal to the login name; then the text before the first "@" of the login name is used
     * instead, so "name@host" gives "name". A login name of only "@" splits into an empty array
     * and is kept whole.
     */
    public void setAccount(Account account) {
        AccountDetail accountDetail = account.getAccountDetail();
        if (accountDetail instanceof MiAccountDetail) {
            MiAccountDetail miAccountDetail = (MiAccountDetail) accountDetail;
            mUserNameView.setText(miAccountDetail.mUserInfo.mUser.mNickName);
        } else {
            String alias = account.getAccountDetail().getAliasName();
            if (TextUtils.isEmpty(alias) || alias.equals(account.getLoginName())) {
                String loginName = account.getLoginName();
                if (TextUtils.isEmpty(loginName)) {
                    alias = "";
                } else {
                    String[] splits = loginName.split("@");
                    if (splits != null && splits.length > 0) {
                        alias = splits[0];
                    } else {
                        alias = loginName;
                    }
                }
            }
            mUserNameView.setText(alias);
        }
    }

    /**
     * BITMAP and STATISTICS types return before anything is set. An empty publicTime hides the
     * time view, and a blank first share text hides the quoted text and its gap and gives the
     * content the full budget.
     */
    public void setShareData(ShareEntranceController.ShareType type, Object content, String[] shareText,
                             String publicTime) {
        if (type == ShareEntranceController.ShareType.BITMAP || type == ShareEntranceController.ShareType.STATISTICS) {
            return;
        }

        if (TextUtils.isEmpty(publicTime)) {
            mPublicTimeView.setVisibility(View.GONE);
        } else {
            mPublicTimeView.setText(publicTime);
        }

        // A null or empty shareText changes neither text view here; setData then handles the
        // content side.
        if (shareText != null && shareText.length > 0) {
            if (!TextUtils.isEmpty(shareText[0].trim())) {
                mShareTextView.setText(shareText[0]);
            } else {
                mShareContentView.setMaxLines(sTotalMaxLines);
                mShareTextView.setVisibility(View.GONE);
                findViewById(R.id.account__share_bitmap_factory_view__pub_text_gap).setVisibility(View.GONE);
            }
        }

        // BOOK always gets the book label. Other types get the comment label when there is no
        // non-blank first text, else the note label; for example NOTE with {"", "thought"} is
        // labelled as a comment.
        String sourceType =
                type == ShareEntranceController.ShareType.BOOK ? getResources().getString(R.string.share_source_book) :
                        (shareText == null || shareText.length == 0 || TextUtils.isEmpty(shareText[0].trim()) ? getResources().getString(R.string.share_source_comment) : getResources().getString(R.string.share_source_note));

        mSourceTypeView.setText(sourceType);

        setData(type, content, shareText);
    }

    /**
     * True while the cover drawable still needs a redraw or the id exchange has not finished;
     * callers can check it before capturing the card.
     */
    public final boolean isNeedReDraw() {
        return mBookCoverDrawable.needsRedraw() || mIsTransferringId;
    }

    /**
     * Fills the book block, splits the line budget and starts the QR code. Only store books and
     * cloud notes flagged as Evlerio notes get a uuid. Without one, the QR code points to the app
     * download URL.
     */
    public void setData(final ShareEntranceController.ShareType type, Object content, String[] shareText) {
        // Only Book, DkStoreBook and DkCloudNoteBookInfo set this; any other content, including
        // null, hides the whole book block.
        boolean shown = false;
        String bookUuid = "";
        String bookName = "";
        String bookAuthor = "";
        if (content instanceof Book) {
            Book book = (Book) content;
            mBookCoverDrawable.refreshCover(book, false);
            bookName = book.getItemName();
            bookAuthor = book.getAuthor();
            // A bookshelf Book gets a uuid only when it is a store book; other books fall through
            // to the download URL.
            if (book.isDkStoreBook()) {
                bookUuid = book.getBookUuid();
            }
            shown = true;
        } else if (content instanceof DkStoreBook) {
            DkStoreBook book = (DkStoreBook) content;
            mBookCoverDrawable.refreshCover(book);
            bookName = book.getTitle();
            bookAuthor = book.getAuthorLine();
            bookUuid = book.getSourceId();
            shown = true;
        } else if (content instanceof DkCloudNoteBookInfo) {
            DkCloudNoteBookInfo noteBook = (DkCloudNoteBookInfo) content;
            mBookCoverDrawable.refreshCover(noteBook);
            bookName = noteBook.getTitle();
            bookAuthor = noteBook.getBookAuthor();
            if (noteBook.isEvlerioBookNote()) {
                bookUuid = noteBook.getBookUuid();
            }

            shown = true;
        }

        if (shown) {
            mCoverView.setImageDrawable(mBookCoverDrawable);
            mTitleView.setText(bookName);
            bookAuthor = reformatAuthor(bookAuthor);
            mAuthorView.setText(bookAuthor);
        } else {
            findViewById(R.id.account__share_bitmap_factory_view__content).setVisibility(View.GONE);
        }

        // Content text is shown only when the second entry exists and is not blank; without a
        // non-blank quoted text the content keeps whatever line limit it already has.
        if (shareText != null && shareText.length > 1 && !TextUtils.isEmpty(shareText[1].trim())) {
            if (!TextUtils.isEmpty(shareText[0].trim())) {
                // Split the available lines between the quoted text and the content by their lengths
                int minColomn = 17;
                int minRow = 3;
                int minLines = (int) Math.min(Math.ceil(shareText[0].length() / (float) minColomn), minRow + 2);
                int contentLines = (int) Math.min(Math.ceil(shareText[1].length() / (float) minColomn), minRow + 2);
                // Example: a 34-char quote and 102-char content give minLines min(2,5)=2 and
                // contentLines min(6,5)=5; the share is round(34/136*27)=7, so shareTextMax is
                // min(22, max(7,2))=7 and the content gets 20.
                int shareTextLines = Math.round(((float) shareText[0].length() / (float) (shareText[1].length() + shareText[0].length())) * sTotalMaxLines);
                // Each side keeps at least min(ceil(length/17), 5) lines: the quote never grows so
                // far that the content drops below its own minimum.
                int shareTextMax = Math.min(sTotalMaxLines - contentLines, Math.max(shareTextLines, minLines));

                mShareTextView.setMaxLines(shareTextMax);
                mShareContentView.setMaxLines(sTotalMaxLines - shareTextMax);
            }
            mShareContentView.setText(shareText[1]);
        } else {
            // Without content, the quoted text gets the full budget and the content view and its
            // gap are hidden.
            mShareTextView.setMaxLines(sTotalMaxLines);
            mShareContentView.setVisibility(View.GONE);
            findViewById(R.id.account__share_bitmap_factory_view__pub_text_gap).setVisibility(View.GONE);
        }

        // Resolved once here so the QR callback, which may run later, uses the hint for this
        // card's platform.
        final String hint = getHint(mPlatform);
        // Draws a 55 dip QR bitmap for the given link. A null bitmap or any Throwable hides both
        // the code and its hint, so the card still renders, just without the code.
        final ParamRunnable<String> generateQRCode = new ParamRunnable<String>() {
            @Override
            public void run(String uri) {
                try {
                    Bitmap bitmap = QRCodeUtils.createQRCode(uri, UiUtils.dip2px(getContext(), 55));
                    if (bitmap != null) {
                        mQRCode.setImageBitmap(bitmap);
                        mHintView.setText(hint);
                    } else {
                        mQRCode.setVisibility(View.GONE);
                        mHintView.setVisibility(View.GONE);
                    }
                } catch (Throwable t) {
                    mQRCode.setVisibility(View.GONE);
                    mHintView.setVisibility(View.GONE);
                }
            }
        };
        // With a uuid, the link waits for the id exchange. Success builds the book share URL from
        // the new id, adding "&a=note" for TEXT, COMMENT and NOTE; failure hides the QR code and
        // hint. Both paths then clear mIsTransferringId.
        if (!TextUtils.isEmpty(bookUuid)) {
            DkPublic.exchangeNewIdThenDo(bookUuid, "",
                    new ParamRunnable<String>() {
                        @Override
                        public void run(String newId) {
                            String uri = DkServerUriConfig.get().getBookShareUrl(newId);
                            if (type == ShareEntranceController.ShareType.TEXT || type == ShareEntranceController.ShareType.COMMENT || type == ShareEntranceController.ShareType.NOTE) {
                                uri += "&a=note";
                            }
                            generateQRCode.run(uri);
                            // Cleared only after the QR bitmap is set, so isNeedReDraw turns false
                            // once the code is in place.
                            mIsTransferringId = false;
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            mQRCode.setVisibility(View.GONE);
                            mHintView.setVisibility(View.GONE);
                            mIsTransferringId = false;
                        }
                    }
            );
        } else {
            // No uuid: the download link is encoded right away and the flag is cleared at once.
            generateQRCode.run(DkServerUriConfig.get().getAppDownloadUrl());
            mIsTransferringId = false;
        }
    }

    /**
     * Splits on spaces and, for each token with exactly two parts around "】", moves the bracketed
     * prefix behind the name: "【译】X" becomes "X【译】". Tokens that split into any other number of
     * parts, such as "【译】" alone, stay unchanged; text without "】" is only trimmed.
     */
    private String reformatAuthor(String bookAuthor) {
        String org = bookAuthor.trim();
        if (org.contains("】")) {
            String[] authorArray = org.split(" ");
            StringBuilder builder = new StringBuilder();
            for (String author : authorArray) {
                String[] authorFormat = author.split("】");
                if (authorFormat.length != 2) {
                    builder.append(author);
                } else {
                    builder.append(authorFormat[1]);
                    builder.append(authorFormat[0]);
                    builder.append("】");
                }
                builder.append(" ");
            }
            return builder.toString().trim();
        }
        return org;
    }

    /**
     * "weibo" gets the sina hint string; every other value, including "", gets the general hint.
     */
    private String getHint(String platform) {
        int resId;
        if (platform.equals("weibo")) {
            resId = R.string.share_qrcode_sina_hint;
        } else {
            resId = R.string.share_qrcode_hint;
        }

        return getResources().getString(resId);
    }
}
