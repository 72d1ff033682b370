package com.evlerio.core.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;

/**
 * Told of the page's browser events of a {@link WebpageView} (title, progress, dialogs, windows,
 * file choosing); the defaults act as the platform's chrome client does.
 */
public class WebpageChromeClient {

    public interface CustomViewCallback {
        void onCustomViewHidden();
    }

    public abstract static class FileChooserParams {
        public abstract int getMode();

        public abstract String[] getAcceptTypes();

        public abstract boolean isCaptureEnabled();

        public abstract CharSequence getTitle();

        public abstract String getFilenameHint();

        public abstract Intent createIntent();
    }

    public void onProgressChanged(WebpageView view, int newProgress) {
    }

    public void onReceivedTitle(WebpageView view, String title) {
    }

    public void onReceivedIcon(WebpageView view, Bitmap icon) {
    }

    public void onReceivedTouchIconUrl(WebpageView view, String url, boolean precomposed) {
    }

    public void onShowCustomView(View view, CustomViewCallback callback) {
    }

    public void onHideCustomView() {
    }

    public boolean onCreateWindow(WebpageView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return false;
    }

    public void onRequestFocus(WebpageView view) {
    }

    public void onCloseWindow(WebpageView window) {
    }

    public boolean onJsAlert(WebpageView view, String url, String message, JsResult result) {
        return false;
    }

    public boolean onJsConfirm(WebpageView view, String url, String message, JsResult result) {
        return false;
    }

    public boolean onJsPrompt(WebpageView view, String url, String message, String defaultValue, JsPromptResult result) {
        return false;
    }

    public boolean onJsBeforeUnload(WebpageView view, String url, String message, JsResult result) {
        return false;
    }

    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    }

    public void onGeolocationPermissionsHidePrompt() {
    }

    public void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }

    public void onPermissionRequestCanceled(PermissionRequest request) {
    }

    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return false;
    }

    public Bitmap getDefaultVideoPoster() {
        return null;
    }

    public View getVideoLoadingProgressView() {
        return null;
    }

    public void getVisitedHistory(ValueCallback<String[]> callback) {
    }

    public boolean onShowFileChooser(WebpageView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        return false;
    }
}
