/*
 * Shows one dialog chosen by the launching intent, first by its integer dialog id and, when that
 * is -1, by its action. The choice is made once in onCreate by comparing the id against resource
 * ids; any other id that is not -1 falls through to a download-error dialog built from title,
 * message, button-name and retry extras. With no id, the action picks a taste-profile error, a
 * quick-buy flow or the system search, and anything else finishes the activity at once. For
 * search, the closeOnNextUserInteraction flag makes onTouchEvent and onKeyDown close the activity
 * on the next touch or Home/Back key. Some branches first do background work, archiving preview
 * content or deleting expired subscription files, before the activity finishes.
 */
package com.mirivio.android.screens;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionUtils;
import com.mirivio.android.providers.subscriptions.dialogs.SubscriptionDialogBuilder;
import com.mirivio.android.purchase.quickbuy.QuickBuyDialogController;
import com.mirivio.android.readinglife.awardsengine.AwardType;
import com.mirivio.android.readinglife.awardsengine.AwardsProvider;
import com.mirivio.android.readinglife.awardsengine.awards.Award;
import com.mirivio.android.readinglife.ui.AwardDetailCarouselDialog;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ShowDialogActivity extends KoboActivity {

	/**
	 * These constants are compared with the intent action or used as extra keys, and each is
	 * prefixed with the app's package name, so Application.getContext() must already be usable
	 * when this class is first loaded.
	 */
	public final static String TASTE_PROFILE_ACTIVATION_OFFER_ACTION = Application.getContext().getPackageName() + ".ACTIVATION_OFFER";
	public static final String LAUNCH_PURCHASE_ACTION = Application.getContext().getPackageName() + ".LaunchPurchase";
	public static final String LIST_OF_CONVERTIBLE_PREVIEWS = Application.getContext().getPackageName() + ".ConvertiblePreviews";
	public static final String VOLUME_ID_TO_DOWNLOAD = Application.getContext().getPackageName() + "VolumeIdToDownload";
	
	/**
	 * Set only in the search branch of onCreate and read by onTouchEvent and onKeyDown to close
	 * the activity on the next touch or Home/Back key.
	 */
	private boolean closeOnNextUserInteraction;
	
	private void resetState() {
		closeOnNextUserInteraction = false;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The flag is cleared before dispatching so only the search branch below can turn it on.
		resetState();
		final String action = getIntent().getAction();	
		// -1 means no dialog id was sent, which routes to the action-based branches at the end.
		int dialogId = getIntent().getIntExtra("DIALOG_ID_INTENT_PARAM", -1);
		
		// requiresFullScreen looks only at the dialog id; for the award carousel, download error
		// and care notification ids the fullscreen window flag is cleared, and every other id
		// leaves the window flags as they are.
		if (!requiresFullScreen(action, dialogId)) {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		if (dialogId == R.id.facebook_id_already_in_use) {
			DialogFactory.getErrorDialog(this, this.getString(R.string.error_facebook_id_in_use_message),
					new Runnable() {
				@Override
				public void run() {
					// The error dialog's action logs out of Facebook before closing this activity.
					FacebookHelper.logout(ShowDialogActivity.this, true, false);
					finish();
				}
			}).show(this);
		}  else if(dialogId == R.id.award_detail_carousel_dialog) {
			final String achievementId = getIntent().getStringExtra("AWARD_ACHIEVEMENT_ID_INTENT_PARAM");

			// The award is looked up in createResult, off the main thread, and the carousel is
			// built in onPostExecute; dismissing it finishes this activity.
			new AsyncResultTask<Award>() {
				@Override
				protected Award createResult() {
					 final AwardType achievement = AwardType.fromAchievementId(achievementId);
					 return AwardsProvider.instance().getAward(achievement);
				}

				@Override
				protected void onPostExecute(Award award) {
					AwardDetailCarouselDialog dialog = new AwardDetailCarouselDialog(ShowDialogActivity.this);
					dialog.initWithAward(award);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							ShowDialogActivity.this.finish();
						}
					});
					UIHelper.INSTANCE.showDialogOnUIThread(ShowDialogActivity.this, dialog);
				}
			}.submit();
		} else if (dialogId == R.id.multiple_accounts_dialog) {
			// If the caller sent an authenticator response, it is told the request continued and
			// then answered with ERROR_CODE_CANCELED, so whoever waits on that account request
			// gets a result before the dialog is shown.
			Parcelable parcelable = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
			AccountAuthenticatorResponse response = (AccountAuthenticatorResponse) parcelable;
			if (response != null) {
				response.onRequestContinued();
				response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			DialogFactory.getMultipleAccountsDialog(this).show(this);
		} else if (dialogId == R.id.usb_storage_dialog_for_downloading_book) {
			// getCloseAction makes the dialog's action finish this activity.
			DialogFactory.getMessageDialog(this, getString(R.string.usb_storage_title), getString(R.string.usb_storage_message_for_downloading_book),
					getCloseAction(), false).show(this);
		} else if (dialogId == R.id.facebook_logout_error) {
			DialogFactory.getMessageDialog(this, getString(R.string.facebook_offline_logout_title), getString(R.string.facebook_offline_logout_message),
					null, true).show(this);
		} else if (dialogId == R.id.user_subscribed) {
			// The preview ids are copied into a new list, which is then archived in the background
			// and counted for the message.
			final Collection<String> convertiblePreviews = new ArrayList<String>(getIntent().getStringArrayListExtra(LIST_OF_CONVERTIBLE_PREVIEWS));
			undownloadBooks(convertiblePreviews);			
			final String title = getString(R.string.previews_conversion_dialog_title);
			final int quantity = convertiblePreviews.size();
			final String subName = SubscriptionUtils.getSubName();
			// The count selects the plural form and is also a format argument after the
			// subscription name, so 3 previews give the plural text filled with the name and 3,
			// while 1 preview gives the singular form.
			final String message = getResources().getQuantityString(R.plurals.previews_conversion_dialog_message, quantity, subName, quantity);
			DialogFactory.getMessageDialog(this, title, message, null, true).show(this);
		} else if (dialogId == R.id.user_subscription_ended) {
			final String dialogTitle = SubscriptionUtils.getStringWithSubName(R.string.subscription_cancelled_dialog_title);
			final String dialogBody = SubscriptionUtils.getStringWithSubName(R.string.subscription_expired_dialog_body);
			// The dialog's action starts the deletion, and deleteExpiredSubscriptionEpubs finishes
			// the activity only after the files are gone.
			DialogFactory.getMessageDialog(this, dialogTitle, dialogBody, new Runnable() {
				@Override
				public void run() {
					deleteExpiredSubscriptionEpubs();
				}
			}, false).show(this);
		}else if (dialogId == R.id.subs_books_cancellation_dialog) {
			Intent intent = getIntent();
			String volumeid = intent.getStringExtra(VOLUME_ID_TO_DOWNLOAD);
			// The builder is given the volume id from the intent, runs a library sync if needed
			// when an error occurs, and is asked to finish the activity.
			new SubscriptionDialogBuilder(volumeid, SubscriptionProvider.getInstance()).
			errorRunnable(LibrarySyncManager.INSTANCE::doLibrarySyncIfNeeded).finishActivity(true).show(this);
		} else if (dialogId != -1) {
			// Catch-all for any other dialog id, such as the download error dialog, reading every
			// text from intent extras.
			Intent intent = getIntent();
			String title = intent.getStringExtra("TITLE_PARAM");
			String message = intent.getStringExtra("MESSAGE_PARAM");
			String okName = intent.getStringExtra("OK_PARAM");
			String retryName = intent.getStringExtra("RETRY_PARAM");
			String intentUri = intent.getStringExtra("RETRY_INTENT_PARAM");
			Intent retryIntent = null;
			// The retry intent travels as an intent-scheme URI; if parsing fails it is only logged
			// and the dialog still appears with a null retry intent.
			if (!TextUtils.isEmpty(intentUri)) {
				try {
					retryIntent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
				} catch (Exception e) {
					Log.d(getClass().getName(), "Could not rebuild retry intent");
				}
			}
			DialogFactory.getDownloadErrorDialog(this, title, message, okName, retryName, retryIntent, true).show(this);
		} else {
			if (TASTE_PROFILE_ACTIVATION_OFFER_ACTION.equals(action)) {				
				DialogFactory.getErrorDialog(this, this.getString(R.string.taste_profile_activation_offer_not_available),
						new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}).show(this);
			} else if (LAUNCH_PURCHASE_ACTION.equals(action)) {
				QuickBuyDialogController controller = new QuickBuyDialogController(this, getIntent());
				controller.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				controller.show();
			} else if (getIntent().getIntExtra("ACTION_ID_INTENT_PARAM", -1) == R.id.search_menu_item) {
				// Set before opening search so that the first touch or Home/Back press afterwards
				// finishes this otherwise empty activity.
				closeOnNextUserInteraction = true;
				onSearchRequested();
			} else {
				// An unrecognised launch shows nothing and finishes immediately.
				finish();
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();		
		startSearch(null, false, appData, false);
		return true;
	}
	
	/**
	 * The action parameter plays no part in the result.
	 */
	private boolean requiresFullScreen(final String action, final int dialogId) {
		return dialogId != R.id.award_detail_carousel_dialog 
				&& dialogId != R.id.download_error_dialog
				&& dialogId != R.id.kobo_care_notification_dialog;
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if (closeOnNextUserInteraction) {
			finish();
			handled = true;
		} else {
			handled = super.onTouchEvent(event);
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (closeOnNextUserInteraction && (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK)) {
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private Runnable getCloseAction(){
		return new Runnable() {			
			@Override
			public void run() {
				finish();
			}
		};
	}

	@Override
	public String getTrackingPageName() {
		return null;
	}	

	@Override
	protected boolean trackPageViewOnCreate() {
		return false;
	}
	
	private void undownloadBooks(final Iterable<String> convertiblePreviews){
		// Each preview is archived on a background task, and only after the loop is the pending
		// preview-conversion setting set to false.
		new StatelessAsyncTask() {
			@Override
			protected void doTask() {
				for(String contentId : convertiblePreviews){
					SaxLiveContentProvider.getInstance().archiveContent(contentId);
				}
				SettingsProvider.BooleanPrefs.SETTINGS_HAS_PENDING_PREVIEWS_CONVERSION_DIALOG.put(false);				
			}
		}.submit();
	}

	final void deleteExpiredSubscriptionEpubs(){		
		// The expired-subscription file list is gathered before the progress dialog is shown, on
		// the calling thread.
		final List<File> filePaths = EPubUtil.getInstance().getEpubFilePathsOfExpiredSubscriptionBooks();

		//show a progress loader so the user knows we are actually doing something
		final ProgressDialog progressDialog = new ProgressDialog(this);		
		progressDialog.setMessage(getString(R.string.subscription_cancelled_update_library_progress));
		// Not cancelable, so the user cannot dismiss the loader while files are still being
		// deleted.
		progressDialog.setCancelable(false);
		UIHelper.INSTANCE.showDialogOnUIThread(this, progressDialog);

		// When the delete task finishes it dismisses the loader if still visible, clears the
		// pending-deletion setting and closes the activity.
		new FileUtil.DeleteTempItemsTask(){				
			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				SettingsProvider.BooleanPrefs.SETTINGS_HAS_PENDING_DELETION_OF_EXPIRED_SUBSCRIPTION_EPUBS.put(false);
				ShowDialogActivity.this.finish();				
			}			
		}.submit(filePaths.toArray(new File[filePaths.size()]));
	}
}
