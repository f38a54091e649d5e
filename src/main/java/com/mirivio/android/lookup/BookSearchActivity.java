/*
 * Lookup screen that hosts an in-book search view above the Wikipedia panel from the base class.
 * It records the last word searched so findWord ignores repeats that differ only in case.
 * initMainView runs the exact-word search only once per activity instance. Around a configuration
 * change it saves the old view's pending task and input text, lets the base class rebuild the UI
 * (which creates a new view), and hands both to the new view.
 */
package com.mirivio.android.lookup;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.ir.search.ui.BookSearchView;
import com.mirivio.android.tw.R;

public class BookSearchActivity extends AbsLookupActivity {
    private BookSearchView view;
    private String lastWordSearched;
    private boolean findWordLocked;

    @Override
    protected int getLookupTitle() {
        return R.string.booksearch_window_title;
    }

    @Override
    protected BookSearchView createMainView(Context context) {
        // Called from the base setupUI, so each rebuild replaces view with a fresh search view
        // attached to the fixed top container.
        LinearLayout lookupViewFixedTop = (LinearLayout) findViewById(R.id.lookup_view_fixed_top);
        view = new BookSearchView(context, lookupViewFixedTop);
        return view;
    }

    @Override
    protected float getResultViewHeightRatio() {
        // The positive weight read from the dimension resource overrides the layout weight of the
        // main view container.
        return UIFactory.getFloat(R.dimen.ibs_view_weight);
    }

    public void findWord(String word) {
        // Example: after "Cat" was searched, findWord("cat") does nothing, while findWord("dog")
        // fetches a new Wikipedia result.
        if (!TextUtils.isEmpty(word) && !word.equalsIgnoreCase(lastWordSearched)) {
            setupSearchResults(word, null);
        }
    }

    @Override
    protected void setupSearchResults(String word, Bundle savedInstanceState) {
        super.setupSearchResults(word, savedInstanceState);
        // Recorded on every call, including the restore path from onCreate, so later findWord
        // calls compare against it.
        lastWordSearched = word;
    }

    @Override
    protected void initMainView(String word, Intent launchIntent, Bundle savedInstanceState) {
        // The lock keeps the exact search from running again if initMainView is called a second
        // time on this instance.
        if (!findWordLocked) {
            findWordLocked = true;
            if (!TextUtils.isEmpty(word)) {
                view.findExact(word);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Object savedTask = null;
        CharSequence inputText = null;
        // Taken from the current view before super rebuilds the UI, because createMainView then
        // assigns a new view that receives them.
        if (view != null) {
            savedTask = view.saveBeforeConfigChange();
            inputText = view.getInputText();
        }
        super.onConfigurationChanged(newConfig);
        if ((view != null) && (savedTask != null)) {
            view.retoreAfterConfigChange(savedTask);
        }
        if ((view != null) && (inputText != null)) {
            view.restoreInputText(inputText);
        }
    }

    @Override
    public void finish() {
        if (view != null) {
            view.stop();
        }
        super.finish();
    }

    protected boolean needsInput() {
        return ((view != null) && view.needsInput());
    }

    @Override
    public String getTrackingPageName() {
        return "/SearchInBook/FullView";
    }

}
