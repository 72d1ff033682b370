/*
 * Builds a payment scene that stacks two controllers under a header: the top one describes the
 * order or price, the bottom one offers the way to pay. Three factories choose the pair, and the
 * private constructor leaves them as the only way to create a scene. The QR scene pairs a text
 * view with a PaymentMethodController. The book-coin scene pairs a PriceDetail with nothing due
 * and a confirm button that runs a PaymentAction. The hybrid scene uses i - i2 both as the amount
 * due shown by PriceDetail and as the amount handed to the QR controller.
 */
package com.evlerio.reader.ui.personal.purchase;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.SimpleHeader;

public class PaymentDetailScene extends Scene<SimpleHeader> {
    /**
     * Applied by updateHeader; the QR factory passes a fixed title while the other two factories
     * take it from the caller.
     */
    private final String mHeaderTitle;

    private static class DirectlyBuyController extends Controller {
        public DirectlyBuyController(ManagedContextBase managedContextBase, final PaymentAction paymentAction) {
            super(managedContextBase, R.layout.payment__pay_method__book_coin);
            // Every click calls doPayment again; the button is never disabled here.
            findViewById(R.id.payment__pay_method__confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    paymentAction.doPayment();
                }
            });
        }
    }

    private static class PriceDetail extends Controller {
        /**
         * Field initializers run after super() has inflated the price layout, so these lookups
         * find its views.
         */
        private final TextView mBookCoin = ((TextView) findViewById(R.id.payment__order_detail__book_coin));
        private final TextView mPay = ((TextView) findViewById(R.id.payment__order_detail__pay));
        private final TextView mPrice = ((TextView) findViewById(R.id.payment__order_detail__price));

        /**
         * i is the price in coins, i3 and i4 fill the coin-unit resource string, and i2 and d are
         * divided by 100 for display. For example, i2 = 250 shows 2.5 and d = 150 shows 1.5.
         */
        public PriceDetail(ManagedContextBase managedContextBase, int i, int i2, int i3, int i4, double d) {
            super(managedContextBase, R.layout.payment__order_detail__price);
            this.mPrice.setText(String.format("价格 %s 书币", new Object[]{Integer.valueOf(i)}));
            float f = ((float) i2) / 100.0f;
            // Nothing left to pay (d <= 0): the pay line is hidden (8 is View.GONE) and the
            // balance line reads as fully covering the price.
            if (d <= 0.0d) {
                this.mPay.setVisibility(8);
                this.mBookCoin.setText(String.format("余额 " + String.format(getString(R.string.eink_personal__shared__unit_coin_award), new Object[]{Integer.valueOf(i3), Integer.valueOf(i4)}) + "，可全额抵扣", new Object[0]));
                return;
            }
            this.mBookCoin.setText(String.format("余额 " + String.format(getString(R.string.eink_personal__shared__unit_coin_award), new Object[]{Integer.valueOf(i3), Integer.valueOf(i4)}) + "，可抵扣%s元", new Object[]{Float.valueOf(f)}));
            this.mPay.setText(String.format("余额不足，需支付%s元", new Object[]{Double.valueOf(d / 100.0d)}));
        }
    }

    /**
     * Hides the subtitle, and the back button pops this scene.
     */
    public void updateHeader(SimpleHeader simpleHeader) {
        simpleHeader.mTitle.setText(this.mHeaderTitle);
        simpleHeader.mSubTitle.setVisibility(8);
        simpleHeader.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaymentDetailScene.this.pop();
            }
        });
    }

    private PaymentDetailScene(ManagedContextBase managedContextBase, SceneContext sceneContext, Controller controller, Controller controller2, String str) {
        super(managedContextBase, sceneContext);
        this.mHeaderTitle = str;
        // Orientation 1 is vertical, so the two controllers stack top to bottom.
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(1);
        setContentView(linearLayout);
        // Each controller is registered and activated before its view is attached.
        addSubController(controller);
        activate(controller);
        linearLayout.addView(controller.getContentView());
        addSubController(controller2);
        activate(controller2);
        // The top view uses the default vertical params (full width, wrap height). This one fills
        // the width, and as the only weighted child it takes all remaining height whatever the
        // weight value.
        linearLayout.addView(controller2.getContentView(), new LinearLayout.LayoutParams(-1, -1, 17.0f));
    }

    public static PaymentDetailScene ofQRPaymentScene(ManagedContext managedContext, SceneContext sceneContext, String str, int i, String str2, String str3, String str4) {
        Controller controller = new Controller(managedContext);
        // The inflated layout's root must be a TextView, because it is cast and given str as its
        // text.
        controller.setContentView(R.layout.payment__order_detail__simple, new FrameLayout(managedContext));
        ((TextView) controller.getContentView()).setText(str);
        return new PaymentDetailScene(managedContext, sceneContext, controller, new PaymentMethodController(managedContext, i, str2, str3, str4), "支付详情");
    }

    public static PaymentDetailScene ofBookCoinPaymentScene(ManagedContext managedContext, SceneContext sceneContext, PaymentAction paymentAction, String str, int i, int i2, int i3, int i4) {
        // Passing d = 0 hides the pay line, and the second controller is a confirm button rather
        // than a QR code.
        return new PaymentDetailScene(managedContext, sceneContext, new PriceDetail(managedContext, i, i2, i3, i4, 0.0d), new DirectlyBuyController(managedContext, paymentAction), str);
    }

    public static PaymentDetailScene ofHybridPaymentScene(ManagedContext managedContext, SceneContext sceneContext, int i, int i2, int i3, int i4, String str, String str2, String str3, String str4) {
        // The amount due is i - i2: with i = 500 and i2 = 300, PriceDetail shows 2.0 to pay and
        // the QR controller gets 200. With i2 >= i the pay line is hidden, yet a QR controller is
        // still built with the non-positive difference.
        return new PaymentDetailScene(managedContext, sceneContext, new PriceDetail(managedContext, i, i2, i3, i4, (double) (i - i2)), new PaymentMethodController(managedContext, i - i2, str2, str3, str4), str);
    }
}
