/*
 * Runs an in-book text search panel. Each edit of the input field discards any pending search,
 * starts a new findText for the trimmed keyword and rebuilds the result list adapter. Results
 * arrive later through onFindTextCompleted, which appends matches to a shared list and decides
 * whether more batches remain; the adapter's load-more hook calls searchMore, which asks findNext
 * for the next batch. mFindResult, mFinding and mMoreToFind are the shared state that refreshUi
 * reads to tell the adapter whether loading is pending, finished or can go on. Subclasses may
 * change the colors through the protected fields.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.CurrentThread;
import com.evlerio.core.sys.IdleRunnable;
import com.evlerio.core.ui.BoxView;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.ItemsView;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.DocumentListener;
import com.evlerio.reader.domain.document.FindTextMatch;
import com.evlerio.reader.domain.document.FindTextResult;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.DkListPager;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.HorzLineDrawable;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.Collections;

public class SearchTextControllerBase extends Controller implements DocumentListener {
  /**
   * Batch size for every findText and findNext call; a completed batch with at least this many
   * matches is taken to mean more may follow.
   */
  private static final int MAX_MATCH_COUNT = 5;

  /**
   * Matches gathered across all batches of the current keyword; cleared on each new search and
   * indexed by list position in the adapter and getMatchItem.
   */
  private final ArrayList<FindTextMatch> mMatchList = new ArrayList<>();
  /**
   * Handle of the latest batch request; onFindTextCompleted compares against it by identity, so
   * results from a replaced search are ignored.
   */
  private FindTextResult mFindResult = null;
  /**
   * True while another batch may exist; mFinding below is true from issuing a request until its
   * completion arrives.
   */
  private boolean mMoreToFind = false;
  private boolean mFinding = false;

  /**
   * Subclasses may override these; mDividerColor is read each time the list border is drawn and
   * once in onAttachToStub for the row divider.
   */
  protected int mTextColor = Color.WHITE;
  protected int mDividerColor = Color.WHITE;

  public interface Listener {
    void onClickMatchItem(int pos);
  }

  protected final Document mDocument;
  protected final Listener mListener;

  protected final EditText mInputView;
  protected final BoxView mResultBoxView;
  protected final DkWebListView mResultListView;
  private final View mClearView;

  public SearchTextControllerBase(ManagedContextBase context, Listener listener) {
    super(context, R.layout.reading__search_text_view);

    // Registering as a document listener is what delivers onFindTextCompleted to this controller.
    mDocument = getContext().queryFeature(ReadingFeature.class).getDocument();
    mListener = listener;
    mDocument.addDocumentListener(this);

    mInputView = (EditText) findViewById(R.id.reading__search_text_view__input);
    mInputView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke restarts the search from scratch; a fresh adapter drops the previous
        // keyword's items and load state.
        doSearch(s.toString());
        mResultListView.setAdapter(new MatchAdapter());
        mResultListView.refresh();
        refreshUi();
      }

      @Override
      public void afterTextChanged(Editable s) {
        // The clear icon's visibility is only toggled on e-ink builds; on other builds it keeps
        // whatever the layout gives it.
        if (!ReaderEnv.get().forEInk()) {
          return;
        }
        if (TextUtils.isEmpty(s)) {
          mClearView.setVisibility(View.INVISIBLE);
        } else {
          mClearView.setVisibility(View.VISIBLE);
        }
      }
    });

    mResultBoxView = (BoxView) findViewById(R.id.reading__search_text_view__result_box);
    mResultListView = new DkWebListView(getContext());
    mResultListView.setPullDownRefreshEnabled(false);
    mResultListView.setBackgroundColor(0x00000000);
    mResultListView.setAdapter(new MatchAdapter());
    // Draws a 1px rounded outline in mDividerColor; the bounds lose one pixel on the right and
    // bottom and are inset by half a pixel so the stroke sits inside the view, e.g. bounds 0..100
    // become 0.5..98.5.
    mResultListView.setBackgroundDrawable(new Drawable() {
      @Override
      public void draw(Canvas canvas) {
        final RectF r = UiUtils.tempRectFs.acquire();
        final Paint p = UiUtils.tempPaints.acquire();
        r.set(getBounds());
        r.right -= 1;
        r.bottom -= 1;
        r.inset(.5f, .5f);
        p.setAntiAlias(true);
        p.setStrokeWidth(1);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(mDividerColor);
        canvas.drawRoundRect(r,
            UiUtils.dip2px(getContext(), 5),
            UiUtils.dip2px(getContext(), 5),
            p);
        // The pooled rect and paint must go back to UiUtils after each draw.
        UiUtils.tempRectFs.release(r);
        UiUtils.tempPaints.release(p);
      }

      @Override
      public void setAlpha(int alpha) {
      }

      @Override
      public void setColorFilter(ColorFilter cf) {
      }

      @Override
      public boolean getPadding(Rect padding) {
        // Reports 2px padding on each side so list content clears the outline.
        padding.set(2, 2, 2, 2);
        return true;
      }

      @Override
      public int getOpacity() {
        return 0;
      }
    });
    ((DkListPager) findViewById(
        R.id.reading__search_text_view__result_list)).setListView(mResultListView);
    mResultListView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
      @Override
      public void onItemClick(HatGridView parent, View view, int position) {
        // The position indexes mMatchList, so the listener can resolve it with getMatchItem.
        ReaderUi.hideVirtualKeyboard(getContext(), mInputView);
        mListener.onClickMatchItem(position);
      }
    });
    mResultListView.setOnScrollListener(new Scrollable.OnScrollListener() {
      @Override
      public void onScrollStateChanged(
          Scrollable view, Scrollable.ScrollState oldState, Scrollable.ScrollState newState) {
        // Only the start of a drag hides the keyboard; other scroll states leave it alone.
        if (newState == Scrollable.ScrollState.DRAG) {
          ReaderUi.hideVirtualKeyboard(getContext(), mInputView);
        }
      }

      @Override
      public void onScroll(Scrollable view, boolean atLeastOneItemVisible) {
      }
    });

    mClearView = findViewById(R.id.search__main_view__clear_icon);
    mClearView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing the text fires onTextChanged, which with an empty keyword resets the search and
        // hides the result box.
        mInputView.setText("");
      }
    });

    findViewById(R.id.reading__search_text_view__cancel).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            requestDetach();
          }
        });

    // Non-e-ink builds pad the top bar, adding the theme's header top padding to the 10dp top
    // inset.
    if (!ReaderEnv.get().forEInk()) {
      findViewById(R.id.reading__search_text_view__bar).setPadding(
          UiUtils.dip2px(getContext(), 15),
          UiUtils.dip2px(getContext(), 10) +
              getContext().queryFeature(ReaderFeature.class).getTheme().getHeaderPaddingTop(),
          UiUtils.dip2px(getContext(), 15),
          UiUtils.dip2px(getContext(), 10));
    }

    getContentView().setLayoutParams(new ViewGroup.LayoutParams(
        UiUtils.dip2px(getContext(), 320),
        ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  public void requestFocus() {
    // The keyboard request waits until the thread is idle.
    CurrentThread.runOnIdle(new IdleRunnable() {
      @Override
      public boolean idleRun() {
        ReaderUi.requestVirtualKeyboard(getContext(), mInputView);
        return false;
      }
    });
  }

  /**
   * Clear then append fires the text watcher twice: the first call resets everything with an empty
   * keyword, the second starts the search for the new text.
   */
  public void searchText(String text) {
    mInputView.getText().clear();
    mInputView.getText().append(text);
  }

  /**
   * Returns true when a batch is already in flight or was just requested, false only when nothing
   * more can be found; an in-flight request is never duplicated.
   */
  public boolean searchMore() {
    if (mFinding) {
      return true;
    }
    if (!mMoreToFind) {
      return false;
    }
    // findNext continues from the previous result, and its new handle replaces mFindResult so the
    // coming completion will match it.
    mFindResult = getContext().queryFeature(ReadingFeature.class).getDocument().findNext(
        mFindResult, MAX_MATCH_COUNT);
    mFinding = true;
    return true;
  }

  /**
   * Out-of-range positions yield null instead of throwing.
   */
  public FindTextMatch getMatchItem(int pos) {
    if (pos >= 0 && pos < mMatchList.size()) {
      return mMatchList.get(pos);
    }
    return null;
  }

  @Override
  public void onFindTextCompleted(Document doc, FindTextResult result) {
    // Completions for any other result object, such as one discarded by a newer keyword, are
    // dropped.
    if (mFindResult != result) {
      return;
    }
    mFinding = false;
    Collections.addAll(mMatchList, mFindResult.mMatches);
    // A full batch means more may exist: with a batch size of 5, five matches keep loading enabled
    // while three end it.
    mMoreToFind = (mFindResult.mMatches.length >= MAX_MATCH_COUNT);
    refreshUi();
  }

  @Override
  protected void onAttachToStub() {
    super.onAttachToStub();

    // Built at attach time, so a divider color set by a subclass after construction is used.
    mResultListView.setRowDivider(new HorzLineDrawable(mDividerColor));

    refreshUi();
  }

  /**
   * Trimming makes whitespace-only input count as empty: no search starts, mFindResult stays null
   * and refreshUi hides the result box.
   */
  private final void doSearch(String keyWord) {
    keyWord = keyWord.trim();
    if (mFindResult != null) {
      // The previous search is discarded before its state is reset.
      mFindResult.discard();
      mFindResult = null;
    }
    mMatchList.clear();
    mFinding = false;
    mMoreToFind = false;

    if (!TextUtils.isEmpty(keyWord)) {
      mFindResult = mDocument.findText(null, keyWord, MAX_MATCH_COUNT);
      mFinding = true;
      mMoreToFind = true;
    }
  }

  /**
   * While a request is pending the adapter is only told its items changed; once settled,
   * notifyLoadingDone reports whether more can load. The result box is hidden only when no search
   * exists.
   */
  protected void refreshUi() {
    if (!mFinding) {
      mResultListView.getAdapter().notifyLoadingDone(mMoreToFind);
    } else {
      mResultListView.getAdapter().notifyItemsChanged();
    }
    if (mFindResult == null) {
      mResultBoxView.setVisibility(View.GONE);
    } else {
      mResultBoxView.setVisibility(View.VISIBLE);
    }
    mResultListView.requestLayout();
  }

  private class MatchAdapter extends DkWebListView.ListAdapter {
    public MatchAdapter() {
    }

    @Override
    public int getItemCount() {
      return mMatchList.size();
    }

    @Override
    public Object getItem(int position) {
      return mMatchList.get(position);
    }

    @Override
    protected void onClearAllItems() {
    }

    @Override
    public View getItemView(int index, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext()).inflate(
            R.layout.reading__search_result_item_view, parent, false);
      }
      TextView snippetView = (TextView) convertView.findViewById(
          R.id.reading__search_result_item__snippet);
      FindTextMatch match = mMatchList.get(index);
      String snippetText = match.mSnippetText;
      // The snippet is split around the match and each piece is HTML-escaped on its own, so the
      // font tag is the only markup; e.g. snippet "a<b" with match 2..3 becomes "a&lt;" plus a
      // highlighted "b".
      String highlightText = snippetText.substring(
          match.mStartPosInSnippet, match.mEndPosInSnippet);

      snippetText = TextUtils.htmlEncode(snippetText.substring(0, match.mStartPosInSnippet))
          + "<font color=\"#ed6c00\">" + TextUtils.htmlEncode(highlightText) + "</font>"
          + TextUtils.htmlEncode(snippetText.substring(match.mEndPosInSnippet));
      snippetView.setText(Html.fromHtml(
          getContext().queryFeature(ReadingFeature.class).getChsToChtChars() ?
              DkUtils.chs2chtText(snippetText) :
              snippetText));
      snippetView.setTextColor(mTextColor);
      return convertView;
    }

    @Override
    public View getEmptyView(View convertView, ViewGroup parent) {
      // Before any search there is no empty view; after a search that found nothing, a centered
      // no-result label is shown.
      if (mFindResult == null) {
        return null;
      }

      DkLabelView textView = new DkLabelView(getContext());
      textView.setText(getString(R.string.reading__search_text_view__nosearch_result));
      textView.setTextColor(mTextColor);
      textView.setGravity(Gravity.CENTER);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getResources().getDimension(R.dimen.general_font__shared__b));
      textView.setLayoutParams(new ItemsView.LayoutParams(
          ItemsView.LayoutParams.WRAP_CONTENT,
          ItemsView.LayoutParams.WRAP_CONTENT));
      return textView;
    }

    @Override
    protected void onLoadMoreItems(int pendingForPosition) {
      searchMore();
      if (!mFinding) {
        notifyLoadingDone(mMoreToFind);
      }
    }
  }

  @Override
  public void onPaginating(Document doc) {
  }

  @Override
  public void onDocContentChanged(Document doc) {
  }

  @Override
  public void onPageCountChanged(Document doc) {
  }

  @Override
  public void onDocOpened(Document doc) {
  }

  @Override
  public void onDocOpenFailed(Document doc) {
  }

  @Override
  public void onDocClosed(Document doc) {
  }
}
