/*
 * Shows a filter tile as a spinner: setModel refills the spinner from the tile's menu items,
 * selects the tile's current entry and forwards later user choices to the tile's onMenuSelected.
 * One adapter is reused across bindings, so each bind replaces the previous items.
 */
package com.mirivio.android.btb.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.views.AbstractTileView;
import com.mirivio.android.tw.R;

public class FilterMenuTileView extends AbstractTileView {

    private final Spinner spinnerButton;
    private ArrayAdapter<String> spinnerAdapter;
    private FilterMenuTile model;

    public FilterMenuTileView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        // Width is the notes column minimum width; height wraps the content.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(getResources().getDimensionPixelSize(
                R.dimen.btb_notes_flow_column_min_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        View.inflate(context, R.layout.btb_filter_tile_layout, this);
        spinnerButton = (Spinner) findViewById(R.id.btb_filter_menu_button);
        // Starts empty and is filled only in setModel.
        spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.arl__flow_filter_item);

        spinnerButton.setAdapter(spinnerAdapter);
    }

    @Override
    public void setModel(FlowTile tile) {
        super.setModel(tile);
        model = (FilterMenuTile) tile;
        String[] commentOptions = model.getMenuItems();

        // The listener is removed before the items are cleared, refilled and the selection set,
        // and attached again only afterwards, so these programmatic changes happen without a
        // listener in place.
        spinnerButton.setOnItemSelectedListener(null);
        spinnerAdapter.clear();

        for (int i = 0; i < commentOptions.length; ++i) {
            spinnerAdapter.add(commentOptions[i]);
        }

        spinnerButton.setSelection(model.getSelectedMenu());
        spinnerButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the menu items array, since the items were added in that order.
                model.onMenuSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        spinnerButton.setPadding(0, 0, 0, 0);

    }

}
