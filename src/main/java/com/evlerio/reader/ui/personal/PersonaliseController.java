/*
 * Settings page with two toggles, personalised ads and personalised recommendations, each stored
 * in PersonalPrefs. A tap flips the stored flag, logs the check through AutoLogManager, then calls
 * refreshView, which sets each row's selected state from the prefs. Because the selected state is
 * re-read rather than flipped locally, the rows match the stored values after construction, after
 * every tap and on each activation.
 */
package com.evlerio.reader.ui.personal;

import android.view.View;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.readercore.R;

public class PersonaliseController extends Controller {
    private View mPersonaliseAdView;
    private View mPersonaliseRecommendView;

    public PersonaliseController(ManagedContextBase managedContextBase) {
        super(managedContextBase);
        setContentView(R.layout.personal__personalise_view);
        ((PageHeaderView) findViewById(R.id.personal__personalise_view__header)).setLeftTitle(R.string.personal__personal_settings_view__personalise);
        this.mPersonaliseAdView = findViewById(R.id.personal__personalise_ad);
        this.mPersonaliseRecommendView = findViewById(R.id.personal__personalise_recommend);
        this.mPersonaliseAdView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Reads the current flag and stores its negation, e.g. true becomes false; the row
                // still shows its old selected state when AutoLogManager logs it.
                PersonalPrefs.get().setPersonaliseAd(!PersonalPrefs.get().getPersonaliseAd());
                AutoLogManager.get().onChecked(view);
                PersonaliseController.this.refreshView();
            }
        });
        this.mPersonaliseRecommendView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                PersonalPrefs.get().setPersonaliseRecommend(!PersonalPrefs.get().getPersonaliseRecommend());
                AutoLogManager.get().onChecked(view);
                PersonaliseController.this.refreshView();
            }
        });
        refreshView();
    }

    @Override // com.evlerio.core.app.Controller
    protected void onActive(boolean first) {
        super.onActive(first);
        // Re-reading on every activation picks up flag changes made while this page was not
        // active.
        refreshView();
    }

    private void refreshView() {
        this.mPersonaliseAdView.setSelected(PersonalPrefs.get().getPersonaliseAd());
        this.mPersonaliseRecommendView.setSelected(PersonalPrefs.get().getPersonaliseRecommend());
    }
}
