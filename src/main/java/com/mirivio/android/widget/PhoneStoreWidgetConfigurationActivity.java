/*
 * Phone store widget setup. It opens a single-choice dialog of store categories with nothing
 * preselected, saves the chosen position for this widget id, dismisses the dialog and configures
 * the widget. Cancelling the dialog just finishes the activity.
 */
package com.mirivio.android.widget;

import android.content.DialogInterface;
import android.os.Bundle;

import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.tw.R;

public class PhoneStoreWidgetConfigurationActivity extends StoreWidgetConfigurationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogFactory.getSingleChoiceListDialog(getString(R.string.store_widget_choose),
                getResources().getStringArray(R.array.store_widget_category_labels),
                -1,
                new ConfigButtonListener(),
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).show(this);
    }

    @Override
    protected boolean requireUserConfiguration() {
        return true;
    }

    private class ConfigButtonListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // which is the position within store_widget_category_labels, and it is saved before
            // configureWidgets runs for the same widget id.
            WidgetPrefs.getInstance().setStoreWidgetSelectedTab(which, getWidgetId());

            dialog.dismiss();

            configureWidgets(getWidgetId(), true);
        }
    }
}
