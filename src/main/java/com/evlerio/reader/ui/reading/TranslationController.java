package com.evlerio.reader.ui.reading;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.plugins.dict.DictManager;
import com.evlerio.reader.domain.plugins.dict.OnSearchDone;
import com.evlerio.reader.domain.plugins.dict.WordSearchResult;
import com.evlerio.readercore.R;

/**
 * The dictionary panel of the selection bar: it looks the selected word up through the
 * DictManager and shows its pronunciation and meanings.
 */
public class TranslationController extends Controller {
    /**
     * Closes the panel (and what holds it).
     */
    public interface DismissCallback {
        void dismiss();
    }

    /**
     * How the holder should show the panel: at a fixed height while the word is looked up, or
     * sized to the meanings once they are in.
     */
    public interface ShowOutsideCallback {
        void showFixed();

        void showDynamic();
    }

    private final DismissCallback mDismissCallback;
    private final ReadingFeature mReadingFeature;
    private final LinearLayout mContentView;
    private final TextView mWordView;
    private final TextView mPronunciationView;
    private final TextView mMeaningView;
    private String mWord = null;
    private int mRequest = 0;

    public TranslationController(ManagedContextBase context, DismissCallback dismissCallback, ReadingFeature readingFeature) {
        super(context);
        mDismissCallback = dismissCallback;
        mReadingFeature = readingFeature;
        mContentView = new LinearLayout(getContext());
        mContentView.setOrientation(LinearLayout.VERTICAL);
        int padding = UiUtils.dip2px(getContext(), 12);
        mContentView.setPadding(padding, padding, padding, padding);
        mWordView = new TextView(getContext());
        mWordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mPronunciationView = new TextView(getContext());
        mMeaningView = new TextView(getContext());
        mContentView.addView(mWordView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContentView.addView(mPronunciationView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContentView.addView(mMeaningView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mDismissCallback != null) {
                    mDismissCallback.dismiss();
                }
                return true;
            }
        });
        setContentView(mContentView);
    }

    public String getWord() {
        return mWord;
    }

    public CharSequence getMeaningText() {
        return mMeaningView.getText();
    }

    /**
     * Looks the text up and shows what the dictionary knows of it.
     */
    public void refresh(String text, final ShowOutsideCallback callback) {
        mWord = text == null ? "" : text.trim();
        final int request = ++mRequest;
        mWordView.setText(mWord);
        mPronunciationView.setText("");
        mMeaningView.setText(getString(R.string.reading__translation_view__searching));
        if (callback != null) {
            callback.showFixed();
        }
        DictManager dict = DictManager.get();
        if (dict == null || TextUtils.isEmpty(mWord)) {
            showResult(null, callback);
            return;
        }
        dict.searchWord(mWord, new OnSearchDone() {
            @Override
            public void onResult(final WordSearchResult result) {
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        if (request == mRequest) {
                            showResult(result, callback);
                        }
                    }
                });
            }
        });
    }

    private void showResult(WordSearchResult result, ShowOutsideCallback callback) {
        if (result == null || !result.success || result.baseInfo == null) {
            mMeaningView.setText(getString(R.string.reading__translation_view__no_result));
        } else {
            if (!TextUtils.isEmpty(result.correctedWord)) {
                mWordView.setText(result.correctedWord);
            }
            StringBuilder pron = new StringBuilder();
            StringBuilder meanings = new StringBuilder();
            for (WordSearchResult.WordItem item : result.baseInfo.wordItemList) {
                if (!TextUtils.isEmpty(item.pronunciation)) {
                    if (pron.length() > 0) {
                        pron.append("  ");
                    }
                    pron.append('[').append(item.pronunciation).append(']');
                }
                for (WordSearchResult.MeaningItem meaning : item.meanings) {
                    if (meanings.length() > 0) {
                        meanings.append('\n');
                    }
                    if (!TextUtils.isEmpty(meaning.partOfSpeech)) {
                        meanings.append(meaning.partOfSpeech).append(' ');
                    }
                    meanings.append(meaning.meanings);
                }
            }
            if (!TextUtils.isEmpty(result.baseInfo.translationResult)) {
                if (meanings.length() > 0) {
                    meanings.append('\n');
                }
                meanings.append(result.baseInfo.translationResult);
            }
            mPronunciationView.setText(pron.toString());
            mMeaningView.setText(meanings.length() == 0 ? getString(R.string.reading__translation_view__no_result) : meanings.toString());
        }
        if (callback != null) {
            callback.showDynamic();
        }
    }

    public void show() {
        mContentView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mContentView.setVisibility(View.GONE);
    }
}
