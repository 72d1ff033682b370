/*
 * Lets the user choose a book-coin recharge package and start a QR payment for it. loadData asks a
 * new remote charge model for the package list. display then sorts and filters it on the main
 * thread and builds one entity per remaining package, with the first one selected. Confirming
 * formats a result message from the fee and reward and pushes a QR payment scene for the package's
 * code.
 */
package com.evlerio.reader.ui.personal.charge.payment;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.SimpleHeader;
import com.evlerio.reader.ui.personal.charge.ChargeDataModel;
import com.evlerio.reader.ui.personal.charge.RemoteChargeDataModel;
import com.evlerio.reader.ui.personal.charge.pojo.BookCoinRechargeInfoPojo;
import com.evlerio.reader.ui.personal.purchase.PaymentDetailScene;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class BookCoinChooseScene extends BaseChooseScene<BookCoinEntity> {

    public BookCoinChooseScene(ManagedContextBase context, SceneContext sceneContext) {
        super(context, sceneContext);
    }

    @Override
    protected void onPayConfirmed(BookCoinEntity entity) {
        if (entity == null) {
            Toast.makeText(getActivity(), R.string.eink_personal__balance_view__charge, Toast.LENGTH_SHORT).show();
            return;
        }
        final String res;
        // A reward of zero or less uses the plain message. Otherwise the reward amount is added as
        // a third argument.
        if (entity.mReward <= 0) {
            // The fee is divided by 100 and shown with the locale number format: 600 prints as 6,
            // and 650 as 6.5 in an English locale. The raw fee is passed as well.
            res = String.format(getString(R.string.eink_personal__balance_view__charge_result),
                    NumberFormat.getInstance().format(entity.mFee / 100.0f), entity.mFee);
        } else {
            res = String.format(getString(R.string.eink_personal__balance_view__charge_reward_result),
                    NumberFormat.getInstance().format(entity.mFee / 100.0f), entity.mFee, entity.mReward);
        }

        // The result text, the fee and the package code go to the QR scene. The remaining
        // arguments are an empty string and null.
        push(PaymentDetailScene.ofQRPaymentScene(getContext(), getSceneContext(), res,
                entity.mFee, entity.mCode, "", null));
    }

    @Override
    protected void loadData() {
        final RemoteChargeDataModel model = new RemoteChargeDataModel();
        model.getBookCoinRechargeList(new ChargeDataModel.Callback<List<BookCoinRechargeInfoPojo>>() {
            @Override
            public void onResponse(List<BookCoinRechargeInfoPojo> data) {
                display(data);
            }

            @Override
            public void onFail(int errCode, String msg) {
                loadError();
            }
        });
    }

    private void display(final List<BookCoinRechargeInfoPojo> bookCoinRechargeList) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                // Paired with the i == 0 flag below, so that the selected index and the
                // highlighted entity both point to the first cell.
                setSelectedItem(0);
                List<BookCoinEntity> data = new ArrayList<>();
                HashSet<Integer> coinTaskSet = new HashSet<>();
                //排序
                Collections.sort(bookCoinRechargeList, new Comparator<BookCoinRechargeInfoPojo>() {
                    @Override
                    public int compare(BookCoinRechargeInfoPojo lhs, BookCoinRechargeInfoPojo rhs) {
                        if (lhs.mFee == rhs.mFee) {
                            // Equal fees are ordered by code descending. Otherwise fees are
                            // ordered ascending, so the cheapest package comes first.
                            return rhs.mCode.compareTo(lhs.mCode);
                        }
                        return lhs.mFee - rhs.mFee;
                    }
                });

                for (int i = 0; i < bookCoinRechargeList.size(); i++) {
                    BookCoinRechargeInfoPojo info = bookCoinRechargeList.get(i);
                    // A non-TASK package is dropped only when a TASK package with the same fee
                    // came earlier in the sorted order. Whether a tie is dropped therefore depends
                    // on how the codes compare.
                    if (info.mCode.equals("TASK")) {
                        coinTaskSet.add(info.mFee);
                    } else {
                        // 同金额已有 TASK 项时跳过其他项
                        if (coinTaskSet.contains(info.mFee)) {
                            // Index 0 can never be skipped because the set is still empty then, so
                            // the entity flagged at i == 0 is always data's first element.
                            continue;
                        }
                    }
                    // Example: fee 600 with reward 100 gives "600", the coin label, the gift
                    // label, "100" and the reward label. Without a reward, only the fee and coin
                    // label appear.
                    StringBuilder sb = new StringBuilder(info.mFee + getString(
                            R.string.eink_personal__shared__coin));
                    if (info.mReward != 0) {
                        sb.append(getString(R.string.eink_personal__shared__gift));
                        sb.append(info.mReward);
                        sb.append(getString(R.string.eink_personal__shared__reward));
                    }
                    BookCoinEntity entity = new BookCoinEntity(info.mFee, info.mReward, info.mCode, sb.toString());
                    if (i == 0) {
                        entity.setSelected(true);
                    }
                    data.add(entity);
                }
                updateData(data);
            }
        });
    }

    @Override
    protected void bindView(BookCoinEntity entity, View itemView) {
        TextView priceView = (TextView) itemView.findViewById(R.id.payment__purchase_coin__price);
        // The price cell uses the same fee / 100 locale formatting as the confirm message.
        priceView.setText(String.format(getString(R.string.eink_personal__shared__unit_yuan),
                NumberFormat.getInstance().format(entity.mFee / 100.0f)));
        TextView detailTitle = (TextView) itemView.findViewById(R.id.payment__purchase_coin__detail);
        detailTitle.setText(entity.mDetail);
        // The enabled state stands for the selection highlight of the cell.
        itemView.setEnabled(entity.isSelected);
    }

    @Override
    public void updateHeader(SimpleHeader header) {
        header.mTitle.setText(getString(R.string.eink_personal__balance_view__charge));
        header.mSubTitle.setVisibility(View.GONE);
        header.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
    }
}
