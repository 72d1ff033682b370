package com.evlerio.reader.ui.account;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.domain.account.oauth.weixin.WeixinFactory;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Comment;
import com.evlerio.reader.domain.cloud.DkCloudNoteBookInfo;
import com.evlerio.reader.domain.cloud.DkCloudThought;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkStoreBook;
import com.evlerio.readercore.R;

import java.text.DateFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * Shares a quote, a note, a comment, a picture or a book: when it turns active it offers the
 * platforms, and the chosen one opens the share dialog with what is shared.
 */
public class ShareEntranceController extends Controller {

    /**
     * What is shared. The order is relied on (by ordinal) in ThirdShareDialog.
     */
    public enum ShareType {
        TEXT,
        STATISTICS,
        BITMAP,
        COMMENT,
        NOTE,
        BOOK,
        /**
         * Any other content with a picture at mBitmapUrl.
         */
        NORMAL
    }

    /**
     * The shared content: mText holds the book title, an extra line (author or description) and
     * the quote.
     */
    public static class ShareContent {
        public final ShareType mSourceType;
        public final String[] mText;
        public final String mUrl;
        public final Bitmap mBitmap;
        public final String mBitmapUrl;
        public final String mTime;

        public ShareContent(ShareType sourceType, String[] text, String url, Bitmap bitmap, String bitmapUrl, String time) {
            mSourceType = sourceType;
            mText = text == null ? new String[0] : text;
            mUrl = url == null ? "" : url;
            mBitmap = bitmap;
            mBitmapUrl = bitmapUrl == null ? "" : bitmapUrl;
            mTime = time == null ? "" : time;
        }
    }

    /**
     * Where the content comes from: a Book, a DkStoreBook or a DkCloudNoteBookInfo (or nothing).
     */
    public static class ShareContext {
        private final Object mTag;

        public ShareContext(Object tag) {
            mTag = tag;
        }

        public Object getTag() {
            return mTag;
        }
    }

    private final ShareContent mContent;
    private final ShareContext mShareContext;
    private final ThirdShareDialog.ThirdShareCallBack mCallBack;

    public ShareEntranceController(ManagedContextBase context, Book book, String text, Bitmap bitmap,
                                   ThirdShareDialog.ThirdShareCallBack callBack) {
        super(context);
        mContent = new ShareContent(bitmap != null ? ShareType.BITMAP : ShareType.TEXT,
                new String[]{book == null ? "" : book.getItemName(), book == null ? "" : book.getAuthor(), text},
                "", bitmap, "", "");
        mShareContext = new ShareContext(book);
        mCallBack = callBack;
    }

    public ShareEntranceController(ManagedContextBase context, Book book, Comment comment, boolean chsToCht,
                                   ThirdShareDialog.ThirdShareCallBack callBack) {
        super(context);
        mContent = new ShareContent(ShareType.COMMENT,
                new String[]{book == null ? "" : book.getItemName(), comment.getNoteText(), comment.getSample(chsToCht)},
                "", null, "", "");
        mShareContext = new ShareContext(book);
        mCallBack = callBack;
    }

    public ShareEntranceController(ManagedContextBase context, String note, Bitmap quoteImage) {
        super(context);
        mContent = new ShareContent(quoteImage != null ? ShareType.STATISTICS : ShareType.TEXT,
                new String[]{"", "", note}, "", quoteImage, "", "");
        mShareContext = new ShareContext(null);
        mCallBack = null;
    }

    public ShareEntranceController(ManagedContextBase context, DkCloudNoteBookInfo noteBook, DkCloudThought note) {
        super(context);
        String time = note.getModifiedDate() == null ? ""
                : DateFormat.getDateInstance().format(note.getModifiedDate());
        mContent = new ShareContent(ShareType.NOTE,
                new String[]{noteBook.getBookName(), noteBook.getBookAuthor(), note.getSample()},
                "", null, noteBook.getBookCoverUrl(), time);
        mShareContext = new ShareContext(noteBook);
        mCallBack = null;
    }

    public ShareEntranceController(ManagedContextBase context, String description, DkStoreBook bookInfo, String quote,
                                   Bitmap quoteImage) {
        super(context);
        mContent = new ShareContent(quoteImage != null ? ShareType.BITMAP : ShareType.BOOK,
                new String[]{bookInfo.getTitle(), description, quote},
                DkServerUriConfig.get().getBookShareUrl(bookInfo.getBookUuid()), quoteImage,
                bookInfo.getCoverUri(), "");
        mShareContext = new ShareContext(bookInfo);
        mCallBack = null;
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        if (!first) {
            return;
        }
        new ShareChoiceDialog(getActivity(), sharePlatforms(), new ShareChoiceDialog.ShareChoiceCallback() {
            @Override
            public void onChoiced(String key) {
                if (TextUtils.isEmpty(key)) {
                    requestDetach();
                    return;
                }
                new ThirdShareDialog(getContext(), getActivity(), key, mContent, mShareContext,
                        new ThirdShareDialog.ThirdShareCallBack() {
                            @Override
                            public void onThirdShareCompleted(String appName, String editString, boolean checked) {
                                if (mCallBack != null) {
                                    mCallBack.onThirdShareCompleted(appName, editString, checked);
                                }
                            }
                        }).show();
                requestDetach();
            }
        }).show();
    }

    private List<ShareChoiceDialog.SharePlatform> sharePlatforms() {
        List<ShareChoiceDialog.SharePlatform> platforms = new LinkedList<>();
        if (new WeixinFactory().build(PrivacyManager.get()).isWeiXinInstalled(DkApp.get())) {
            platforms.add(new ShareChoiceDialog.SharePlatform("weixin_friend", R.drawable.account__share_choice_view__weixin_friend,
                    getString(R.string.account__share_choice_view__weixin_friend)));
            platforms.add(new ShareChoiceDialog.SharePlatform("weixin_timeline", R.drawable.account__share_choice_view__weixin_timeline,
                    getString(R.string.account__share_choice_view__weixin_timeline)));
        }
        platforms.add(new ShareChoiceDialog.SharePlatform("weibo", R.drawable.account__share_choice_view__weibo,
                getString(R.string.account__share_choice_view__weibo)));
        return platforms;
    }
}
