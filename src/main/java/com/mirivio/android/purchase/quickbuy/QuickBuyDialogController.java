/*
 * Decides how a quick-buy request is presented and builds the arguments bundle the quick-buy
 * dialogs read. Arguments come either from an intent's extras or from a content ID, reader-app
 * flag, title and price. show() checks three cases in order: if quick buy is disabled in settings,
 * it opens the full purchase page; if the content ID or title is missing, it shows an error
 * dialog; otherwise it adds QuickBuyMainDialog as a fragment. launchPurchasePageAndFinish is
 * package-visible so other quick-buy classes can fall back to the purchase page the same way.
 */
package com.mirivio.android.purchase.quickbuy;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Price;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.purchase.PurchaseHelper;
import com.mirivio.android.screens.AppLoading;
import com.mirivio.android.tw.R;

public class QuickBuyDialogController {

    private static final String TAG = QuickBuyDialogController.class.getSimpleName();

    private final Activity activity;
    private final Bundle args;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * Uses the intent's extras directly as the arguments. They must carry "ContentID" and "Title"
     * for the main dialog to be shown.
     */
    public QuickBuyDialogController(final Activity activity, Intent intent) {
        this.activity = activity;
        args = intent.getExtras();
    }

    /**
     * A null price leaves "PriceBeforeTax" and "CurrencyCode" out of the bundle entirely.
     */
    public QuickBuyDialogController(final Activity activity,
                                    String contentId,
                                    boolean fromReaderApp,
                                    String title,
                                    Price price) {
        this.activity = activity;
        args = new Bundle();
        args.putString("ContentID", contentId);
        args.putBoolean("FROM_READER_APP", fromReaderApp);
        args.putString("Title", title);
        if (price != null) {
            // When the device factory allows the alternate price, the bundle stores that price's
            // amount and currency instead of the default amount and currency.
            if (DeviceFactory.INSTANCE.allowKoboLovePrice(price)) {
                args.putString("PriceBeforeTax", price.getLoveAmount().toString());
                args.putString("CurrencyCode", price.getLoveCurrency());
            } else {
                args.putString("PriceBeforeTax", price.getDefaultAmount().toString());
                args.putString("CurrencyCode", price.getDefaultCurrency());
            }
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void show() {
        // The settings check comes first, so with quick buy disabled even a bundle with missing
        // fields goes to the purchase page.
        if (!SettingsHelper.getInstance().isQuickBuyEnabled()) {
            launchPurchasePageAndFinish(activity, args, null);
        } else if (isMissingRequiredFields()) {
            showMissingRequiredFieldsDialog();
        } else {
            showMainDialog();
        }
    }

    private boolean isMissingRequiredFields() {
        String contentID = args.getString("ContentID");
        String title = args.getString("Title");
        // Treats both null and empty strings as missing.
        return TextUtils.isEmpty(contentID) || TextUtils.isEmpty(title);
    }

    private void showMissingRequiredFieldsDialog() {
        String contentID = args.getString("ContentID");
        String title = args.getString("Title");
        Log.e(TAG, "Either contentID or content title is missing: contentID = " + contentID + ", title = " + title);
        // The dialog's callback forwards to the controller's dismiss listener with a null
        // DialogInterface, because no quick-buy dialog was ever shown. Listeners must accept a
        // null argument.
        DialogFactory.getMessageDialog(activity,
                activity.getString(R.string.quick_buy_general_error_title),
                activity.getString(R.string.quick_buy_general_error_message),
                () -> {
                    if (onDismissListener != null) {
                        onDismissListener.onDismiss(null);
                    }
                }, false).show(activity);
    }

    private void showMainDialog() {
        QuickBuyMainDialog dialog = new QuickBuyMainDialog();
        dialog.setArguments(args);
        // The listener is passed on before the fragment is added, so it is in place before any
        // dismissal.
        dialog.setOnDismissListener(onDismissListener);
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.add(dialog, TAG);
        // Allows the commit after the activity has saved its state. If that happens, the added
        // dialog may be lost when the state is restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Loads the local content in the background, but only uses its completion as a trigger; the
     * loaded content is not used. Reader-app callers open the purchase page through
     * PurchaseHelper, while others go through AppLoading with LAUNCH_PURCHASE_PAGE as a new task
     * root.
     */
    static void launchPurchasePageAndFinish(final Activity activity, Bundle args, Runnable onLaunchAction) {
        final String contentId = args.getString("ContentID");
        final boolean fromReaderApp = args.getBoolean("FROM_READER_APP", false);
        new AsyncResultTask<Content>() {

            @Override
            protected Content createResult() {
                return SaxLiveContentProvider.getInstance().getLocalContent(contentId);
            }

            @Override
            protected void onPostExecute(Content result) {
                if(fromReaderApp) {
                    PurchaseHelper.INSTANCE.launchPurchasePage(activity, contentId);
                } else {
                    Intent intent = new Intent(activity, AppLoading.class);
                    intent.setAction(AppLoading.LAUNCH_PURCHASE_PAGE);
                    intent.putExtra("ContentID", contentId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    activity.startActivity(intent);
                }
                if (onLaunchAction != null) {
                    onLaunchAction.run();
                }
                // The optional action runs before this check. The activity is finished only when
                // the Application launcher check passes, so on other launchers it stays open
                // behind the purchase page.
                if (Application.isKoboAndNotZeusLauncher()) {
                    activity.finish();
                }
            }
        }.submit(new Void[0]);
    }
}
