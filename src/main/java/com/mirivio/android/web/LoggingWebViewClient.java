/*
 * Logs WebView client callbacks at debug level while the webstore-logs boolean setting is on, and
 * stays silent otherwise. The setting is read again on every callback, so switching it takes
 * effect without a new client. Page start, page finish, resource load and error callbacks only
 * log. The redirect, form resubmission, SSL and HTTP auth callbacks log and then hand the decision
 * to WebViewClient's default through super. Subclasses call super on these methods to keep the
 * logging.
 */
package com.mirivio.android.web;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.providers.settings.SettingsProvider;

/**
 * A helper class that can be used to debug the behaviour of the webview.
 *
 * Instead of this:
 * WebView foo = new WebView(getActivity);
 * foo.setWebViewClient(new WebViewClient());
 *
 * Use this:
 * WebView foo = new WebView(getActivity);
 * foo.setWebViewClient(new LoggingWebViewClient());
 *
 */
public class LoggingWebViewClient extends WebViewClient {
    /**
     * The setting is read on each call rather than cached.
     */
    private boolean shouldLog() {
        return SettingsProvider.BooleanPrefs.SETTINGS_SHOW_WEBSTORE_LOGS.get();
    }

    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        if(shouldLog()) {

            Log.d("LoggingWebViewClient", "onPageStarted, URL: " + url);
        }
    }

    public void onPageFinished(WebView webView, String url) {
        if(shouldLog()) {

            Log.d("LoggingWebViewClient", "onPageFinished, URL: " + url);
        }
    }


    public void onLoadResource(WebView webView, String url) {
        if(shouldLog()) {

            Log.d("LoggingWebViewClient", "onLoadResource, URL: " + url);
        }
    }

    /**
     * super keeps the platform's default outcome, which the log text describes as cancelling.
     * Logging never changes the decision.
     */
    public void onTooManyRedirects(WebView webView, Message cancelMsg, Message continueMsg) {
        if(shouldLog()) {

            Log.d("LoggingWebViewClient", "onTooManyRedirects, Default behaviour: cancelling request.");
        }
        super.onTooManyRedirects(webView, cancelMsg, continueMsg);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        if(shouldLog()) {
            // The fallback for any code not named below. It differs from the name logged for
            // ERROR_UNKNOWN itself.
            String readableErrorCode = "UNKNOWN_ERROR_CODE";

            // Maps the WebViewClient ERROR_* constants to their names. For example, ERROR_TIMEOUT
            // logs "ERROR_TIMEOUT", while an unlisted value such as 0 keeps the fallback.
            switch(errorCode){
                case ERROR_AUTHENTICATION:
                    readableErrorCode = "ERROR_AUTHENTICATION";
                    break;
                case ERROR_BAD_URL:
                    readableErrorCode = "ERROR_BAD_URL";
                    break;
                case ERROR_CONNECT:
                    readableErrorCode = "ERROR_CONNECT";
                    break;
                case ERROR_FAILED_SSL_HANDSHAKE:
                    readableErrorCode = "ERROR_FAILED_SSL_HANDSHAKE";
                    break;
                case ERROR_FILE:
                    readableErrorCode = "ERROR_FILE";
                    break;
                case ERROR_FILE_NOT_FOUND:
                    readableErrorCode = "ERROR_FILE_NOT_FOUND";
                    break;
                case ERROR_HOST_LOOKUP:
                    readableErrorCode = "ERROR_HOST_LOOKUP";
                    break;
                case ERROR_IO:
                    readableErrorCode = "ERROR_IO";
                    break;
                case ERROR_PROXY_AUTHENTICATION:
                    readableErrorCode = "ERROR_PROXY_AUTHENTICATION";
                    break;
                case ERROR_REDIRECT_LOOP:
                    readableErrorCode = "ERROR_REDIRECT_LOOP";
                    break;
                case ERROR_TIMEOUT:
                    readableErrorCode = "ERROR_TIMEOUT";
                    break;
                case ERROR_TOO_MANY_REQUESTS:
                    readableErrorCode = "ERROR_TOO_MANY_REQUESTS";
                    break;
                case ERROR_UNKNOWN:
                    readableErrorCode = "ERROR_UNKNOWN";
                    break;
                case ERROR_UNSUPPORTED_AUTH_SCHEME:
                    readableErrorCode = "ERROR_UNSUPPORTED_AUTH_SCHEME";
                    break;
                case ERROR_UNSUPPORTED_SCHEME:
                    readableErrorCode = "ERROR_UNSUPPORTED_SCHEME";
                    break;

            }

            // Code, description and URL go out as three separate log entries with the same tag.
            Log.d("LoggingWebViewClient", "onReceivedError, Error Code: " + readableErrorCode);
            Log.d("LoggingWebViewClient", "onReceivedError, Description: " + description);

            Log.d("LoggingWebViewClient", "onReceivedError, Failing URL: " + failingUrl);
        }
    }

    public void onFormResubmission(WebView webView, Message dontResend, Message resend) {
        if(shouldLog()) {

            Log.d("LoggingWebViewClient", "onFormResubmission, Default behaviour: don't resend data.");
        }
        // Logging never changes the outcome: super applies WebViewClient's default resubmission
        // handling.
        super.onFormResubmission(webView, dontResend, resend);
    }

    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        if(shouldLog()) {

            Log.d("LoggingWebViewClient", "onReceivedSslError, Default behaviour: cancel load.");
        }
        // super applies WebViewClient's default SSL error handling.
        super.onReceivedSslError(webView, sslErrorHandler, sslError);
    }

    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
        if(shouldLog()) {

            Log.d("LoggingWebViewClient", "onReceivedHttpAuthRequest, Host: " + host +", Realm: "+realm);
        }
        // Host and realm are logged as given, and super applies WebViewClient's default auth
        // handling.
        super.onReceivedHttpAuthRequest(webView, handler, host, realm);
    }

}
