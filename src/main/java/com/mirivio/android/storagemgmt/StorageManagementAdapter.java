/*
 * Builds the storage list rows. It reuses a recycled FileSizeCoverItemView or creates a new one,
 * and binds the item at that position to it. Clicking the row or its checkbox flips the item's
 * selection, sets the checkbox to match, and reports the new state to the listener.
 */
package com.mirivio.android.storagemgmt;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.mirivio.android.screens.BaseListAdapter;
import com.mirivio.android.views.FileSizeCoverItemView;

public class StorageManagementAdapter extends BaseListAdapter {

    public interface StorageManagementSelectionListener {
        void onItemSelectionChanged(StorageManagementItem item, boolean selected);
    }

    private StorageManagementSelectionListener listener;

    public StorageManagementAdapter(Activity activity, StorageManagementSelectionListener listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileSizeCoverItemView view;
        if (convertView == null) {
            view = new FileSizeCoverItemView(parent.getContext());
        } else {
            view = (FileSizeCoverItemView) convertView;
        }
        final StorageManagementItem item = (StorageManagementItem) getItem(position);
        view.setupViews(item);
        final CheckBox checkbox = view.getCheckbox();
        // The item's flag holds the state, and the checkbox is set from it. One listener on both
        // the row and the checkbox makes either click toggle the selection once. A new listener is
        // made on each bind, so a recycled view always acts on its current item.
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                item.setSelected(!item.isSelected());
                checkbox.setChecked(item.isSelected());
                listener.onItemSelectionChanged(item, item.isSelected());
            }
        };
        view.setOnClickListener(clickListener);
        checkbox.setOnClickListener(clickListener);
        return view;
    }

}
