/*
 * Lookup screen whose main view is a dictionary view showing one definition from one dictionary.
 * initMainView takes the dictionary id and definition from saved state when there is one,
 * otherwise from the launch intent. onSaveInstanceState writes the current values back under the
 * same keys, so a recreated screen shows the same entry. resetUI reads the current values before
 * the base rebuild replaces the view and applies them to the new one.
 */
package com.mirivio.android.lookup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mirivio.android.dictionary.DictionaryView;
import com.mirivio.android.tw.R;

public class LookupActivity extends AbsLookupActivity {
    private DictionaryView dictionaryView;

    @Override
    protected int getLookupTitle() {
        return R.string.lookup_title;
    }

    @Override
    protected void initMainView(String word, Intent launchIntent, Bundle savedInstanceState) {
        String dictionaryId;
        String definition;
        if (savedInstanceState != null) {
            // Saved state takes priority over the intent, so a recreated screen keeps the entry
            // shown at save time rather than the one it was launched with.
            dictionaryId = savedInstanceState.getString("DICTIONARY_INTENT_PARAM");
            definition = savedInstanceState.getString("DEFINITION_INTENT_PARAM");
        } else {
            dictionaryId = launchIntent.getStringExtra("DICTIONARY_INTENT_PARAM");
            definition = launchIntent.getStringExtra("DEFINITION_INTENT_PARAM");
        }
        dictionaryView.setDefinition(dictionaryId, word, definition, true);
    }

    @Override
    protected View createMainView(Context context) {
        dictionaryView = new DictionaryView(context);
        return dictionaryView;
    }

    @Override
    protected void resetUI(String word) {
        // Read before super.resetUI, because setupUI calls createMainView and replaces
        // dictionaryView with a new, empty instance.
        String definition = dictionaryView.getCurrentDefinition();
        String dictionaryId = dictionaryView.getCurrentDictionary();
        super.resetUI(word);
        dictionaryView.setDefinition(dictionaryId, word, definition, true);
    }

    @Override
    public String getTrackingPageName() {
        return "/LookUp/FullView";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("DICTIONARY_INTENT_PARAM", dictionaryView.getCurrentDictionary());
        outState.putString("DEFINITION_INTENT_PARAM", dictionaryView.getCurrentDefinition());
    }

    /**
     * Forwards the change to the current dictionary view, which is the one created by the latest
     * UI rebuild.
     */
    public void onDictionaryChanged() {
        dictionaryView.onDictionaryChanged();
    }
}
