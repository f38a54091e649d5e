/*
 * A single-choice list dialog with a header and no footer. Its body layout, the default radio body
 * or a custom one, must contain a ListView with id listview. setupRadioButtonsDialog fills that
 * list with one radio item view per option and attaches the caller's item-click listener. It must
 * be called after onCreate has run setupBaseDialog, because it looks the list up in the body
 * container.
 */
package com.garridex.readerlibrary.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garridex.readerlibrary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RadioButtonsDialog extends BaseDialog {
    protected ListView mListView;
    protected AdapterView.OnItemClickListener mItemClickListener;


    public RadioButtonsDialog(Context context, int customBodyLayout, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

        // A custom body layout of 0 selects the default radio body. The footer argument of 0
        // leaves the footer region empty.
        int layout = (customBodyLayout == 0) ? R.layout.arl__radio_dialog_body : customBodyLayout;
        setDefaultLayouts(R.layout.arl__base_dialog_header, layout, 0);
    }

    public ListView getListView() {
        return mListView;
    }

    public void setupRadioButtonsDialog(String [] options, AdapterView.OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
        setupListViewAndAdapter(options);
        mListView.setOnItemClickListener(mItemClickListener);
    }

    private void setupListViewAndAdapter(String[] values) {
        mListView = (ListView) getBodyContainer().findViewById(R.id.listview);
        // Single choice mode makes the ListView track at most one checked row, which it toggles on
        // each click.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // The array is copied in order, and repeated option strings are kept as separate rows.
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < values.length; ++i) {
            list.add(values[i]);
        }
        StableArrayAdapter adapter = new StableArrayAdapter(getContext(), R.layout.arl__radio_item_view, list);
        mListView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupBaseDialog();
    }

    private class StableArrayAdapter extends ArrayAdapter<String> {

        /**
         * This maps each option's text to its index. For a repeated option, the later index
         * overwrites the earlier one.
         */
        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        public StableArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }

        /**
         * Ids equal positions. They stay stable, as hasStableIds claims, because nothing in this
         * class changes the list after construction.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
