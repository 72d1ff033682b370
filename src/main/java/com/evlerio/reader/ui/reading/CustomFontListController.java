package com.evlerio.reader.ui.reading;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.font.FontsManager;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of fonts on the device the book can be shown in: the built-in font first, then the
 * fonts the fonts manager found. Choosing one stores it in the reading preferences and lays the
 * book out again.
 */
public class CustomFontListController extends Controller {
    protected final ReadingFeature mReadingFeature;
    protected final boolean mFromSettings;
    protected final LinearLayout mRootView;
    protected final ListView mListView;
    protected final List<FontsManager.LocalFontInfo> mFonts = new ArrayList<FontsManager.LocalFontInfo>();

    public CustomFontListController(ManagedContextBase context, boolean fromSettings) {
        super(context);
        mReadingFeature = getContext().queryFeature(ReadingFeature.class);
        mFromSettings = fromSettings;
        mRootView = new LinearLayout(getContext());
        mRootView.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        title.setText(R.string.reading__custom_font_view__title);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad, pad, pad);
        mRootView.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mListView = new ListView(getContext());
        mRootView.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(mRootView);
        loadFonts();
        mListView.setAdapter(new FontAdapter());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseFont(position == 0 ? null : mFonts.get(position - 1));
            }
        });
    }

    protected void loadFonts() {
        mFonts.clear();
        FontsManager.LocalFontInfo[] fonts = FontsManager.get().getLocalFonts();
        if (fonts != null) {
            for (FontsManager.LocalFontInfo font : fonts) {
                if (font != null && font.getFontFile() != null) {
                    mFonts.add(font);
                }
            }
        }
    }

    /**
     * Stores the chosen font (null: the built-in font) for its script and lays the book out again.
     */
    protected void chooseFont(FontsManager.LocalFontInfo font) {
        if (mReadingFeature == null) {
            return;
        }
        ReadingPrefs prefs = mReadingFeature.getPrefs();
        if (font == null) {
            prefs.setCustomZhFont("");
            prefs.setCustomEnFont("");
        } else if (font.getIsZhFont()) {
            prefs.setCustomZhFont(font.getFontFile().getAbsolutePath());
        } else {
            prefs.setCustomEnFont(font.getFontFile().getAbsolutePath());
        }
        prefs.commit();
        mReadingFeature.applyTypesetting();
        ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    protected boolean isChosen(FontsManager.LocalFontInfo font) {
        if (mReadingFeature == null) {
            return false;
        }
        ReadingPrefs prefs = mReadingFeature.getPrefs();
        if (font == null) {
            return prefs.getCustomZhFont().length() == 0 && prefs.getCustomEnFont().length() == 0;
        }
        String path = font.getFontFile().getAbsolutePath();
        return path.equals(prefs.getCustomZhFont()) || path.equals(prefs.getCustomEnFont());
    }

    private class FontAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFonts.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? null : mFonts.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
            int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad / 2, pad, pad / 2);
            FontsManager.LocalFontInfo font = (FontsManager.LocalFontInfo) getItem(position);
            String name = font == null ? getString(R.string.general__shared__system_font) : font.getFontName();
            view.setText(isChosen(font) ? "\u2713 " + name : name);
            view.setTypeface(isChosen(font) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            return view;
        }
    }
}
