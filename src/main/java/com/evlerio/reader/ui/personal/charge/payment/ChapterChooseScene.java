/*
 * Shows chapters as selectable grid cells and pays for the confirmed one. Loading is handed to a
 * factory that receives this scene, so the grid is filled only by what the factory later calls on
 * it. Confirming runs the chosen entity's own payment action.
 */
package com.evlerio.reader.ui.personal.charge.payment;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.SimpleHeader;

public class ChapterChooseScene extends BaseChooseScene<ChapterEntity> {
    private final ChapterEntityFactory mFactory;

    public ChapterChooseScene(ManagedContextBase context, SceneContext sceneContext, String hint, ChapterEntityFactory factory) {
        super(context, sceneContext);
        mFactory = factory;

        // Both branches end in setHint, and an empty hint hides the hint view.
        if (TextUtils.isEmpty(hint)) {
            setHint("");
        } else {
            setHint(hint);
        }
    }

    @Override
    protected void onPayConfirmed(ChapterEntity entity) {
        if (entity == null) {
            Toast.makeText(getActivity(), "请选择购买章节", Toast.LENGTH_SHORT).show();
            return;
        }
        // Payment is entirely up to the action attached to the entity. This scene does not push
        // any payment page itself.
        entity.mPaymentAction.doPayment();
    }

    @Override
    protected void loadData() {
        // Loading starts nothing here. The factory must call updateData or loadError on the scene
        // it is given.
        mFactory.onCreateChapterEntity(this);
    }

    @Override
    protected void bindView(ChapterEntity entity, View itemView) {
        TextView priceView = (TextView) itemView.findViewById(R.id.payment__purchase_coin__price);
        priceView.setText(entity.mChapter);
        TextView detailTitle = (TextView) itemView.findViewById(R.id.payment__purchase_coin__detail);
        detailTitle.setText(entity.mDetail);
        itemView.setEnabled(entity.isSelected);
    }

    @Override
    public void updateHeader(SimpleHeader header) {
        header.mTitle.setText("请选择章节支付");
        header.mSubTitle.setVisibility(View.GONE);
        header.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
    }

    public interface ChapterEntityFactory {
        void onCreateChapterEntity(ChapterChooseScene scene);
    }
}
