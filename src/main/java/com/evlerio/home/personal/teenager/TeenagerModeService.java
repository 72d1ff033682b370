/*
 * Runs each TeenagerModeHttpService call inside a WebSession for the current account and reports
 * the outcome to a handler. The request runs in onSessionTry and stores its result in a session
 * field. onSessionSucceeded inspects that field, and onSessionFailed reports a message, falling
 * back to a generic request error when none was recorded. Entering and exiting run checkTicket and
 * then verifyTicket in the same session, stopping early when the check result is rejected.
 * Callbacks are skipped when the handler is null.
 */
package com.evlerio.home.personal.teenager;

import android.text.TextUtils;

import com.evlerio.home.DkHomeApp;
import com.evlerio.home.R;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;

public class TeenagerModeService {
    public void queryYoungModelState(final FetchTeenagerModeHandler handler) {
        // The account is read when the method is called, before the session opens, and is captured
        // for the request.
        final LoginAccountInfo LoginAccountInfo = AccountManager.get().getAccountInfo();
        new WebSession() {
            private WebQueryResult<TeenagerModeResult> mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                mResult = new TeenagerModeHttpService(this, LoginAccountInfo).queryTeenagerModelState();
            }

            @Override
            protected void onSessionSucceeded() {
                if (handler != null) {
                    // A missing result or nonzero status is reported as the generic error; the
                    // server's code is not passed on.
                    if (mResult == null || mResult.mStatusCode != 0) {
                        handler.onFetchTeenagerModeError(DkHomeApp.get().getString(R.string.home_http_request__common_error));
                    } else {
                        handler.onFetchTeenagerModeOk(mResult.mValue);
                    }
                }
            }

            @Override
            protected void onSessionFailed() {
                if (handler != null) {
                    handler.onFetchTeenagerModeError(DkHomeApp.get().getString(R.string.home_http_request__common_error));
                }
            }
        }.open();
    }

    public void sendTicket(final String phoneNum, final TeenagerModeHttpService.RequestTicketAction action, final SendTicketHandler handler) {
        final LoginAccountInfo LoginAccountInfo = AccountManager.get().getAccountInfo();
        new WebSession() {
            private WebQueryResult<TeenagerTicketRespond> mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                mResult = new TeenagerModeHttpService(this, LoginAccountInfo).requestTicket(phoneNum, action);
            }

            @Override
            protected void onSessionSucceeded() {
                if (handler != null) {
                    // instanceof also rejects null, so any nonzero status or parse failure takes
                    // the error branch with the stored status message.
                    final Object objResult = mResult.mValue;
                    if ((objResult instanceof TeenagerTicketRespond)) {
                        handler.onSendTicketOk((TeenagerTicketRespond) objResult);
                    } else {
                        handler.onSendTicketError(mResult.mStatusMessage);
                    }
                }
            }

            @Override
            protected void onSessionFailed() {
                if (handler != null) {
                    // mResult stays null if the request failed before a reply was parsed. In that
                    // case, or with an empty message, the generic error is used.
                    String error = mResult != null ? mResult.mStatusMessage : null;
                    if (TextUtils.isEmpty(error)) {
                        error = DkHomeApp.get().getString(R.string.home_http_request__common_error);
                    }
                    handler.onSendTicketError(error);
                }
            }
        }.open();
    }

    public void enterYoungModel(final String authorToken, final String mobile, final String code, final EnterTeenagerModeHandler handler) {
        final LoginAccountInfo LoginAccountInfo = AccountManager.get().getAccountInfo();
        new WebSession() {
            private WebQueryResult<Boolean> mResult = null;
            // Message chosen in onSessionTry by the step that decided the outcome; it is reported
            // only when the final value is not TRUE.
            private String mError;

            @Override
            protected void onSessionTry() throws Exception {
                TeenagerModeHttpService service = new TeenagerModeHttpService(this, LoginAccountInfo);
                mResult = service.checkTicket(authorToken, code);
                // The check only has to return a value. A nonzero status or unreadable reply
                // leaves mValue null and stops before binding.
                if (mResult.mValue == null) {
                    mError = DkHomeApp.get().getString(R.string.home_teenager_mode__send_ticket__check_error);
                    return;
                }

                // mResult is replaced, so success is decided by the bind reply alone.
                mResult = service.verifyTicket(authorToken, mobile, true);
                // A successful bind never shows this message; a failed bind reports the code-error
                // message.
                if (Boolean.TRUE.equals(mResult.mValue)) {
                    mError = DkHomeApp.get().getString(R.string.home_teenager_mode__send_ticket__check_error);
                } else {
                    mError = DkHomeApp.get().getString(R.string.home_teenager_mode__send_ticket__code_error);
                }
            }

            @Override
            protected void onSessionSucceeded() {
                if (handler != null) {
                    if (Boolean.TRUE.equals(mResult.mValue)) {
                        handler.onEnterTeenagerModeOk();
                    } else {
                        handler.onEnterTeenagerModeError(mError);
                    }
                }
            }

            @Override
            protected void onSessionFailed() {
                if (handler != null) {
                    if (TextUtils.isEmpty(mError)) {
                        mError = DkHomeApp.get().getString(R.string.home_http_request__common_error);
                    }
                    handler.onEnterTeenagerModeError(mError);
                }
            }
        }.open();
    }

    public void exitYoungModel(final String authorToken, final String mobile, final String code, final ExitTeenagerModeHandler handler) {
        final LoginAccountInfo LoginAccountInfo = AccountManager.get().getAccountInfo();
        new WebSession() {
            private WebQueryResult<Boolean> mResult = null;
            private String mError;

            @Override
            protected void onSessionTry() throws Exception {
                TeenagerModeHttpService service = new TeenagerModeHttpService(this, LoginAccountInfo);
                mResult = service.checkTicket(authorToken, code);
                // Exit requires the check to return TRUE, so a false check or a failed request
                // stops before unbinding.
                if (!Boolean.TRUE.equals(mResult.mValue)) {
                    mError = DkHomeApp.get().getString(R.string.home_teenager_mode__send_ticket__check_error);
                    return;
                }

                mResult = service.verifyTicket(authorToken, mobile, false);
                // Both a nonzero result and an unreadable reply leave the value null and get the
                // server-error text. Otherwise the status message is kept.
                if (mResult.mValue == null) {
                    mError = DkHomeApp.get().getString(R.string.home_general__shared__server_error);
                } else {
                    mError = mResult.mStatusMessage;
                }
            }

            @Override
            protected void onSessionSucceeded() {
                if (handler != null) {
                    if (Boolean.TRUE.equals(mResult.mValue)) {
                        handler.onExitTeenagerModeOk();
                    } else {
                        handler.onExitTeenagerModeError(mError);
                    }
                }
            }

            @Override
            protected void onSessionFailed() {
                if (handler != null) {
                    if (TextUtils.isEmpty(mError)) {
                        mError = DkHomeApp.get().getString(R.string.home_http_request__common_error);
                    }
                    handler.onExitTeenagerModeError(mError);
                }
            }
        }.open();
    }

    /**
     * Callbacks for queryYoungModelState; the ok call receives the parsed state, not a raw status.
     */
    public interface FetchTeenagerModeHandler {
        public void onFetchTeenagerModeError(String error);

        public void onFetchTeenagerModeOk(TeenagerModeResult state);
    }

    /**
     * Callbacks for sendTicket; the ok call receives the parsed reply carrying the auth token.
     */
    public interface SendTicketHandler {
        public void onSendTicketError(String error);

        public void onSendTicketOk(TeenagerTicketRespond result);
    }

    public interface EnterTeenagerModeHandler {
        public void onEnterTeenagerModeError(String error);

        public void onEnterTeenagerModeOk();
    }

    public interface ExitTeenagerModeHandler {
        public void onExitTeenagerModeError(String error);

        public void onExitTeenagerModeOk();
    }
}
