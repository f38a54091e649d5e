/*
 * Opens a survey page in a slide-out web activity, and subclasses supply the base survey URL. The
 * URL is built in a background task, with the user ID, device type and library item count added as
 * query parameters, and is then loaded into the web view. An error delegate shows a retry view,
 * and its retry always reloads the failing URL.
 */
package com.mirivio.android.web;

import android.net.Uri;
import android.os.Bundle;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.screens.SlideOutWebActivity;
import com.mirivio.android.tw.R;

public abstract class WebSurveyActivity extends SlideOutWebActivity {

    private static final String DEVICE_TYPE_PARAM_VALUE_PHONE = "phone";
    private static final String DEVICE_TYPE_PARAM_VALUE_TABLET = "tablet";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AsyncResultTask<String>() {

            @Override
            protected String createResult() {
                // Runs in the background because it reads the user, device and library providers.
                // The three parameters are added in order after any query already in the base URL.
                Uri surveyUrl = appendUrlParams(Uri.parse(getSurveyUrl()));
                return surveyUrl.toString();
            }

            @Override
            protected void onPostExecute(String result) {
                Log.d("Survey Url: ", result);
                webview.loadUrl(result);
            }
        }.submit();
        // The title is set at once and does not wait for the survey URL to load.
        setTitleText(getResources().getString(R.string.survey_activity_title));

        // This listener always reloads the failing URL, where the delegate's default would go back
        // in history if it could.
        webviewErrorDelegate = new WebViewErrorDelegate(webview,
                this, (view, url) -> {
            view.loadUrl(url);
        });
    }

    protected Uri appendUrlParams(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("KoboUserID", UserProvider.getInstance().getUserIdIfAvailable());
        // Devices whose smallest width is at least 600dp send "tablet", and all others send
        // "phone".
        builder.appendQueryParameter("DeviceType", DeviceFactory.INSTANCE.isSmallestWidth600dp(this) ? DEVICE_TYPE_PARAM_VALUE_TABLET : DEVICE_TYPE_PARAM_VALUE_PHONE);
        builder.appendQueryParameter("NumItemsInLibrary", SaxLiveContentProvider.getInstance().getNumContentInLibrary());

        return builder.build();
    }

    /**
     * Returns the base survey URL. It is called on the background thread, and the result is parsed
     * as a Uri before parameters are added.
     */
    protected abstract String getSurveyUrl();
}
