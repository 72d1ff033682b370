// Stand-in for the Mibi payment SDK's gift-card tab: one list of gift cards (available, unavailable
// or used) fetched through GiftcardTabPresenter.
package com.xiaomi.payment.giftcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norlatix.common.base.BaseFragment;
import com.xiaomi.payment.task.rxjava.RxGiftcardTask;

import java.util.ArrayList;

public class GiftcardTabFragment extends BaseFragment implements GiftcardContract.GiftcardTabView {
    private GiftcardTabPresenter mPresenter;
    private ArrayAdapter<String> mAdapter;
    private TextView mMessageView;

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        android.widget.LinearLayout root = new android.widget.LinearLayout(getActivity());
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        mMessageView = new TextView(getActivity());
        root.addView(mMessageView);
        ListView list = new ListView(getActivity());
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mAdapter);
        root.addView(list);
        return root;
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        mPresenter = new GiftcardTabPresenter(args.getInt(GiftcardContract.KEY_GITF_CARD_TYPE, 1));
        mPresenter.init(getActivity(), getSession(), args, savedInstanceState);
        mPresenter.attach(this);
        mPresenter.fetchGiftcards(true);
    }

    @Override
    public void doDestroy() {
        if (mPresenter != null) {
            mPresenter.release();
        }
        super.doDestroy();
    }

    @Override
    public void showGiftcardList(boolean isFirstPage, ArrayList<RxGiftcardTask.Result.GiftcardItem> giftcards) {
        if (isFirstPage) {
            mAdapter.clear();
        }
        if (giftcards != null) {
            for (RxGiftcardTask.Result.GiftcardItem item : giftcards) {
                mAdapter.add(item.mDescription + " " + item.mBalance);
            }
        }
        mMessageView.setText("");
    }

    @Override
    public void showGiftcardEmpty(String type) {
        mAdapter.clear();
        mMessageView.setText(type);
    }

    @Override
    public void showNetworkError(String summary) {
        mMessageView.setText(summary);
    }

    @Override
    public void handleError(int errorCode, String errorMessage, Throwable throwable) {
        mMessageView.setText(errorMessage);
    }

    @Override
    public void handleProgress(int progressId, boolean show) {
    }
}
