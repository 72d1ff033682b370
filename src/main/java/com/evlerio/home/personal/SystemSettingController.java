/*
 * Builds the settings page: it inflates the layout, sets the title, and wires the back arrow to a
 * runnable the host supplies. It then fills a non-scrolling RecyclerView with PersonalCenterItem
 * rows through SystemSettingViewAdapter. One row routes out to reading settings; the others push a
 * sub-page onto this controller. A privacy-manager row is added only for guest or logged-in
 * accounts. All three navigate overrides return false, so no named destination is handled here.
 */
package com.evlerio.home.personal;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.home.ContentController;
import com.evlerio.home.R;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.account.DkAccountManager;
import com.evlerio.home.personal.privacy.PrivacyController;
import com.evlerio.home.personal.privacy.PrivacyManagerController;
import com.evlerio.home.personal.teenager.TeenagerModeExplainController;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.domain.account.AccountType;

import java.util.LinkedList;
import java.util.List;

public class SystemSettingController extends ContentController {
    private SystemSettingViewAdapter mAdapter = null;
    /**
     * Null until setBackPressRunnable is called; while it stays null, tapping back does nothing.
     */
    private Runnable mOnBackPressRunnable;
    public SystemSettingController(ManagedContextBase context) {
        super(context);
        setHomeView(R.layout.personal__system_setting__main_view);

        findViewById(R.id.general__page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is read at click time, so a runnable set after construction still
                // takes effect.
                if(null != mOnBackPressRunnable){
                    mOnBackPressRunnable.run();
                }
            }
        });

        ((TextView)findViewById(R.id.general__page_title)).setText("设置");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list_view);
        // The row list is built once in the constructor and never changes, so the RecyclerView's
        // size does not depend on its content.
        recyclerView.setHasFixedSize(true);

        // Vertical scrolling is turned off for the list, so rows beyond its visible height cannot
        // be scrolled into view by the list itself.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        recyclerView.setLayoutManager(layoutManager);

        // The default divider drawable is replaced with a solid black one between rows.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(),DividerItemDecoration.VERTICAL);
        ColorDrawable drawable = new ColorDrawable(Color.BLACK);
        itemDecoration.setDrawable(drawable);
        recyclerView.addItemDecoration(itemDecoration);

        // Passing this controller as the parent makes each row's item a sub-controller of this
        // page once its row is bound.
        mAdapter = new SystemSettingViewAdapter(this,createItemControllers());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Replaces any earlier runnable; the last one set is the one the back arrow runs.
     */
    public void setBackPressRunnable(Runnable runnable){
        mOnBackPressRunnable = runnable;
    }

    /**
     * Rows are, in order: reading, bookshelf, teenager mode and privacy, plus privacy manager when
     * the account check below passes, giving four or five rows.
     */
    private List<PersonalCenterItem> createItemControllers() {
        List<PersonalCenterItem> controllerList = new LinkedList<>();

        controllerList.add(new PersonalCenterItem(getContext(), R.drawable.setting__main_view_icon__reading_setting,
                getString(R.string.home_setting__reading_setting)) {
            @Override
            public void onClick(View v) {
                RouteUtils.routeToReadingSetting(getActivity());
            }
        });
        controllerList.add(new PersonalCenterItem(getContext(), R.drawable.setting__main_view_icon__bookshelf_setting,
                getString(R.string.home_setting__bookshelf_setting)) {
            @Override
            public void onClick(View v) {
                // The sync-progress flag is read on each tap, so the bookshelf page opens with the
                // current account state, not a value captured when the list was built.
                boolean synchronizeProgressState = DkAccountManager.get().syncProgressState();
                BookshelfSettingController syncSettingController = new BookshelfSettingController(getContext(), synchronizeProgressState);
                SystemSettingController.this.pushPage(syncSettingController);
            }
        });
        controllerList.add(new PersonalCenterItem(getContext(), R.drawable.setting__main_view_icon__teenager_mode,
                getString(R.string.home_setting__young_model_setting)) {
            @Override
            public void onClick(View v) {
                TeenagerModeExplainController teenagerModeController = new TeenagerModeExplainController(getContext());
                SystemSettingController.this.pushPage(teenagerModeController);
            }
        });
        controllerList.add(new PersonalCenterItem(getContext(), R.drawable.setting__main_view_icon__privacy,
                getString(R.string.home_setting__main_view__privacy)) {
            @Override
            public void onClick(View v) {
                PrivacyController privacyController = new PrivacyController(getContext());
                SystemSettingController.this.pushPage(privacyController);
            }
        });
        // Counts how many of the two account checks hold, and only whether the count is above zero
        // matters. A guest that is also logged in gives 2, a guest alone gives 1, and both of
        // these add the row. An account that is neither gives 0, and the row is left out.
        int type = 0;
        //游客账号
        if (AccountManager.get().getAccountType() == AccountType.XIAOMI_GUEST) {
            type ++;
        }
        //已登录账号
        if (AccountManager.get().isLogin()) {
            type ++;
        }
        if(type > 0){
            // This row uses the same icon as the privacy row above it.
            controllerList.add(new PersonalCenterItem(getContext(), R.drawable.setting__main_view_icon__privacy, getString(R.string.home_setting__main_view__privacy_manager)) {
                @Override
                public void onClick(View v) {
                    PrivacyManagerController privacyController = new PrivacyManagerController(getContext());
                    SystemSettingController.this.pushPage(privacyController);
                }
            });
        }
        return controllerList;
    }

    /**
     * Returning false for every destination means this page handles none of them.
     */
    @Override
    public boolean navigate(String destination, Object param, boolean animated, Runnable done) {
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination) {
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination, final Runnable done) {
        return false;
    }
}
