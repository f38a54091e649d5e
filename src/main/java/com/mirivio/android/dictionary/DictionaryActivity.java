/*
 * Shows a live dictionary lookup screen. Each edit to the text field looks the typed word up in
 * the current dictionary and renders its definition in a web view, or blanks the web view when
 * there is nothing to show. Page-view tracking is turned off for this screen.
 */
package com.mirivio.android.dictionary;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.TextView;

import com.mirivio.android.dictionary.util.LookupUtil;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.tw.R;

public class DictionaryActivity extends KoboActivity {
    @Override
    protected boolean trackPageViewOnCreate() {
        return false;
    }

    @Override
    public String getTrackingPageName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dictionary_layout);

        final WebView webView = (WebView) findViewById(R.id.dictionary_webview);
        final TextView textView = (TextView) findViewById(R.id.dictionary_text);

        textView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the whole field again rather than using the editable passed in; an empty
                // field skips the lookup entirely.
                String word = textView.getText().toString();

                if (!TextUtils.isEmpty(word)) {
                    // findWithTrie replaces the typed text with the word it finds in the current
                    // dictionary. An empty result also falls through to the blank page.
                    word = LookupUtil.INSTANCE.findWithTrie(
                            SettingsHelper.getInstance().getCurrentDictionary(), word);
                    if (!TextUtils.isEmpty(word)) {
                        String definition = LookupUtil.INSTANCE.definition(
                                SettingsHelper.getInstance().getCurrentDictionary(), word);
                        // The definition is wrapped in a minimal HTML page and loaded with no base
                        // URL.
                        String data = "<html><body>" + definition + "</body></html>";
                        webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
                        return;
                    }
                }
                // Reached for an empty field or an empty lookup result, so a definition left from
                // an earlier word is cleared.
                webView.loadUrl("about:blank");
            }
        });

    }
}
