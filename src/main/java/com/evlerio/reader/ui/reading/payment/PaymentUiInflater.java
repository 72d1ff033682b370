/*
 * Builds a chapter's payment UI from a server JSON array. Each item becomes a view through the
 * parser for its "type", gets click handling, and may be merged into a horizontal row with the
 * item before it. All views are then added to the container in order. A click toggles the auto-pay
 * flag, or, when the item has a "click" URL, logs the click, starts any preload requests and opens
 * that URL as a sign-in panel or store page. ChapterPageView is asked to refresh once those pages
 * close.
 */
package com.evlerio.reader.ui.reading.payment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.cloud.DkSharedStorageManager;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DkPersonalCenterService;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.reader.ui.reading.ChapterFeature;
import com.evlerio.reader.ui.reading.ReadingFeature;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentUiInflater {

    private final Context mContext;
    @NonNull
    private final PaymentParserRegistry mParserRegistry;
    @NonNull
    private final ChapterPageView mChapterPageView;
    private final ReadingFeature mReadingFeature;

    public PaymentUiInflater(Context context, @NonNull ChapterPageView chapterPageView) {
        mContext = context;

        // The fallback covers the default "text" type and any unknown type; registration order
        // does not matter because each parser has a different key.
        mParserRegistry = new PaymentParserRegistry();
        mParserRegistry.setFallbackParser(new CommonTextViewParser(context));
        mParserRegistry.register(new ButtonParser(context));
        mParserRegistry.register(new AutoPayLineParser(context));
        mParserRegistry.register(new ActivityLineParser(context));

        mChapterPageView = chapterPageView;
        // The same feature object is also cast to ChapterFeature to look up chapter ids.
        mReadingFeature = ManagedContext.of(context).queryFeature(ReadingFeature.class);
    }

    /**
     * Returns the "v" of the last array entry that could be read as a JSON object, or null if
     * there is none.
     */
    public String inflateServerUi(JSONArray jsonArray, LinearLayout container, int textColor, String chapterName,
                                  long chapterIndex) {
        // Views are collected first and attached after the loop, so a "tab" item can still take
        // the previous view back out of the list.
        LinkedList<View> views = new LinkedList<>();
        String v = null;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject;
            String type;
            String preloadGetUrl;
            String preloadPostUrl;
            String click;
            String divider;
            try {
                // getJSONObject throws for an entry that is not an object; such entries are
                // skipped.
                jsonObject = jsonArray.getJSONObject(i);
                // Defaults: type "text", which goes to the fallback parser, and divider "br",
                // which keeps the item on its own line.
                type = jsonObject.optString("type", "text");
                v = jsonObject.optString("v", "");
                click = jsonObject.optString("click", "");
                divider = jsonObject.optString("divider", "br");
                preloadGetUrl = jsonObject.optString("preload_get_uri", "");
                preloadPostUrl = jsonObject.optString("preload_post_uri", "");
            } catch (Throwable throwable) {
                continue;
            }

            // Any exception in this block is swallowed by the empty catch, so a failing item is
            // dropped while the rest still render.
            try {
                PaymentViewParser parser = mParserRegistry.getParserFor(type);
                if (null == parser) {
                    continue;
                }

                View view = parser.parse(jsonObject, container, textColor);

                // The first button after non-button content gets extra top space: 21dp for a
                // full-width button, 25dp otherwise. findViewWithTag checks the previous view and
                // its children, so a button directly after another button, even one wrapped in a
                // row or frame, keeps only its own margins.
                if (views.size() > 0 && views.getLast().findViewWithTag("button") == null
                        && TextUtils.equals("button", type)) {
                    LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) view.getLayoutParams());
                    String width = jsonObject.optString("width");
                    layoutParams.topMargin = UiUtils.dip2px(mContext, TextUtils.equals(width, "full") ? 21f : 25f);
                }

                // Book and chapter details are read once per item and captured for the click log
                // line.
                DkBook book = (DkBook) mReadingFeature.getReadingBook();
                String bookName = book.getItemName();
                String bookUuid = book.getBookUuid();
                String chapterId = ((ChapterFeature) mReadingFeature).getChapterId(chapterIndex);
                // Keeps the parsed view for the listener, because view may be reassigned to a row
                // container below.
                View finalView = view;
                // An item is clickable only if it is an auto-pay line or has a click target.
                boolean enable = TextUtils.equals(type, "autopay") || !TextUtils.isEmpty(click);
                if (!TextUtils.isEmpty(v)) {
                    AutoLogManager.get().addExtraInfoToView("v", v, view);
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (TextUtils.equals(type, "autopay")) {
                            // The view's selected state and the stored flag are both set to the
                            // negation of the old flag. The page is then told to sync its auto-pay
                            // display.
                            boolean oldChecked = mReadingFeature.getAutoPayNextTime();

                            v.setSelected(!oldChecked);
                            AutoLogManager.get().onChecked(v);

                            mReadingFeature.setAutoPayNextTime(!oldChecked);
                            mChapterPageView.updateAutoPayChecked();
                        }
                        // An auto-pay item that also has a click URL runs this branch too.
                        if (!TextUtils.isEmpty(click)) {
                            Debugger.get().printLine(LogLevel.EVENT, "reading", "click server ui(book: %s(%s), "
                                            + "chapter: %s(%d|%s), type: %s, click: %s)", bookName, bookUuid,
                                    chapterName, chapterIndex, chapterId, type, click);
                            // A button whose click contains "pay" is logged as a purchase. Any
                            // other TextView reports its shown text. A wrapped button without
                            // "pay" sends no event.
                            if (TextUtils.equals(type, "button") && click.contains("pay")) {
                                UmengManager.get().onEvent("READING_PURCHASE_PAGE_V2", "PURCHASE");
                            } else if (finalView instanceof TextView) {
                                UmengManager.get().onEvent("READING_PURCHASE_PAGE_V2",
                                        String.valueOf(((TextView) finalView).getText()));
                            }
                            // Preload requests are started before the URL is opened; an item may
                            // have both a GET and a POST.
                            if (!TextUtils.isEmpty(preloadGetUrl)) {
                                requestWebData("GET", preloadGetUrl);
                            }
                            if (!TextUtils.isEmpty(preloadPostUrl)) {
                                requestWebData("POST", preloadPostUrl);
                            }
                            openUrl(click);
                        }
                    }
                });
                // setOnClickListener makes a view clickable, so this must come after it to turn
                // clicks back off for inert items.
                view.setClickable(enable);
                // A "tab" divider puts the item into one horizontal row with the previous item
                if (TextUtils.equals(divider, "tab") && views.size() > 0) {
                    LinearLayout container1;
                    // If the tail view is not yet a LinearLayout, it is wrapped in a new
                    // horizontal row. Otherwise that tail LinearLayout is reused as the row. For
                    // example, items A(br), B(tab), C(tab) end up as one row [A, B, C]. A tab on
                    // the first item does nothing, since there is nothing before it.
                    if (!(views.getLast() instanceof LinearLayout)) {
                        container1 = new LinearLayout(mContext);
                        container1.setOrientation(LinearLayout.HORIZONTAL);
                        container1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        container1.addView(views.getLast());
                    } else {
                        container1 = (LinearLayout) views.getLast();
                    }
                    // The previous view leaves the list, and the row holding it goes in its place.
                    views.removeLast();
                    container1.addView(view);
                    view = container1;
                }
                views.add(view);
            } catch (Throwable throwable) {

            }
        }

        for (View view : views) {
            container.addView(view);
            // Each view is passed to AutoLogManager.onView right after it is added to the
            // container.
            AutoLogManager.get().onView(view);
        }

        return v;
    }

    /**
     * Once the personal account is found, sends a method request to the server base URI plus
     * preloadUrl inside a WebSession. On status 0 it stores the response in shared storage under
     * "preload_" plus the path. Failures are ignored.
     */
    private void requestWebData(final String method, final String preloadUrl) {
        AccountManager.get().queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                new WebSession(DkSessionConfig.VALUE) {
                    @Override
                    protected void onSessionTry() throws Exception {
                        String url = DkServerUriConfig.get().getBaseUri() + preloadUrl;
                        DkPersonalCenterService service = new DkPersonalCenterService(this, new LoginAccountInfo(account));
                        WebQueryResult<String> result = service.getPreloadUrl(method, url);
                        if (result.mStatusCode == 0) {
                            DkSharedStorageManager.get().setValue("preload_" + preloadUrl, result.mValue, true);
                        }
                    }

                    @Override
                    protected void onSessionFailed() {

                    }

                    @Override
                    protected void onSessionSucceeded() {

                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String message) {

            }
        });
    }

    /**
     * Needs the personal account. URLs containing "/hs/user/ad-wall" open ReaderFeature's sign-in
     * panel; any other URL loads in a StorePageController. In both cases the chapter page is
     * refreshed when the opened page goes away.
     */
    private void openUrl(final String url) {
        AccountManager.get().queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                final ManagedContextBase ctx = ManagedContext.of(mContext);
                if (ctx == null) {
                    return;
                }
                final ReaderFeature feature = ctx.queryFeature(ReaderFeature.class);
                if (feature == null) {
                    return;
                }
                // find() matches anywhere in the URL, so the host and query string do not affect
                // the choice.
                Pattern adWallPattern = Pattern.compile("/hs/user/ad-wall");
                Matcher matcher = adWallPattern.matcher(url);
                if (matcher.find()) {
                    feature.showSignInPanel(new ParamRunnable<Controller>() {
                        @Override
                        public void run(Controller param) {
                            if (param == null) {
                                return;
                            }
                            // The refresh runs before the panel's controller detaches. Its errors
                            // are swallowed so they cannot interrupt the close.
                            param.runBeforeDetach(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mChapterPageView.updateView();
                                    } catch (Throwable throwable) {

                                    }
                                }
                            });
                        }
                    });
                } else {
                    StorePageController storePageController = new StorePageController(ctx) {
                        @Override
                        protected void onDeactive() {
                            super.onDeactive();
                            try {
                                mChapterPageView.updateView();
                            } catch (Throwable throwable) {

                            }
                        }
                    };

                    storePageController.loadUrl(url);
                    // transparent() is read after loadUrl. A transparent page is pushed as a
                    // floating page; otherwise it slides in as a half page.
                    if (storePageController.transparent()) {
                        feature.pushFloatingPage(storePageController);
                    } else {
                        feature.pushHalfPageSmoothly(storePageController, null);
                    }
                }
            }

            @Override
            public void onQueryAccountError(Account account, String message) {

            }
        });
    }

    /**
     * Callbacks from the inflater to the hosting page: updateAutoPayChecked after a toggle, and
     * updateView after a sign-in panel or store page closes.
     */
    public interface ChapterPageView {
        void updateAutoPayChecked();

        void updateView();
    }
}
