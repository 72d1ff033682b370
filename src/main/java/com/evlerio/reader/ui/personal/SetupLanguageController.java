/*
 * Settings screen offering three languages: the default (no user-chosen locale), Simplified
 * Chinese and Traditional Chinese. The constructor works out which row matches the stored locale,
 * marks it, and wires a click handler to each row. Picking a row finishes the activity, stores the
 * new locale and relaunches the main activity. mLocales, mLanguages and the three rows correspond
 * by index.
 */
package com.evlerio.reader.ui.personal;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.readercore.R;

import java.util.Locale;

public class SetupLanguageController extends Controller {
    /**
     * Index 0 is null, which stands for no user-chosen locale.
     */
    private final Locale[] mLocales = {
            null,
            new Locale(Locale.CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry()),
            new Locale(Locale.CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry())};
    private final int[] mLanguages = {
            R.string.personal__setup_language_view__default,
            R.string.personal__setup_language_view__chinese,
            R.string.personal__setup_language_view__chinese_traditional
    };

    /**
     * Set by the constructor; 0 to 2 name a row, while 3 (English) has no row and refresh marks
     * the first row for it.
     */
    private int mSelectedIndex = -1;

    public SetupLanguageController(ManagedContextBase context) {
        super(context);

        setContentView(R.layout.personal__setup_language_view);
        final PageHeaderView headerView = (PageHeaderView) findViewById(R.id.personal__setup_language_view__header);
        headerView.setLeftTitle(R.string.personal__setup_language_view__title);

        // Mapping: no choice gives 0, Chinese with the Traditional Chinese country gives 2, any
        // other Chinese gives 1, English gives 3, and any other language gives 1. Example: zh-HK
        // gives 1.
        final Locale self = DkApp.get().getUserChosenLocale();
        if (self != null) {
            if (self.getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage())) {
                if (self.getCountry().equalsIgnoreCase(Locale.TRADITIONAL_CHINESE.getCountry())) {
                    mSelectedIndex = 2;
                } else {
                    mSelectedIndex = 1;
                }
            } else if (self.getLanguage().equalsIgnoreCase(Locale.ENGLISH.getLanguage())) {
                mSelectedIndex = 3;
            } else {
                mSelectedIndex = 1;
            }
        } else {
            mSelectedIndex = 0;
        }

        // Runs before the row labels and listeners are set, so the initial mark is in place at
        // once.
        refresh();

        final View firstHeader = findViewById(R.id.personal__setup_language_view__first);
        // All three rows share one item layout, so the label and the check mark are looked up
        // inside each row.
        TextView language = (TextView) firstHeader.findViewById(R.id.personal__setup_language_item_view__language);
        language.setText(mLanguages[0]);
        firstHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLanguage(0);
            }
        });

        final View secondHeader = findViewById(R.id.personal__setup_language_view__second);
        language = (TextView) secondHeader.findViewById(R.id.personal__setup_language_item_view__language);
        language.setText(mLanguages[1]);
        secondHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLanguage(1);
            }
        });

        final View thirdHeader = findViewById(R.id.personal__setup_language_view__third);
        language = (TextView) thirdHeader.findViewById(R.id.personal__setup_language_item_view__language);
        language.setText(mLanguages[2]);
        thirdHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLanguage(2);
            }
        });
    }

    /**
     * Clears all three marks, then sets one; any index other than 1 or 2 marks the first row.
     */
    private void refresh() {
        findViewById(R.id.personal__setup_language_view__first).findViewById(R.id.personal__setup_language_item_view__selected).setSelected(false);
        findViewById(R.id.personal__setup_language_view__second).findViewById(R.id.personal__setup_language_item_view__selected).setSelected(false);
        findViewById(R.id.personal__setup_language_view__third).findViewById(R.id.personal__setup_language_item_view__selected).setSelected(false);
        if (mSelectedIndex == 0) {
            findViewById(R.id.personal__setup_language_view__first).findViewById(R.id.personal__setup_language_item_view__selected).setSelected(true);
        } else if (mSelectedIndex == 1) {
            findViewById(R.id.personal__setup_language_view__second).findViewById(R.id.personal__setup_language_item_view__selected).setSelected(true);
        } else if (mSelectedIndex == 2) {
            findViewById(R.id.personal__setup_language_view__third).findViewById(R.id.personal__setup_language_item_view__selected).setSelected(true);
        } else {
            findViewById(R.id.personal__setup_language_view__first).findViewById(R.id.personal__setup_language_item_view__selected).setSelected(true);
        }
    }

    private void setLanguage(int index) {
        refresh();
        // finish only schedules the activity to close, so getActivity() still serves as the
        // context for the intent and startActivity below.
        getActivity().finish();
        // The locale is stored before the main activity is launched.
        DkApp.get().setUserChosenLocale(mLocales[index]);
        Intent intent = new Intent(getActivity(), DkApp.get().getMainActivityClass());
        intent.setAction(Intent.ACTION_MAIN);
        getActivity().startActivity(intent);
    }
}
