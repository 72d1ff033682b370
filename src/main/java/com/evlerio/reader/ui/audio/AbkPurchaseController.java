/*
 * Builds the purchase panel shown for an audiobook chapter that has not been bought: a rounded
 * white card with a tip line, a coupon row, and a list of text, button and autopay entries
 * described by server JSON. The constructor inflates the layout, wires the coupon row, then turns
 * the JSON "ui" array into views in order, grouping "tab"-divided entries into horizontal rows.
 * Clicking the coupon row, or an entry with a "click" URL, goes through openUrl, which queries the
 * account and then pushes a store page. That page's confirmAutoPay callback writes the autopay
 * flag, toggled by the checkbox entries, to the book and flushes it.
 */
package com.evlerio.reader.ui.audio;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.JsonUtils;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.bookshelf.AbkBook;
import com.evlerio.reader.domain.bookshelf.AbkChapterInfo;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.ui.general.DkTextView;
import com.evlerio.reader.ui.general.RoundDrawable;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.readercore.R;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AbkPurchaseController extends Controller{

    private final AbkBook mAbkBook;
    private final int mChapterIndex;
    private final AbkChapterInfo mChapterInfo;

    private final LinearLayout mServerInfoView;
    private final DkTextView mTipView;

    private FrameLayout mChapterNotPurchasedCouponsLayout;

    /**
     * Starts true, so autopay entries render checked until the user toggles one; confirmAutoPay
     * reads it later when the store page confirms.
     */
    private boolean mAutoPayNextTime = true;

    public AbkPurchaseController(ManagedContextBase context, AbkBook abkBook, int chapterIndex, JSONObject serverUiAndPreviewChapter, boolean couponable) {
        super(context);

        mAbkBook = abkBook;
        mChapterIndex = chapterIndex;
        // chapterIndex must be a valid index into listChapterInfo, and that entry is cast to
        // AbkChapterInfo, so a bad index fails here in the constructor.
        mChapterInfo = (AbkChapterInfo) abkBook.listChapterInfo().get(mChapterIndex);

        View contentView = LayoutInflater.from(getContext())
                .inflate(R.layout.reading__chapter_not_purchased_view_audio, null);
        int round = UiUtils.dip2px(getContext(), 6.0F);
        int color = getContext().getResources().getColor(R.color.general__shared__ffffff);
        contentView.setBackgroundDrawable(new RoundDrawable(new ColorDrawable(color), round));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        contentView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        setContentView(contentView);
        this.mServerInfoView = contentView.findViewById(R.id.reading__chapter_not_purchased_view__server_info);
        this.mTipView = contentView.findViewById(R.id.reading__chapter_not_purchased_view__tip);
        mChapterNotPurchasedCouponsLayout = contentView.findViewById(R.id.reading__chapter_not_purchased_view_coupon__layout);

        mChapterNotPurchasedCouponsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(DkServerUriConfig.get().getCouponsPageUrl());
            }
        });

        if (couponable) {
            mChapterNotPurchasedCouponsLayout.setVisibility(View.VISIBLE);
        } else {
            mChapterNotPurchasedCouponsLayout.setVisibility(View.GONE);
        }
        // Runs last because it fills mTipView and mServerInfoView, which are assigned above.
        getPurchaseUi(serverUiAndPreviewChapter);
    }

    public AbkBook getPurchaseBook() {
        return mAbkBook;
    }

    public int getCurrentChapterIndex() {
        return mChapterIndex;
    }

    /**
     * Reads "preview" for the tip and "ui" for the entries; a missing "ui" gives an empty array,
     * so only the tip is shown.
     */
    private void getPurchaseUi(JSONObject json) {
        String preview = JsonUtils.optString(json, "preview");
        JSONArray serverUi = JsonUtils.optJsonArray(json, "ui", new JSONArray());
        // A missing or empty preview falls back to the pay-to-read string.
        this.mTipView.setText(TextUtils.isEmpty(preview) ? getContext().getString(R.string.audio__audio_player_view__pay_to_read) : preview);
        LinkedList<View> views = new LinkedList<>();
        for (int i = 0; i < serverUi.length(); ++i) {
            try {
                View item;
                final JSONObject component = serverUi.getJSONObject(i);
                // Defaults: type "text", empty msg and click, divider "br" (own line), no style,
                // so a bare object becomes a plain non-clickable text line.
                final String type = component.optString("type", "text");
                final String msg = component.optString("msg", "");
                final String click = component.optString("click", "");
                String divider = component.optString("divider", "br");
                String style = component.optString("style", "");

                TextView textView = new TextView(getContext());
                textView.setPadding(UiUtils.dip2px(getContext(), 5),
                        0,
                        UiUtils.dip2px(getContext(), 5),
                        UiUtils.dip2px(getContext(), 5));
                textView.setText(Html.fromHtml(msg));
                textView.setTextColor(Color.parseColor("#666666"));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.general_font__shared__c));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                textView.setLayoutParams(layoutParams);
                // The type is stored as the tag so a later button can check, via findViewWithTag,
                // whether the previous entry holds a button.
                textView.setTag(type);
                if (TextUtils.equals(type, "button")) {
                    textView.setPadding(0, 0, 0, 0);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.general_font__shared__b));
                    layoutParams.bottomMargin = layoutParams.rightMargin = layoutParams.leftMargin = UiUtils.dip2px(getContext(), 10.0f);
                    layoutParams.width = UiUtils.dip2px(getContext(), 207.0f);
                    layoutParams.height = UiUtils.dip2px(getContext(), 36.0f);

                    if (TextUtils.equals(style, "hollow")) {
                        textView.setBackgroundResource(R.drawable.general__shared__rounded_hollow_button_orange);
                        textView.setTextColor(getResources().getColor(R.color.general__shared__orange));
                    } else {
                        textView.setBackgroundResource(R.drawable.general__shared__rounded_button_orange);
                        textView.setTextColor(Color.WHITE);
                    }

                    // findViewWithTag also searches the view itself and its children, so a row
                    // containing a button counts. For entries text, button, button, the first
                    // button gets a 25dp top gap and the second none.
                    if (views.size() > 0 && views.getLast().findViewWithTag("button") == null) {
                        layoutParams.topMargin = UiUtils.dip2px(getContext(), 25.0f);
                    }
                } else if (TextUtils.equals(type, "autopay")) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.general__shared__small_checkbox, 0, 0, 0);
                    textView.setCompoundDrawablePadding(UiUtils.dip2px(getContext(), 5.0f));
                    // Reflects the shared flag rather than always true, so the checkbox shows the
                    // current choice.
                    textView.setSelected(this.mAutoPayNextTime);
                }

                final String bookName = this.mAbkBook.getItemName();
                final String bookId = this.mAbkBook.getBookUuid();
                final String chapterName = this.mChapterInfo.title;
                final long chapterIndex = this.mChapterIndex;
                final String chapterId = this.mChapterInfo.id;
                // Plain text without a click URL stays non-clickable; autopay is clickable even
                // with no URL.
                final boolean clickable = TextUtils.equals(type, "autopay") || !TextUtils.isEmpty(click);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (TextUtils.equals(type, "autopay")) {
                            // The view's checked state and the flag are flipped together so they
                            // stay in step; an autopay entry that also has a click URL both
                            // toggles and opens the page.
                            v.setSelected(!AbkPurchaseController.this.mAutoPayNextTime);
                            AbkPurchaseController.this.mAutoPayNextTime = !AbkPurchaseController.this.mAutoPayNextTime;
                        }
                        if (!TextUtils.isEmpty(click)) {
                            Debugger.get().printLine(LogLevel.EVENT, "reading", "click server ui(book: %s(%s), chapter: %s(%d|%s), "
                                    + "type: %s, click: %s)", bookName, bookId, chapterName, chapterIndex, chapterId, type, click);

                            AbkPurchaseController.this.openUrl(click);
                        }
                    }
                });
                textView.setClickable(clickable);
                // A "tab" divider puts this item in the same horizontal row as the previous one.
                if (TextUtils.equals(divider, "tab") && views.size() > 0) {
                    // If the previous entry is already a row it is reused, otherwise the previous
                    // view is wrapped in a new horizontal row. For "a" (br), "b" (tab), "c" (tab),
                    // all three end up in one row. A "tab" on the first entry acts like "br"
                    // because the list is still empty.
                    LinearLayout linearLayout;
                    if (views.getLast() instanceof LinearLayout) {
                        linearLayout = (LinearLayout) views.getLast();
                    } else {
                        linearLayout = new LinearLayout(getContext());
                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                        linearLayout.addView(views.getLast());
                    }
                    item = linearLayout;
                    // The previous entry is replaced by the row that now contains it, so each view
                    // is attached only once.
                    views.removeLast();
                    linearLayout.addView(textView);
                } else {
                    item = textView;
                }
                views.add(item);
            } catch (Throwable th) {
            }
        }
        // Views are attached only after the loop, because a later "tab" entry can still absorb the
        // last one. An entry whose parsing or styling throws is left out.
        for (View child : views) {
            this.mServerInfoView.addView(child);
        }
    }

    /**
     * Each call first queries the user account; the store page is built and shown only on success,
     * and the error callback does nothing.
     */
    private void openUrl(String url) {
        AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                ManagedContextBase managedContext = ManagedContext.of(AbkPurchaseController.this.getContext());
                if (managedContext == null) {
                    return;
                }
                // Builds a store page whose JavaScript interface adds confirmAutoPay, tying the
                // page back to this panel's book and autopay flag.
                StorePageController storePageController = new StorePageController(managedContext) {
                    @Override
                    protected StorePageController.JavascriptImpl newJavascriptImpl() {
                        return new StorePageController.JavascriptImpl() {
                            @Override
                            @JavascriptInterface
                            public void confirmAutoPay(String uuid) {
                                // Only the book this panel shows is updated; confirmations for
                                // other uuids are ignored.
                                if (uuid.equals(AbkPurchaseController.this.mAbkBook.getBookUuid())) {
                                    Debugger.get().printLine(LogLevel.EVENT, "autopay", "confirm(allowed: %s, book: %s(%s))", AbkPurchaseController.this.mAutoPayNextTime + "", AbkPurchaseController.this.mAbkBook.getItemName(), uuid);
                                    // Saves the user's current checkbox choice on the book, and
                                    // flush then persists it.
                                    AbkPurchaseController.this.mAbkBook.setAllowAutoPay(new Optional<>(Boolean.valueOf(AbkPurchaseController.this.mAutoPayNextTime)));
                                    AbkPurchaseController.this.mAbkBook.flush();
                                }
                            }
                        };
                    }
                };
                // The URL is loaded before the feature check, so with no ReaderFeature the page is
                // loaded but never pushed.
                storePageController.loadUrl(url);
                ReaderFeature feature = managedContext.queryFeature(ReaderFeature.class);
                if (feature == null) {
                    return;
                }
                // Transparent pages are shown as a floating page; others slide in as a half page.
                if (storePageController.transparent()) {
                    feature.pushFloatingPage(storePageController);
                } else {
                    feature.pushHalfPageSmoothly(storePageController, null);
                }
            }

            @Override
            public void onQueryAccountError(Account account, String str) {
            }
        });
    }
}
