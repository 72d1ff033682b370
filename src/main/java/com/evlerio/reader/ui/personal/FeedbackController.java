/*
 * Builds the feedback screen: a tab pager holding a web page of common feedback and the user's own
 * feedback list, with a create view stacked over it. Tapping create first queries the account,
 * then opens CreateFeedbackDialog when the network is up, passing this controller as its
 * FeedbackListListener. Those list callbacks are forwarded to the list controller and switch to
 * the second tab. With directCreate set, activating this controller alone fires the create tap
 * automatically.
 */
package com.evlerio.reader.ui.personal;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.store.DkFeedbackThreadInfo;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.FeedbackListListener;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.TabPageController;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.readercore.R;

public class FeedbackController extends Controller implements FeedbackListListener {

	private final TabPageController mTabPageController;
	private final FeedbackListController mFeedbackListController;

	private final View mCreateView;
	private final boolean mDirectCreate;

	public FeedbackController(ManagedContextBase context, boolean directCreate) {
		super(context);

		mDirectCreate = directCreate;

		final FrameLayout contentView = new FrameLayout(getContext());

		// Inflated against contentView only for layout params; it is added later so it sits above
		// the tabs.
		mCreateView = LayoutInflater.from(getContext()).inflate(R.layout.personal__feedback_view_create,
				contentView, false);
		mCreateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {
					@Override
					public void onQueryAccountOk(Account account) {
						// The network is checked only after the account query succeeds; an account
						// error shows its own toast instead.
						if (NetworkMonitor.get().isNetworkConnected()) {
							new CreateFeedbackDialog(getContext(), account, FeedbackController.this).show();
						} else {
							DkToast.makeText(getContext(), R.string.general__shared__network_error, Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onQueryAccountError(Account account, String message) {
						DkToast.makeText(getContext(), R.string.personal__create_feedback_view__no_account,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		});

		mTabPageController = new TabPageController(getContext());
		mFeedbackListController = new FeedbackListController(getContext());
		StorePageController commonFeedback = new StorePageController(getContext());
		commonFeedback.setHasTitle(false);
		commonFeedback.loadUrl(DkServerUriConfig.get().getFeedbackUrl());

		mTabPageController.addTabPage(commonFeedback, getString(R.string.personal__feedback_view__common));
		mTabPageController.addTabPage(mFeedbackListController, getString(R.string.personal__feedback_view__my));

		contentView.addView(mTabPageController.getContentView());
		// Added after the tab content, so the FrameLayout draws it on top of the pages.
		contentView.addView(mCreateView);
		setContentView(contentView);

		// The tab controller is registered as a sub controller before it is activated.
		addSubController(mTabPageController);
		activate(mTabPageController);
	}

	@Override
	protected void onActive(boolean alone) {
		super.onActive(alone);

		// Each time this controller becomes active on its own with directCreate set, the create
		// view's click path runs just as a user tap would.
		if (alone && mDirectCreate) {
			mCreateView.performClick();
		}
	}

	@Override
	protected boolean onRequestDetach(Controller controller) {
		// A detach request from any sub controller detaches this whole controller; returning true
		// marks the request handled.
		requestDetach();
		return true;
	}

	@Override
	public void onListItemAdd(DkFeedbackThreadInfo info) {
		mFeedbackListController.onListItemAdd(info);
		// Page index 1 is the "my feedback" tab, the second one added in the constructor.
		mTabPageController.showPage(1);
	}

	@Override
	public void onListItemRemoved(DkFeedbackThreadInfo info) {
		mFeedbackListController.onListItemRemoved(info);
		mTabPageController.showPage(1);
	}

	@Override
	public void onListItemChange(int i) {
		mFeedbackListController.onListItemChange(i);
		mTabPageController.showPage(1);
	}
}
