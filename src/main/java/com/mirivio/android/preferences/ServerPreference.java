/*
 * Shows a dialog for choosing a server name from a spinner and editing an HD server value, both
 * stored through DebugPrefs. The spinner starts at the index from SettingsHelper, and its choice
 * is saved only when the dialog closes positively. The HD server text is saved on every edit. The
 * title is rebuilt on each call from the current DebugPrefs values.
 */
package com.mirivio.android.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.BaseTextWatcher;

public class ServerPreference extends DialogPreference{

	private Spinner listServerOption;

	private SettingsHelper mSettingsHelper;

	public ServerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setPersistent(false);
		setDialogLayoutResource(R.layout.server_dialog);

		mSettingsHelper = SettingsHelper.getInstance();
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		listServerOption = (Spinner) view.findViewById(R.id.list_server_option);
		// setupSpinnerUi must run before setSelection so the stored index refers to entries in the
		// server types array.
		setupSpinnerUi();

		int listServerIndex = mSettingsHelper.getSelectedServerNameIndex();
		listServerOption.setSelection(listServerIndex);

		EditText hdServerNumber = (EditText) view.findViewById(R.id.hd_server_number);
		hdServerNumber.setText(DebugPrefs.getInstance().getHDServer());
		hdServerNumber.addTextChangedListener(new BaseTextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Written on every text change, so edits are kept even if the dialog is then
				// cancelled.
				DebugPrefs.getInstance().setHDServer(s);
			}
		});
	}

	private void setupSpinnerUi() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getContext(), R.layout.photo_quote_spinner_item,
				getContext().getResources().getStringArray(R.array.page_settings_server_options_server_types));
		adapter.setDropDownViewResource(R.layout.photo_quote_dropdown_item);
		listServerOption.setAdapter(adapter);
	}

	@Override
	protected void onDialogClosed (boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Saves the displayed text of the selected item, not its index.
			DebugPrefs.getInstance().setServerName(listServerOption.getSelectedItem().toString());
		}
	}

	@Override
	public CharSequence getTitle() {
		// Example: server name "A" and HD server "2" give the format argument "A 2".
		return getContext()
				.getString(R.string.page_settings_server_options_server,
						DebugPrefs.getInstance().getServerName() + " " + DebugPrefs.getInstance().getHDServer());
	}
}
