/*
 * Implements WeChat payment in three operations, each of which first resolves the user account
 * through AccountManager and then runs a WebSession. getPaymentQrCode fetches a QR payload,
 * renders it to a bitmap and reports to the QrCallback. getPaymentResult hands back an unstarted
 * polling Future. verifyOrderPayment sends a verification request and only logs its status.
 */
package com.evlerio.reader.ui.personal.purchase;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.evlerio.reader.common.QRCodeUtils;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.ui.personal.charge.pojo.PaymentQrInfoPojo;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 微信支付
 */
public class WechatPayMethod implements IPaymentMethod {

	@Override
	public void getPaymentQrCode(final int balance, final String code,
			final String transId,
			final String channel,
			final Handler handler,
			final QrCallback callback) {
		AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener(){
            @Override
            public void onQueryAccountOk(final Account account) {
            	new WebSession(){

        			@Override
        			protected void onSessionTry() throws Exception {
        				PaymentService service = new PaymentService(this, account);
        				final WebQueryResult<PaymentQrInfoPojo> result = service.getWechatPayQrCode(balance, code, transId, channel);
        				// Result handling is wrapped so it runs on the handler's thread when one
        				// is given, otherwise directly on the session thread.
        				Runnable runnable = new Runnable(){
        					@Override
        					public void run() {
        						// A nonzero status or a missing body passes the server's code and
        						// message through unchanged.
        						if(result.mStatusCode != 0 || result.mValue == null){
        							callback.onFail(result.mStatusCode, result.mStatusMessage);
        							return;
        						}
        						PaymentQrInfoPojo pojo = result.mValue;
        						String str = pojo.mEnvelop.QrCodeUrl;
        						Bitmap bmp = QRCodeUtils.createQRCode(str, 270);
        						if(bmp != null){
        							// The timeout arrives in seconds and is passed on in
        							// milliseconds, so 120 becomes 120000.
        							callback.onGetQrCode(account, pojo.mEnvelop.mTradeNo, bmp, TimeUnit.SECONDS.toMillis(pojo.mEnvelop.mTimeoutSec));
        						}else{
        							// Code -2 marks a bitmap that could not be built, kept apart
        							// from the -1 used for session and account failures.
        							callback.onFail(-2, "二维码生成失败");
        						}
        					}
        				};
        				if(handler != null){
        					handler.post(runnable);
        				}else{
        					runnable.run();
        				}
        			}
        			
        			@Override
        			protected void onSessionFailed() {
						// A session failure is reported as -1 with an empty message, on the
						// handler's thread when one exists.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									callback.onFail(-1, "");
								}
							});
						} else
							callback.onFail(-1, "");
        			}
        			
        			@Override
        			protected void onSessionSucceeded() {
        			}
            		
            	}.open();
            }
            @Override
            public void onQueryAccountError(final Account account, String message) {
            	// This failure is delivered on the listener's thread, without going through the
            	// handler.
            	callback.onFail(-1, "账号未登录.");
            }
		});
	}

	@Override
	public Future<PaymentService.PaymentState> getPaymentResult(Account account, String tradeNo) {
		// The session is not started here; polling begins on the first get, querying every 5000
		// ms, with 5 passed as the session's maximum retry count.
		return new PaymentStatePollingSession(account, tradeNo, 5000, 5);
	}

	@Override
	public void verifyOrderPayment(final String tradeNo) {
		
        AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener(){
	            @Override
	            public void onQueryAccountOk(final Account account) {
	            	new WebSession() {
						@Override
						protected void onSessionTry() throws Exception {
		        			PaymentService service = new PaymentService(this, account);
		        			final WebQueryResult<Void> result = service.verifyOrderPayment(tradeNo);
		        			// The outcome is only logged; no caller is notified, and account
		        			// errors below are ignored.
		        			if(result.mStatusCode == 0){
		        				Log.v("pay", "支付验证成功");
		        			}else{
		        				Log.v("pay", "支付验证结果:" + result.mStatusCode);
		        			}							
						}
						@Override
						protected void onSessionSucceeded() {
						}
						@Override
						protected void onSessionFailed() {
						}
	            	}.open();
	            }
	
	            @Override
	            public void onQueryAccountError(final Account account, String message) {
	            	
	            }
			});
	}

}
