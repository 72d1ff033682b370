/*
 * Pays an order through the Alipay client and reports the outcome to a PayListener. pay logs the
 * order's out_trade_no, which it reads from the payment envelope, then runs PayTask.pay on a new
 * background thread. That thread posts the raw result string to a Handler on the main looper. The
 * handler parses a result status and a success flag out of the string and calls the listener from
 * the main thread. Balance queries are not offered. splitQuery turns the envelope, an &-separated
 * list of URL-encoded key=value pairs, into an ordered map.
 */
package com.evlerio.reader.domain.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.DkApp;
import com.evlerio.readercore.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 基于支付宝客户端的支付方式
 */
public class AlipayMethod extends PaymentMethod {
    @Override
    public String getMethodName() {
        return "ALIPAY_MOBILE";
    }

    @Override
    public String getMethodDisplayName(Context context) {
        return context.getString(R.string.store__payment_method_alipay_displayName);
    }

    @Override
    public boolean canQueryBalance() {
        return false;
    }

    @Override
    public void queryBalance(Activity activity, final QueryBalanceListener queryBalanceListener) {
        queryBalanceListener.onQueryBalanceError("");
    }

    @Override
    public void pay(final PaymentOrder order, final PayListener payListener) {
        // The envelope is parsed again for each log line; if it has no out_trade_no key, the map
        // returns null and the log shows "null".
        Debugger.get().printLine(LogLevel.EVENT, "pay",
                String.format("method: %s, order_id: %s", order.getPaymentMethodName(),
                        splitQuery(order.getPaymentEnvelop()).get("out_trade_no")));

        // The application context, not an Activity, is captured so the handler and the background
        // thread can resolve failure messages later.
        final Context context = DkApp.get().getApplicationContext();

        // Bound to the main looper, so handleMessage and the listener calls it makes run on the UI
        // thread whichever thread sends. msg.what is never read, so every message goes through the
        // same parsing.
        final Handler mspHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                String resultStr = (String) msg.obj;
                String resultStatus = "";
                String success = "";

                // matches() needs the whole string to fit, so it must start with resultStatus.
                // Given resultStatus={9000};result={...success="true"...}, group 1 is "9000" and
                // group 2 is "true". The greedy .* means the last success="..." in the string is
                // the one captured.
                Pattern pattern = Pattern.compile("resultStatus\\=\\{(\\d*)\\}.*success\\=\\\"(\\w*)\\\".*");
                Matcher matcher = pattern.matcher(resultStr);
                // With no match, both values stay empty and the error branch is taken. Because "."
                // does not match line breaks, a result containing one never matches.
                if (matcher.matches()) {
                    resultStatus = matcher.group(1);
                    success = matcher.group(2);
                }

                Debugger.get().printLine(LogLevel.EVENT, "pay",
                        String.format("method: %s, order_id: %s, result_status: %s, success: %s",
                                order.getPaymentMethodName(),
                                splitQuery(order.getPaymentEnvelop()).get("out_trade_no"),
                                "" + resultStatus, success));

                // Success needs both checks: status "9000" with success "false", or a missing
                // success field, still reports a failure.
                if (resultStatus.equals("9000") && success.equals("true")) {
                    payListener.onPayOk(AlipayMethod.this, order, resultStr);
                } else {
                    payListener.onPayError(AlipayMethod.this, order,
                            context.getString(R.string.bookcity_store__shared__fail_to_pay));
                }
            }
        };

        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // 构造PayTask 对象
                    PayTask alipay = new PayTask(DkApp.get().getTopActivity());
                    // 调用支付接口，获取支付结果
                    String result = alipay.pay(order.getPaymentEnvelop(), true);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    mspHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Debugger.get().printLine(LogLevel.EVENT, "pay",
                            String.format("method: %s, order_id: %s, exception: %s",
                                    order.getPaymentMethodName(),
                                    splitQuery(order.getPaymentEnvelop()).get("out_trade_no"),
                                    e.getClass().getSimpleName()));
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = e.toString();
                    mspHandler.sendMessage(msg);
                    payListener.onPayError(AlipayMethod.this, order,
                            context.getString(R.string.bookcity_store__shared__alipay_fail_to_connect));
                }
            }
        };

        // 在后台线程中调用支付接口
        Thread payThread = new Thread(payRunnable);
        // pay returns as soon as the thread starts. The listener is told later, from the handler
        // or the catch block.
        payThread.start();
    }

    /**
     * Splits each pair at its first '=' and URL-decodes both sides as UTF-8, so "a=b%3Dc&n=1"
     * gives {a: "b=c", n: "1"}. A repeated key keeps its first position but takes the last value.
     */
    public static Map<String, String> splitQuery(String query) {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            // Every pair must contain '=': otherwise idx is -1, and substring(0, -1) throws
            // StringIndexOutOfBoundsException, which the catch below does not handle. An empty or
            // trailing "&" produces such an empty pair.
            int idx = pair.indexOf("=");
            try {
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                e.printStackTrace();
            }
        }
        return query_pairs;
    }

}
