/*
 * Shows a share dialog for one third-party target, named by a string, and sends text, a picture or
 * a link to it. The constructor builds the view from the ShareContent source type and the
 * ShareContext tag, and prepares a ThirdOAuth for the target, which dismiss releases. For the two
 * weixin names the dialog body is never shown: show goes straight into share, which fetches or
 * draws a bitmap and hands it to WeixinFactory. Any other name goes through ThirdOAuth,
 * authorizing first if no token is bound, then posting shortened text plus the URL with a bitmap.
 * Bitmap results arrive through GenShareBitmapListener, and mWaitGenBitmap blocks dismiss while a
 * bitmap is being made.
 */
package com.evlerio.reader.ui.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.BoxView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.bitmap.BitmapUtils;
import com.evlerio.reader.common.webservices.WebService;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.oauth.ThirdOAuth;
import com.evlerio.reader.domain.account.oauth.TokenStore;
import com.evlerio.reader.domain.account.oauth.weixin.WeixinFactory;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.cloud.DkCloudNoteBookInfo;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.domain.store.DkStoreBook;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.account.ShareEntranceController.ShareContent;
import com.evlerio.reader.ui.account.ShareEntranceController.ShareContext;
import com.evlerio.reader.ui.account.ShareEntranceController.ShareType;
import com.evlerio.reader.ui.general.BookCoverView;
import com.evlerio.reader.ui.general.CenterDialogBox;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.PinView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.RoundDrawable;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.readercore.R;

public class ThirdShareDialog extends CenterDialogBox {
    /**
     * Character cap for the text posted on the ThirdOAuth path and the budget that getShareText
     * fits the comment, quote and book name into.
     */
    public static final int MAX_LENGTH = 140;
    /**
     * Stores whether the checkbox row starts checked. It defaults to true and is rewritten on
     * every toggle.
     */
    private static final String PREF_DEFAULT_SHARE_WITH_CREATE_NOTE = "pref_default_share_with_create_note";
    private final Context mContext;
    private final Activity mActivity;
    private final ThirdShareCallBack mShareCallBack;
    private final String mThridAppName;
    private final ShareContent mShareContent;
    private final ShareContext mShareContext;
    private EditText mEditText;
    private CheckBox mCheckBox;
    private TokenStore mTokenStore;
    private ThirdOAuth mThirdOAuth;
    private View mShareBtn;
    private boolean mBindAccount;
    private WaitingDialogBox mUpdateProgressDialog;

    /**
     * All posted work, including bitmap redraws, deferred dismisses and the keyboard request, runs
     * on the main looper through this handler.
     */
    private final Handler mNotifier = new Handler(Looper.getMainLooper());
    /**
     * True only while a bitmap is being drawn or downloaded. dismiss returns without doing
     * anything while it is set, so every path that sets it clears it again before calling the
     * listener.
     */
    private boolean mWaitGenBitmap = false;

    /**
     * Called from reportCallBack after a successful share, and only for TEXT, COMMENT or NOTE
     * content whose tag is a Book.
     */
    public interface ThirdShareCallBack {
        void onThirdShareCompleted(String appName, String editString, boolean checked);
    }

    public ThirdShareDialog(Context context,
                            Activity activity,
                            String thirdAppName,
                            ShareContent shareContent,
                            ShareContext shareContext,
                            ThirdShareCallBack shareCallBack) {
        super(activity);
        mContext = context;
        mActivity = activity;
        mShareCallBack = shareCallBack;
        mThridAppName = thirdAppName;
        mShareContent = shareContent;
        mShareContext = shareContext;
        mTokenStore = TokenStore.getInstance();
        // The OAuth object is activated here and deactivated in dismiss. The fast-share path
        // closes through super.dismiss instead, so onDeactive is not called there.
        mThirdOAuth = ThirdOAuth.produceThird(activity, mThridAppName);
        mThirdOAuth.onActive();

        // Bind state is read once here. Only a successful OAuth in obtainAuthorization changes it
        // later.
        mBindAccount = mTokenStore.isBindAccessToken(activity, mThridAppName);
        initBasicAttr();
        setCancelOnTouchOutside(false);
    }

    /**
     * Fast share for the weixin targets skips the dialog body entirely, but runWhenShow still
     * runs, so share starts at once in both cases.
     */
    public void show() {
        if (isFastShare()) {
            //fast share
            super.dismiss();
        } else {
            super.show();
        }
        runWhenShow();
    }

    /**
     * While mWaitGenBitmap is set this is a no-op, so Cancel and the dismisses in share do nothing
     * until generation finishes. The progress dialog is closed first so it does not outlive the
     * dialog.
     */
    public void dismiss() {
        if (mWaitGenBitmap) {
            return;
        }

        if (mUpdateProgressDialog != null && mUpdateProgressDialog.isShowing()) {
            mUpdateProgressDialog.dismiss();
        }
        if (mThirdOAuth != null) {
            mThirdOAuth.onDeactive();
        }
        super.dismiss();
    }

    /**
     * Builds the visible dialog. It inflates the layout, sizes the button bar, fills in the title
     * and the default edit text, attaches the content preview, wires Cancel and Send, prepares the
     * non-cancelable progress dialog and, for text-like content from a Book, shows the checkbox
     * row.
     */
    private void initBasicAttr() {
        View contentView = LayoutInflater.from(getContext()).
                inflate(R.layout.account__third_share_view, null);
        if (ReaderEnv.get().forHd()) {
            int round = UiUtils.dip2px(getContext(), 8f);
            contentView.setBackgroundDrawable(new RoundDrawable(new ColorDrawable(
                    getContext().getResources().getColor(R.color.general__shared__fefaf8)
            ), round));
        }
        setContentView(contentView);
        View button = contentView.
                findViewById(R.id.account__third_share_view__btns);

        // On non-HD layouts the bar's top padding also includes the theme header padding, so a 24
        // px header gives 24 px plus 10 dp.
        int headerPadding = ReaderEnv.get().forHd() ? 0 : ManagedContext.of(
                getContext()).queryFeature(ThemeFeature.class).getTheme().
                getHeaderPaddingTop();
        button.setPadding(UiUtils.dip2px(getContext(), 15f),
                headerPadding + UiUtils.dip2px(getContext(), 10f),
                UiUtils.dip2px(getContext(), 15f),
                UiUtils.dip2px(getContext(), 10f));

        DkLabelView dklbView = (DkLabelView) contentView.
                findViewById(R.id.account__third_share_view__third_name);

        String title = getThirdAppTitle();
        dklbView.setText(title);
        dklbView.setContentDescription(title);

        mEditText = (EditText) contentView.
                findViewById(R.id.account__third_share_view__share_text);

        FrameLayout contentLayout = (FrameLayout) contentView.
                findViewById(R.id.account__third_share_view__content);
        contentLayout.addView(genContentView(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        String text = getEditTextDefaultText();
        if (!TextUtils.isEmpty(text)) {
            // The caret is placed at the end so typing appends to the prefilled text.
            mEditText.setText(text);
            mEditText.setSelection(text.length());
        }

        View cancelBtn = contentView.
                findViewById(R.id.account__third_share_view__cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mShareBtn = contentView.
                findViewById(R.id.account__third_share_view__send);
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        mUpdateProgressDialog = new WaitingDialogBox(getActivity());
        mUpdateProgressDialog.setCancelOnBack(false);
        mUpdateProgressDialog.setCancelOnTouchOutside(false);
        mUpdateProgressDialog.
                setMessage(getActivity().getString(R.string.general__shared__sending));

        // The checkbox row is shown under the same condition that reportCallBack uses to report
        // the checkbox state.
        ShareType type = mShareContent.mSourceType;
        if ((type == ShareType.TEXT || type == ShareType.COMMENT ||
                type == ShareType.NOTE) && mShareContext.getTag() instanceof Book) {
            findViewById(R.id.account__third_share_view__bottom).
                    setVisibility(View.VISIBLE);
            CheckBox checkBox = (CheckBox) findViewById(R.id.account__third_share_view__check);
            checkBox.setChecked(ReaderEnv.get().getPrefBoolean(
                    BaseEnv.PrivatePref.READING,
                    PREF_DEFAULT_SHARE_WITH_CREATE_NOTE,
                    true));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    ReaderEnv.get().setPrefBoolean(BaseEnv.PrivatePref.READING,
                            PREF_DEFAULT_SHARE_WITH_CREATE_NOTE, checked);
                    ReaderEnv.get().commitPrefs();
                }
            });
        }
        // mCheckBox is assigned even when the row stays hidden. reportCallBack only reads it in
        // the case where the row was shown.
        mCheckBox = (CheckBox) contentView.
                findViewById(R.id.account__third_share_view__check);
    }

    /**
     * Chooses the preview by source type: a book card for BOOK, a quote view for TEXT, COMMENT and
     * NOTE, an image for STATISTICS and BITMAP, and an empty View for any other type.
     */
    private View genContentView() {
        ShareType type = mShareContent.mSourceType;
        if (type == ShareType.BOOK) {
            return genContentViewWhenShareBook();
        } else if (type == ShareType.TEXT || type == ShareType.COMMENT ||
                type == ShareType.NOTE) {
            return genContentViewWhenShareText();
        } else if (type == ShareType.STATISTICS || type == ShareType.BITMAP) {
            BoxView boxView = new BoxView(getActivity(), null);
            ImageView imageView = new ImageView(getActivity());
            imageView.setPadding(0, UiUtils.dip2px(getActivity(), 10),
                    0, UiUtils.dip2px(getActivity(), 10));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageBitmap(mShareContent.mBitmap);
            // Caps the preview at a third of the screen height, so on a 1920 px screen the image
            // box is at most 640 px tall and CENTER_INSIDE scales the bitmap down to fit.
            boxView.setMaxHeight(PublicFunc.getScreenHeight(getActivity()) / 3);
            boxView.addView(imageView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            return boxView;
        } else {
            return new View(getActivity());
        }
    }

    private View genContentViewWhenShareText() {
        View contentView = LayoutInflater.from(getActivity()).
                inflate(R.layout.account__third_share_text_view, null);
        PinView text = (PinView) contentView.
                findViewById(R.id.account__third_share_text_view__sample);
        // mText is read by position throughout the class: index 0 is used as the book name or
        // title, index 1 as extra text, and index 2 as the quote. Each index is checked against
        // the array length before use.
        if (mShareContent.mText.length > 2) {
            text.setText(mShareContent.mText[2]);
        }
        return contentView;
    }

    /**
     * Fills the book card from the context tag, which may be a local Book or a DkStoreBook. Any
     * other tag leaves the card's fields as inflated.
     */
    private View genContentViewWhenShareBook() {
        View contentView = LayoutInflater.from(getActivity()).
                inflate(R.layout.account__third_share_book_view, null);
        DkLabelView bookName = (DkLabelView) contentView.
                findViewById(R.id.account__third_share_book_view__book_name);
        DkLabelView bookAuthor = (DkLabelView) contentView.
                findViewById(R.id.account__third_share_book_view__book_author);
        BookCoverView bookCover = (BookCoverView) contentView.
                findViewById(R.id.account__third_share_book_view__book_cover);
        Object object = mShareContext.getTag();
        if (object != null && object instanceof Book) {
            Book book = (Book) object;
            bookCover.setCover(book, false);
            bookName.setText(book.getItemName());
            bookAuthor.setText(book.getAuthor());
        } else if (object != null && object instanceof DkStoreBook) {
            DkStoreBook book = (DkStoreBook) object;
            bookCover.setCoverUri(book.getCoverUri());
            bookName.setText(book.getTitle());
            bookAuthor.setText(book.getAuthorLine());
        }
        return contentView;
    }

    /**
     * Entry point for Send and for fast share. With no wireless network it shows a toast and
     * stops, and in fast share it also closes the dialog. The weixin targets go through
     * genShareBitmapForWeiXin; every other target authorizes if needed and posts through
     * ThirdOAuth.
     */
    private void share() {
        if (!PublicFunc.checkWirelessEnable(getActivity())) {
            DkToast.makeText(getActivity(), getActivity().
                    getString(R.string.report_no_network_error), Toast.LENGTH_SHORT).show();
            if (isFastShare()) {
                // Posted rather than called directly, so the close runs on a later turn of the
                // main looper, after the current show call returns.
                mNotifier.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
            return;
        }
        ReaderUi.hideVirtualKeyboard(getActivity(), mEditText);
        final ShareType type = mShareContent.mSourceType;
        if (mThridAppName.equals("weixin_friend")) {
            mUpdateProgressDialog.setMessage(getActivity().
                    getString(R.string.general__shared__wait_for_share));
            mUpdateProgressDialog.show();
            if (type == ShareType.TEXT || type == ShareType.COMMENT || type == ShareType.NOTE) {
                DkReporter.get().logAutoEvent("share", "note", "weixin_session");
            }
            genShareBitmapForWeiXin(getShareTextForGenBitmap(), new GenShareBitmapListener() {
                @Override
                public void onGenBitmapOk(Bitmap bitmap, boolean isPrivate) {
                    // The first two mText entries fall back to a single space when missing. The
                    // last argument is false for a friend session and true for the timeline branch
                    // below.
                    new WeixinFactory().build(PrivacyManager.get()).share(
                            mShareContent.mText.length > 0 ? mShareContent.mText[0] : " ",
                            mShareContent.mText.length > 1 ? mShareContent.mText[1] : " ",
                            mShareContent.mUrl,
                            bitmap, shareLinkForWenxin(), false);
                    if (mUpdateProgressDialog.isShowing()) {
                        mUpdateProgressDialog.dismiss();
                    }
                    reportCallBack("weixin_friend");
                    dismiss();
                    // Only bitmaps produced here, marked isPrivate, are recycled. The caller's
                    // mShareContent.mBitmap comes back with isPrivate false and is left alone.
                    if (bitmap != null && !bitmap.isRecycled() && isPrivate) {
                        bitmap.recycle();
                    }
                }

                @Override
                public void onGenBitmapError(String msg) {
                    if (mUpdateProgressDialog.isShowing()) {
                        mUpdateProgressDialog.dismiss();
                    }
                    DkToast.makeText(getActivity(), TextUtils.isEmpty(msg) ? getActivity().
                            getString(R.string.share_failed) : msg, Toast.LENGTH_LONG).show();
                    dismiss();
                }
            });
        } else if (mThridAppName.equals("weixin_timeline")) {
            mUpdateProgressDialog.setMessage(getActivity().
                    getString(R.string.general__shared__wait_for_share));
            mUpdateProgressDialog.show();
            if (type == ShareType.TEXT || type == ShareType.COMMENT || type == ShareType.NOTE) {
                DkReporter.get().logAutoEvent("share", "note", "weixin_timeline");
            }
            genShareBitmapForWeiXin(getShareTextForGenBitmap(), new GenShareBitmapListener() {
                @Override
                public void onGenBitmapOk(Bitmap bitmap, boolean isPrivate) {
                    new WeixinFactory().build(PrivacyManager.get()).share(
                            mShareContent.mText.length > 0 ? mShareContent.mText[0] : " ",
                            mShareContent.mText.length > 1 ? mShareContent.mText[1] : " ",
                            mShareContent.mUrl,
                            bitmap, shareLinkForWenxin(), true);
                    if (mUpdateProgressDialog.isShowing()) {
                        mUpdateProgressDialog.dismiss();
                    }
                    reportCallBack("weixin_timeline");
                    dismiss();
                    if (bitmap != null && !bitmap.isRecycled() && isPrivate) {
                        bitmap.recycle();
                    }
                }

                @Override
                public void onGenBitmapError(String msg) {
                    if (mUpdateProgressDialog.isShowing()) {
                        mUpdateProgressDialog.dismiss();
                    }
                    DkToast.makeText(getActivity(), TextUtils.isEmpty(msg) ? getActivity().
                            getString(R.string.share_failed) : msg, Toast.LENGTH_LONG).show();
                    dismiss();
                }
            });
        } else {
            // If no token is bound, authorization runs first. On success it calls share again,
            // which now takes the branch below.
            if (!mBindAccount) {
                obtainAuthorization();
            } else {
                if (!mUpdateProgressDialog.isShowing()) {
                    mUpdateProgressDialog.show();
                }
                if (type == ShareType.TEXT || type == ShareType.COMMENT || type == ShareType.NOTE) {
                    DkReporter.get().logAutoEvent("share", "note", "weibo");
                }
                String temp = getShareText();
                // Longer text keeps its first MAX_LENGTH - 4 characters plus "...": a
                // 200-character text becomes 136 + 3 = 139 characters. The URL is appended after a
                // space once the text has been shortened.
                if (temp.length() > MAX_LENGTH) {
                    temp = temp.substring(0, MAX_LENGTH - 4) + "...";
                }
                final String shareString = !TextUtils.isEmpty(mShareContent.mUrl) ? temp
                        + " " + mShareContent.mUrl : temp;

                genShareBitmap(getShareTextForGenBitmap(), new GenShareBitmapListener() {
                    @Override
                    public void onGenBitmapOk(Bitmap bitmap, boolean isPrivate) {
                        // The bitmap is passed together with mBitmapUrl. Each outcome closes the
                        // progress dialog and recycles a privately drawn bitmap, and only success
                        // closes the share dialog.
                        mThirdOAuth.update(shareString, bitmap, mShareContent.mBitmapUrl,
                                new ThirdOAuth.UpdateHandler() {
                                    @Override
                                    public void onUpdateOk() {
                                        mUpdateProgressDialog.dismiss();
                                        DkToast.makeText(getActivity(),
                                                R.string.sina_send_sucess,
                                                Toast.LENGTH_LONG).show();
                                        dismiss();
                                        reportCallBack(mThridAppName);
                                        if (bitmap != null && !bitmap.isRecycled() && isPrivate) {
                                            bitmap.recycle();
                                        }
                                    }

                                    @Override
                                    public void onUpdateCancel() {
                                        mUpdateProgressDialog.dismiss();
                                        mShareBtn.setEnabled(true);
                                        if (bitmap != null && !bitmap.isRecycled() && isPrivate) {
                                            bitmap.recycle();
                                        }
                                    }

                                    @Override
                                    public void onUpdateError() {
                                        mUpdateProgressDialog.dismiss();
                                        DkToast.makeText(getActivity(),
                                                getActivity().getString(R.string.sina_send_failed),
                                                Toast.LENGTH_LONG).show();
                                        mShareBtn.setEnabled(true);
                                        if (bitmap != null && !bitmap.isRecycled() && isPrivate) {
                                            bitmap.recycle();
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onGenBitmapError(String msg) {
                        mUpdateProgressDialog.dismiss();
                        DkToast.makeText(getActivity(),
                                TextUtils.isEmpty(msg) ? getActivity().
                                        getString(R.string.sina_send_failed) : msg,
                                Toast.LENGTH_LONG).show();
                        mShareBtn.setEnabled(true);
                    }
                });
                // This runs after genShareBitmap returns, and every result from it is posted, so
                // the button is always disabled before a callback can re-enable it. Only the error
                // and cancel paths re-enable it, because success closes the dialog.
                mShareBtn.setEnabled(false);
            }
        }

    }

    /**
     * Receives the result of genShareBitmap or genShareBitmapForWeiXin. isPrivate marks a bitmap
     * created for this share, which the receiver recycles after use.
     */
    interface GenShareBitmapListener {
        void onGenBitmapOk(Bitmap bitmap, boolean isPrivate);

        void onGenBitmapError(String msg);
    }

    /**
     * Delivers a bitmap through the listener, always by posting to the main handler. Picture-based
     * types reuse the caller's bitmap. Other types render a ShareBitmapFactoryView off-screen at
     * an exact width of 1080 px and its natural height, then draw it into a new bitmap.
     */
    private void genShareBitmap(final String[] text, final GenShareBitmapListener listener) {
        final ShareType type = mShareContent.mSourceType;
        if (type == ShareType.STATISTICS || type == ShareType.BITMAP ||
                type == ShareType.NORMAL) {
            mNotifier.post(new Runnable() {
                @Override
                public void run() {
                    listener.onGenBitmapOk(mShareContent.mBitmap, false);
                }
            });
            return;
        }
        Account account = AccountManager.get().getAccount(PersonalAccount.class);
        final ShareBitmapFactoryView view = new ShareBitmapFactoryView(getActivity(),
                mThridAppName);
        view.setAccount(account);
        view.setShareData(type, mShareContext.getTag(), text, mShareContent.mTime);
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The width is fixed and the height is left unspecified, so the bitmap is 1080 px wide and
        // as tall as the content. At 1920 px tall it would take 1080 * 1920 * 4 bytes, about 8.3
        // MB in ARGB_8888.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(1080,
                View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Allocation failures, including errors thrown as Throwable by createBitmap, are turned
        // into a posted onGenBitmapError. The wait flag is set only after allocation succeeds, so
        // a failure leaves dismiss usable.
        try {
            final Bitmap bitmap = BitmapUtils.createBitmap(
                    view.getMeasuredWidth(),
                    view.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            final long start = System.currentTimeMillis();
            mWaitGenBitmap = true;
            // redraw every second while the view is still loading, for at most 5 seconds
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    // Drawing happens before the check, so the delivered bitmap always holds the
                    // latest frame, even when the 5000 ms limit cuts the wait short.
                    view.draw(canvas);
                    if (view.isNeedReDraw() && System.currentTimeMillis() - start < 5000L) {
                        // The progress dialog is shown again if anything closed it while the view
                        // is still loading.
                        if (!mUpdateProgressDialog.isShowing()) {
                            mUpdateProgressDialog.show();
                        }
                        mNotifier.postDelayed(this, 1000);
                    } else {
                        // The flag is cleared before the listener runs, so the dismiss inside
                        // onGenBitmapOk is not blocked.
                        mWaitGenBitmap = false;
                        listener.onGenBitmapOk(bitmap, true);
                    }
                }
            };
            mNotifier.post(action);
        } catch (Throwable throwable) {
            mNotifier.post(new Runnable() {
                @Override
                public void run() {
                    listener.onGenBitmapError(
                            getContext().getResources().getString(R.string.gen_bitmap_fail));
                }
            });
        }

    }

    /**
     * Picks the bitmap source for weixin. NORMAL content downloads mBitmapUrl, a book shared as a
     * link downloads its cover, and everything else is drawn by genShareBitmap. A download that
     * returns null is handled the same way as a failed session.
     */
    private void genShareBitmapForWeiXin(final String[] text, final GenShareBitmapListener listener) {
        if (mShareContent.mSourceType == ShareType.NORMAL) {
            mWaitGenBitmap = true;
            new WebSession(DkSessionConfig.VALUE) {
                Bitmap mBitmap = null;
                @Override
                protected void onSessionTry() throws Exception {
                    WebService webService = new WebService(this);
                    mBitmap = webService.getBitmapContent(mShareContent.mBitmapUrl);
                }

                @Override
                protected void onSessionSucceeded() {
                    // Cleared before either listener call so the dialog can close from the
                    // callback.
                    mWaitGenBitmap = false;
                    if (mBitmap != null) {
                        listener.onGenBitmapOk(mBitmap, true);
                    } else {
                        onSessionFailed();
                    }
                }

                @Override
                protected void onSessionFailed() {
                    mWaitGenBitmap = false;
                    listener.onGenBitmapError(ThirdShareDialog.this.getContext()
                            .getResources().getString(R.string.gen_bitmap_fail));
                }
            }.open();
            return;
        }

        // For a book shared as a link, the cover image is downloaded rather than a card drawn. The
        // progress dialog is shown here because this download can take a while.
        if (shareLinkForWenxin()) {
            if (!mUpdateProgressDialog.isShowing()) {
                mUpdateProgressDialog.show();
            }
            mWaitGenBitmap = true;
            final String bookCoverUri = getBookCoverUri();
            new WebSession(DkSessionConfig.VALUE) {
                private Bitmap mBitmap = null;

                @Override
                protected void onSessionTry() throws Exception {
                    final WebService webService = new WebService(this);
                    mBitmap = webService.getBitmapContent(bookCoverUri);
                }

                @Override
                protected void onSessionSucceeded() {
                    mWaitGenBitmap = false;
                    if (mBitmap != null) {
                        listener.onGenBitmapOk(mBitmap, true);
                    } else {
                        onSessionFailed();
                    }
                }

                @Override
                protected void onSessionFailed() {
                    mWaitGenBitmap = false;
                    listener.onGenBitmapError(ThirdShareDialog.this.getContext()
                            .getResources().getString(R.string.gen_bitmap_fail));
                }
            }.open();
            return;
        }

        genShareBitmap(text, listener);
    }

    /**
     * True only for BOOK content that has both a share URL and a cover URI. The same value is
     * passed to the weixin share call.
     */
    private boolean shareLinkForWenxin() {
        final ShareType type = mShareContent.mSourceType;
        return type == ShareType.BOOK && !TextUtils.isEmpty(mShareContent.mUrl) &&
                !TextUtils.isEmpty(getBookCoverUri());
    }

    /**
     * Returns the online cover address for Book, DkStoreBook or DkCloudNoteBookInfo tags, and an
     * empty string for any other tag or a null tag.
     */
    private String getBookCoverUri() {
        Object tag = mShareContext.getTag();
        String result = "";
        if (tag instanceof Book) {
            result = ((Book) tag).getOnlineCoverUri();
        } else if (tag instanceof DkStoreBook) {
            result = ((DkStoreBook) tag).getCoverUri();
        } else if (tag instanceof DkCloudNoteBookInfo) {
            result = ((DkCloudNoteBookInfo) tag).getBookCoverUrl();
        }
        return result;
    }

    /**
     * For TEXT, COMMENT and NOTE it builds the posted text from the user's comment, the quote and
     * the book name inside a character budget. For any other type it returns the edit text
     * unchanged.
     */
    private String getShareText() {
        String commentContent = mEditText.getEditableText().toString();
        final ShareType type = mShareContent.mSourceType;
        switch (type) {
            case TEXT:
            case COMMENT:
            case NOTE:
                String quote = mShareContent.mText.length > 2 ?
                        mShareContent.mText[2] : "";
                String bookName = mShareContent.mText.length > 0 ?
                        mShareContent.mText[0] : "";

                // The budget is MAX_LENGTH minus the length of template 2, minus 7, minus the book
                // name. With a 13-character template and a 10-character name it is 140 - 13 - 7 -
                // 10 = 110, and it is floored at 0.
                int iniLength = MAX_LENGTH - getContext().
                        getString(R.string.share__comment_template2).length() - 7;
                int length = TextUtils.isEmpty(bookName) ? iniLength :
                        iniLength - bookName.length();
                length = Math.max(0, length);
                String text;
                // With no comment, only the quoted text is shortened to the budget and wrapped in
                // quotation marks by template 1.
                if (TextUtils.isEmpty(commentContent)) {
                    if (quote.length() > length) {
                        quote = quote.substring(0, length) + "... ";
                    }
                    text = String.format(getContext().
                            getString(R.string.share__comment_template1), "“" + quote + "”", bookName);
                } else {
                    // A comment that overflows the budget is cut, and the quote is dropped by
                    // switching to template 3.
                    if (commentContent.length() > length) {
                        commentContent = commentContent.substring(0, length) + "... ";
                        text = String.format(getContext().
                                getString(R.string.share__comment_template3), commentContent, bookName);
                    } else {
                        // Otherwise the quote gets what the comment leaves over. With a budget of
                        // 110 and a 30-character comment, a quote longer than 80 characters is cut
                        // to 80 plus "... ".
                        length = Math.max(0, length - commentContent.length());
                        if (quote.length() > length) {
                            quote = quote.substring(0, length) + "... ";
                        }
                        text = String.format(getContext().
                                getString(R.string.share__comment_template2), commentContent, "“" + quote + "”",
                                bookName);
                    }
                }
                return text;
            case BOOK:
            case BITMAP:
            case STATISTICS:
            default:
                return commentContent;
        }
    }

    /**
     * Returns the strings handed to ShareBitmapFactoryView. BOOK gives just the mText[2] entry,
     * text-like types give the edit text and the quote, and other types give null. Those types are
     * served by the caller's bitmap before the drawing path runs.
     */
    private String[] getShareTextForGenBitmap() {
        String content = mEditText.getEditableText().toString();
        switch (mShareContent.mSourceType) {
            case BOOK:
                String text = "";
                if (mShareContent.mText.length > 2) {
                    text = mShareContent.mText[2];
                }
                // Also turns a null mText[2] entry into an empty string.
                if (TextUtils.isEmpty(text)) {
                    text = "";
                }
                return new String[]{text};
            case TEXT:
            case COMMENT:
            case NOTE:
                return new String[] {content,
                        mShareContent.mText.length > 2 ? mShareContent.mText[2] : ""};
            default:
                return null;
        }
    }

    /**
     * Chooses the text that prefills the edit box. For BOOK it uses the two-argument template only
     * when extra text exists. For BITMAP it prefixes the extra with "//". TEXT and COMMENT start
     * empty, NOTE starts with the extra text, and everything else starts with the title.
     */
    private String getEditTextDefaultText() {
        String bookTitle = "";
        String extra = "";
        if (mShareContent.mText.length > 0) {
            bookTitle = mShareContent.mText[0];
        }
        if (mShareContent.mText.length > 1) {
            extra = mShareContent.mText[1];
        }
        final ShareType type = mShareContent.mSourceType;
        switch (type) {
            case BOOK:
                if (TextUtils.isEmpty(extra)) {
                    return String.format(getContext().getString(
                            R.string.share__book_template2), bookTitle);
                }
                return String.format(getContext().getString(
                        R.string.share__book_template1), bookTitle, extra);
            case BITMAP:
                extra = TextUtils.isEmpty(extra) ? "" : extra + "//";
                return String.format(getContext().getString(
                            R.string.share__picture_template), extra, bookTitle);
            case TEXT:
            case COMMENT:
                return "";
            case NOTE:
                return extra;
            case STATISTICS:
            default:
                return bookTitle;
        }
    }

    /**
     * Maps the target name to an entry of share_title_array. The names used here take indexes 0, 2
     * and 3, and any other name gets an empty title.
     */
    private String getThirdAppTitle() {
        String[] array = getActivity().getResources().
                getStringArray(R.array.share_title_array);
        String appTitle;
        if (mThridAppName.equals("weibo")) {
            appTitle = array[0];
        } else if (mThridAppName.equals("weixin_friend")) {
            appTitle = array[2];
        } else if (mThridAppName.equals("weixin_timeline")) {
            appTitle = array[3];
        } else {
            appTitle = "";
        }
        return appTitle;
    }

    /**
     * Success marks the account as bound and re-enters share to post right away. The two failure
     * callbacks only show a toast and leave the dialog open, so the user can press Send again.
     */
    private void obtainAuthorization() {
        mThirdOAuth.oauth(new ThirdOAuth.OAuthCallback() {
            @Override
            public void onOauthSuccess() {
                mBindAccount = true;
                share();
            }

            @Override
            public void onOauthFailed(String err) {
                DkToast.makeText(getActivity(),
                        TextUtils.isEmpty(err) ? getActivity().getString(R.string.account_failed)
                                : err, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onGetUserNameFailed() {
                DkToast.makeText(getActivity(), getActivity().getString(
                        R.string.account_get_name_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Passes the dialog's own target name, the current edit text and the checkbox state. Nothing
     * is reported when no callback was given or the content is not text-like from a Book.
     */
    private void reportCallBack(String appName) {
        if (mShareCallBack == null) {
            return;
        }
        final ShareType type = mShareContent.mSourceType;
        if ((type == ShareType.TEXT || type == ShareType.COMMENT ||
                type == ShareType.NOTE) && mShareContext.getTag() instanceof Book) {
            mShareCallBack.onThirdShareCompleted(mThridAppName,
                    mEditText.getEditableText().toString(), mCheckBox.isChecked());
        }
    }

    /**
     * In fast share there is nothing to type, so share starts at once. Otherwise the keyboard is
     * requested 200 ms later on the main handler, after the dialog has been shown.
     */
    private void runWhenShow() {
        if (isFastShare()) {
            share();
        } else {
            mNotifier.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ReaderUi.requestVirtualKeyboard(getActivity(), mEditText);
                }
            }, 200);
        }
    }

    /**
     * The two weixin targets skip the visible dialog and post a bitmap straight away. Every other
     * target name shows the editor first.
     */
    private boolean isFastShare() {
        return mThridAppName.equals("weixin_friend") ||
                mThridAppName.equals("weixin_timeline");
    }
}
