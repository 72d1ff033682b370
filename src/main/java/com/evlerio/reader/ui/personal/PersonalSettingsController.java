package com.evlerio.reader.ui.personal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.ui.account.ShareAccountController;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.readercore.R;

/**
 * The phone settings page: a list of rows, each opening its settings page.
 */
public class PersonalSettingsController extends StatusBarController {

    private interface PageFactory {
        Controller create();
    }

    public PersonalSettingsController(ManagedContextBase context) {
        super(context, true);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        PageHeaderView header = new PageHeaderView(getContext());
        header.setLeftTitle(R.string.personal__personal_settings_view__title);
        root.addView(header);
        ScrollView scroller = new ScrollView(getContext());
        LinearLayout rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(rows);
        root.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        addRow(rows, R.string.personal__personal_settings_view__share_account, new PageFactory() {
            public Controller create() {
                return new ShareAccountController(getContext());
            }
        });
        addRow(rows, R.string.personal__personal_settings_view__bookshelf_type, new PageFactory() {
            public Controller create() {
                return new BookshelfTypeController(getContext());
            }
        });
        addRow(rows, R.string.personal__personal_settings_view__book_storage, new PageFactory() {
            public Controller create() {
                return new BookStorageController(getContext());
            }
        });
        addRow(rows, R.string.personal__personal_settings_view__language, new PageFactory() {
            public Controller create() {
                return new SetupLanguageController(getContext());
            }
        });
        addRow(rows, R.string.personal__personal_settings_view__user_type, new PageFactory() {
            public Controller create() {
                return new UserTypeController(getContext());
            }
        });
        addRow(rows, R.string.personal__personal_settings_view__personalise, new PageFactory() {
            public Controller create() {
                return new PersonaliseController(getContext());
            }
        });
        addRow(rows, R.string.personal__personal_settings_view__service_agreement, new PageFactory() {
            public Controller create() {
                return new ServiceAgreementController(getContext());
            }
        });
        addRow(rows, R.string.personal__personal_settings_view__privacy, new PageFactory() {
            public Controller create() {
                return new PrivacyController(getContext());
            }
        });
        addRow(rows, R.string.personal__personal_settings_view__diagnostics, new PageFactory() {
            public Controller create() {
                return new DiagnosticsController(getContext());
            }
        });
        setContentView(root);
    }

    private void addRow(LinearLayout rows, int titleResId, final PageFactory factory) {
        TextView row = new TextView(getContext());
        row.setText(titleResId);
        row.setTextColor(0xFF000000);
        row.setTextSize(18);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderFeature feature = getContext().queryFeature(ReaderFeature.class);
                if (feature != null) {
                    feature.pushHalfPage(factory.create());
                }
            }
        });
        rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
