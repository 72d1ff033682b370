/*
 * Builds the reward screen: it inflates the layout, sets the title, and makes the back button send
 * a refresh broadcast before going back. After the first layout pass it creates the sign-in and
 * reading-time view models and asks each to reload its data from a loader. setupView must run
 * before refreshModels, because refreshModels skips any model that is still null. onActive routes
 * the system back event through the same back-button click, so both ways of leaving send the
 * broadcast.
 */
package com.evlerio.home.reward;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evlerio.common.EInkUtils;
import com.evlerio.common.ViewUtils;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.R;
import com.evlerio.home.domain.reward.RewardLoader;
import com.evlerio.home.reward.model.ReadTimeViewModel;
import com.evlerio.home.reward.model.RewardSignInViewModel;
import com.evlerio.home.reward.view.RewardReadTimeInfoView;
import com.evlerio.home.reward.view.RewardSignInStairView;

public class RewardController extends Controller {

    public RewardController(ManagedContextBase context) {
        super(context);
        setContentView(R.layout.reward__main_view);
        findViewById(R.id.general__page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击返回时,通知一次刷新书币
                getContext().sendBroadcast(new Intent("com.dangdang.reader.broadcast.refresh.bookcoin"));
                // The broadcast is sent before requestBack, so listeners are notified even though
                // this controller is leaving.
                requestBack();
            }
        });
        ((TextView) findViewById(R.id.general__page_title)).setText(getString(R.string.home_reward__reward_title));

        // Deferred until the content view has been laid out, so the custom views that setupView
        // looks up by ID exist; both steps run once, in this order, inside the same callback.
        UiUtils.runAfterLayout(getContentView(), new Runnable() {
            @Override
            public void run() {
                setupView();
                refreshModels();
            }
        });

    }

    @Override
    protected void onActive(boolean quiet) {
        super.onActive(quiet);

        final View navigationBackView = findViewById(R.id.general__page_back);
        if (navigationBackView != null) {
            // Runs on every activation. It makes a system back press call the on-screen back
            // button's click handler, so that path also sends the refresh broadcast before
            // requestBack.
            setOnBackEvent(navigationBackView::callOnClick);
        }

        // The navigation bar is initialised only on devices that report support for it; elsewhere
        // the content view is left as it is.
        if (EInkUtils.supportNavigationBar()) {
            ViewUtils.initNavigationBar(getContentView());
        }
    }

    private void setupView() {
        // The null checks make setupView repeatable: a second call keeps the existing models
        // instead of rebinding new listeners to the same views.
        if (mSignInViewModel == null) {
            // Each model gets its own RewardLoader instance; the two models share no loader state.
            RewardLoader loader = new RewardLoader();
            RewardSignInStairView stairView = (RewardSignInStairView) findViewById(R.id.reward__sign_in_info_view);
            mSignInViewModel = new RewardSignInViewModel(stairView, loader);
        }

        if (mReadTimeViewModel == null) {
            // The reading-time model gets a separate loader from the sign-in model.
            RewardLoader loader = new RewardLoader();
            RewardReadTimeInfoView readTimeInfoView = (RewardReadTimeInfoView) findViewById(R.id.reward__read_time_info);
            mReadTimeViewModel = new ReadTimeViewModel(readTimeInfoView, loader);
        }
    }

    private void refreshModels() {
        // Reading each field into a local before the null check keeps the check and the call on
        // the same reference.
        RewardSignInViewModel temp = mSignInViewModel;
        if (temp != null) {
            temp.reloadModel();
        }

        ReadTimeViewModel t = mReadTimeViewModel;
        if (t != null) {
            t.reloadModel();
        }
    }


    /**
     * Both fields stay null until the post-layout setupView runs, so refreshModels before then
     * does nothing.
     */
    private RewardSignInViewModel mSignInViewModel;
    private ReadTimeViewModel mReadTimeViewModel;
}
