/*
 * Hosts collection selection for one content item. It reads the content id from the launching
 * intent and builds a controller that shows the list dialog. While the activity lives, it listens
 * for a shelf-changed broadcast and asks the controller to rebuild the list.
 */
package com.mirivio.android.screens.collection.selection;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class CollectionSelectionActivity extends Activity {

	private CollectionSelectionController mController;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// mController is set before the receiver is registered, so a broadcast never finds it
			// null.
			mController.onShelfIdChanged();
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initController();
		registerReceiver(receiver, new IntentFilter("com.mirivio.android.tw.ShelfIdChangedAction"));
	}

	private void initController() {
		// The intent must carry extras, and a missing key gives a null content id.
		final String contentId = getIntent().getExtras().getString("INTENT_EXTRA_CONTENT_ID");
		mController = new CollectionSelectionController(this, contentId);
		mController.init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so no broadcast reaches a controller after
		// teardown.
		unregisterReceiver(receiver);
	}
}
