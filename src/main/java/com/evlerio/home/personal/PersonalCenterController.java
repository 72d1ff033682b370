package com.evlerio.home.personal;

import android.view.View;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.home.DkHomeFeature;
import com.evlerio.home.R;

/**
 * The Personal tab: the account header (AccountItem), the balance row (ChargeItem), and rows that
 * open the settings page and the app download page.
 */
public class PersonalCenterController extends Controller {
    private final AccountItem mAccountItem;
    private final ChargeItem mChargeItem;
    private final PersonalCenterItem mSettingItem;
    private final PersonalCenterItem mDownloadAppItem;

    public PersonalCenterController(ManagedContextBase context) {
        super(context);
        setContentView(R.layout.personal__personal_center_view);

        mAccountItem = new AccountItem(getContext());
        mAccountItem.setContentView(findViewById(R.id.personal__personal_center_view__account));

        mChargeItem = new ChargeItem(getContext());
        mChargeItem.setContentView(findViewById(R.id.personal__personal_center_view__charge));

        mSettingItem = new PersonalCenterItem(getContext(), R.drawable.personal__personal_center_view__icon_setting,
                R.string.home_personal__personal_center_view__setting) {
            @Override
            public void onClick(View v) {
                final SystemSettingController settings = new SystemSettingController(getContext());
                settings.setBackPressRunnable(new Runnable() {
                    @Override
                    public void run() {
                        settings.requestDetach();
                    }
                });
                pushController(settings);
            }
        };
        mSettingItem.setContentView(findViewById(R.id.personal__personal_center_view__setting));

        mDownloadAppItem = new PersonalCenterItem(getContext(), R.drawable.personal__personal_center_view__icon_download,
                R.string.home_personal__personal_center_view__download_app) {
            @Override
            public void onClick(View v) {
                pushController(new DownloadAppController(getContext()));
            }
        };
        mDownloadAppItem.setContentView(findViewById(R.id.personal__personal_center_view__download_app));

        addSubController(mAccountItem);
        addSubController(mChargeItem);
        addSubController(mSettingItem);
        addSubController(mDownloadAppItem);
        // The rows follow this page: they turn active and inactive with it.
        activate(mAccountItem);
        activate(mChargeItem);
        activate(mSettingItem);
        activate(mDownloadAppItem);
    }

    private void pushController(Controller controller) {
        DkHomeFeature feature = getContext().queryFeature(DkHomeFeature.class);
        if (feature != null) {
            feature.pushController(controller);
        }
    }
}
