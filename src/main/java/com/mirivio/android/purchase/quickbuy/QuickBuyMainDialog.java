/*
 * Shows a one-step purchase confirmation for a single content item and carries it through to a
 * completed purchase. onCreateDialog reads the item and an optional known price from the
 * arguments, builds the AlertDialog and starts a background product check. The check stores a
 * purchase id and a current price in checkProductResult and updatedPrice. Tapping buy sends that
 * id to doPurchase. Any failure status goes to handleError, which retitles the dialog and rewires
 * its positive button. The visibility of loadingSpinner doubles as the flag that the user is
 * waiting, so a check that finishes while it shows moves straight on to the next step.
 */
package com.mirivio.android.purchase.quickbuy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Price;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.helpers.adder.BookAdder;
import com.mirivio.android.providers.RecommendationProvider;
import com.mirivio.android.purchase.quickbuy.QuickBuyPurchaseResult.ResultStatus;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;

public class QuickBuyMainDialog extends DialogFragment {
    private String contentId;
    private ContentType contentType;
    private String title;
    /**
     * Null unless the arguments hold both price keys; a successful check then fills it from
     * updatedPrice, and from that point the dialog counts the price as known.
     */
    private Price oldPrice;

    /**
     * Null while the check request is still running. After an error it is replaced by a copy
     * marked OK, so the next buy or retry tap goes straight to doPurchase with the same purchase
     * id.
     */
    private QuickBuyPurchaseResult checkProductResult;

    private AlertDialog dialog;
    /**
     * Saved in onSaveInstanceState so that a recreated dialog hands over to the completion dialog
     * instead of offering the purchase again.
     */
    private boolean isPurchaseComplete = false;
    private FragmentManager fragmentManager;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * Created on the background thread before each check request; handleError reads it for the
     * changed-currency and changed-price messages.
     */
    private Price updatedPrice;

    @Bind(R.id.quick_buy_dialog_message)
    TextView messageView;

    @Bind(R.id.quick_buy_link_message)
    TextView linkMessageView;

    @Bind(R.id.quick_buy_loading_spinner)
    View loadingSpinner;

    @Bind(R.id.quick_buy_content)
    View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment and its fields across configuration changes, so a request that
        // finishes after a rotation still updates the same state.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        fragmentManager = getFragmentManager();
        Bundle arguments = getArguments();
        contentId = arguments.getString("ContentID");
        String contentTypeStr = arguments.getString("ContentType");
        // A missing or empty type string falls back to Volume.
        if (!TextUtils.isEmpty(contentTypeStr)) {
            contentType = ContentType.safeValueOf(contentTypeStr);
        } else {
            contentType = ContentType.Volume;
        }
        title = arguments.getString("Title");
        // Both keys are needed; arguments with only PriceBeforeTax leave oldPrice null, so the
        // button reads plain buy until the check supplies a price.
        if (arguments.containsKey("PriceBeforeTax") && arguments.containsKey("CurrencyCode")) {
            oldPrice = new Price(contentId);
            String currencyCode = arguments.getString("CurrencyCode");
            String priceBeforeTax = arguments.getString("PriceBeforeTax");
            oldPrice.setValues(Price.Type.DEFAULT, currencyCode, priceBeforeTax);
        }
        if (savedInstanceState != null) {
            isPurchaseComplete = savedInstanceState.getBoolean("PURCHASE_COMPLETE", false);
        }
        setupUI();
        // A restored, already-completed purchase is handed to the completion dialog, which also
        // dismisses this one, so no dialog is returned.
        if (isPurchaseComplete) {
            setupPurchaseCompleteView();
            return null;
        }
        Analytics.trackNativeQuickBuyView(contentId);
        // Copies the platform message view's side padding onto the custom text views so they line
        // up with the dialog's own margins.
        dialog.setOnShowListener(dialogInterface -> {
                View messageTextView = ((AlertDialog)dialogInterface).findViewById(android.R.id.message);
                if (messageTextView != null) {
                    int left = messageTextView.getPaddingLeft();
                    int right = messageTextView.getPaddingRight();
                    messageView.setPadding(left, messageView.getPaddingTop(), right, messageView.getPaddingBottom());
                    linkMessageView.setPadding(left, linkMessageView.getPaddingTop(), right, linkMessageView.getPaddingBottom());
                }
                // Runs on show because AlertDialog creates its buttons only then, and
                // setupPurchaseView needs the positive button to replace its listener.
                setupPurchaseView();
        });
        // Started after the show listener is set; the result may arrive before or after the dialog
        // appears, and setupPurchaseView handles either order.
        createQuickBuyPurchase();
        return dialog;
    }

    private void setupUI() {
        View dialogContentView = getActivity().getLayoutInflater().inflate(R.layout.quick_buy_layout, null);
        ButterKnife.bind(this, dialogContentView);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.StandardKoboWhiteDialog))
                .setTitle(R.string.quick_buy_title)
                .setView(dialogContentView)
                .setNegativeButton(R.string.cancel_camelcase, (dialogInterface, i) -> dismiss());
        String buyText;
        if (oldPrice != null) {
            buyText = getString(R.string.buy_x, oldPrice.getDefaultDisplayString());
        } else {
            buyText = getString(R.string.buy);
        }
        // A builder button dismisses the dialog after its click; setupPurchaseView and
        // showErrorMessageView later swap in a direct listener so that the dialog stays open.
        builder.setPositiveButton(buyText, (dialogInterface, i) -> doBuyNowButtonAction());
        dialog = builder.create();
        // Every back press is consumed, but cancel only dismisses when no spinner is showing, so
        // back does nothing during a request.
        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
            boolean keyWasConsumed = false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                cancel();
                keyWasConsumed = true;
            }
            return keyWasConsumed;
        });
    }

    private void cancel() {
        if (loadingSpinner.getVisibility() != View.VISIBLE) {
            dismiss();
        }
    }

    private void launchPurchasePageAndFinish() {
        QuickBuyDialogController.launchPurchasePageAndFinish(getActivity(), getArguments(), () -> dismiss());
    }

    private void setupPurchaseView() {
        // A stored result with no price means the check failed, because a successful check always
        // fills oldPrice before this is called.
        if (oldPrice == null && checkProductResult == null) {
            setupLoadingView();
        } else if (oldPrice == null) {
            handleError(checkProductResult.getResultStatus());
        } else {
            showLoadingSpinner(false);
            dialog.setTitle(R.string.quick_buy_title);
            messageView.setText(getString(R.string.quick_buy_purchase_text, title));
            // The underlined link abandons quick buy and opens the full purchase page, for example
            // to enter a promo code.
            updateLinkMessage(R.string.quick_buy_promo_code_message, view -> {
                    Analytics.trackNativeQuickBuyPromoCode(contentId);
                    launchPurchasePageAndFinish();
            });
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setOnClickListener(dialogView -> doBuyNowButtonAction());
            }
        }
    }

    private void updateLinkMessage(int messageResId, View.OnClickListener onClickListener) {
        linkMessageView.setVisibility(View.VISIBLE);
        linkMessageView.setOnClickListener(onClickListener);
        SpannableString content = new SpannableString(getString(messageResId));
        // Underlines the whole string, from 0 to its length, so the text reads as a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        linkMessageView.setText(content);
    }

    private void doBuyNowButtonAction() {
        // A tap before the check returns only shows the spinner; onPostExecute then sees it
        // visible and calls doPurchase itself.
        if (checkProductResult == null) {
            setupProcessingOrderView();
        } else if (checkProductResult.getResultStatus() != ResultStatus.OK && checkProductResult.getResultStatus() != ResultStatus.OK_PRODUCT_ID_CHANGED) {
            handleError(checkProductResult.getResultStatus());
            //readd the results to trigger 1click again
            checkProductResult = new QuickBuyPurchaseResult(checkProductResult, ResultStatus.OK);
        } else {
            setupProcessingOrderView();
            doPurchase(checkProductResult.getPurchaseId());
        }
    }

    private void setupLoadingView() {
        dialog.setTitle(R.string.please_wait_text);
        showLoadingSpinner(true);
    }

    private void setupProcessingOrderView() {
        dialog.setTitle(R.string.quick_buy_processing_order_title);
        showLoadingSpinner(true);
    }

    private void setupPurchaseCompleteView() {
        // This local shadows the dialog field; the new fragment gets the same arguments and
        // dismiss listener.
        QuickBuyCompleteDialog dialog = new QuickBuyCompleteDialog();
        dialog.setArguments(getArguments());
        dialog.setOnDismissListener(onDismissListener);
        dialog.show(fragmentManager, QuickBuyCompleteDialog.TAG);
        dismiss();
    }

    private void showLoadingSpinner(boolean isLoading) {
        // Async results can arrive after the fragment is detached, when getResources would fail,
        // so nothing is changed then.
        if (getActivity() != null) {
            dialog.setCanceledOnTouchOutside(!isLoading);
            loadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            contentView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            // Looks up the platform's internal button panel by name; an id of 0 means it was not
            // found, so each button is hidden on its own instead.
            int buttonPanelId = getResources().getIdentifier("buttonPanel", "id", "android");
            if (buttonPanelId != 0) {
                View buttonPanelView = dialog.findViewById(buttonPanelId);
                Helper.setViewVisibility(buttonPanelView, isLoading ? View.GONE : View.VISIBLE);
            } else {
                Helper.setViewVisibility(dialog.getButton(Dialog.BUTTON_POSITIVE), isLoading ? View.GONE : View.VISIBLE);
                Helper.setViewVisibility(dialog.getButton(Dialog.BUTTON_NEGATIVE), isLoading ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void createQuickBuyPurchase() {
        AsyncResultTask<QuickBuyPurchaseResult> task = new AsyncResultTask<QuickBuyPurchaseResult>() {
                @Override
                protected QuickBuyPurchaseResult createResult() {
                    // Assigned here, before the request, so that onPostExecute and handleError
                    // read the Price object passed to the sender for this check.
                    updatedPrice = new Price(contentId);
                    return QuickBuyRequestSender.INSTANCE.createQuickBuyPurchase(contentId, oldPrice, updatedPrice);
                }

                @Override
                protected void onPostExecute(QuickBuyPurchaseResult result) {
                    checkProductResult = result;
                    boolean continueAfterGettingPrice = false;
                    // On success with no known price, the new price is adopted and the buy button
                    // relabelled, e.g. buy_x filled with its display string.
                    if (checkProductResult.getResultStatus() == ResultStatus.OK || checkProductResult.getResultStatus() == ResultStatus.OK_PRODUCT_ID_CHANGED) {
                        if (oldPrice == null) {
                            oldPrice = new Price(updatedPrice);
                            Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
                            if (button != null) {
                                button.setText(getString(R.string.buy_x, oldPrice.getDefaultDisplayString()));
                            }
                            continueAfterGettingPrice = true;
                        }
                    }
                    // With no spinner showing, the result is only stored and the user's later tap
                    // decides what happens.
                    if (loadingSpinner.getVisibility() == View.VISIBLE) {
                        // The spinner here came from setupLoadingView, so the user now sees the
                        // confirmation instead of buying at once.
                        if (continueAfterGettingPrice) {
                            setupPurchaseView();
                        } else {
                            if (checkProductResult.getResultStatus() != ResultStatus.OK && checkProductResult.getResultStatus() != ResultStatus.OK_PRODUCT_ID_CHANGED) {
                                handleError(checkProductResult.getResultStatus());
                                //readd the results to trigger 1click again
                                checkProductResult = new QuickBuyPurchaseResult(checkProductResult, ResultStatus.OK);
                            } else {
                                // With the price already known, the spinner means buy was tapped
                                // during the check, so the purchase completes without another tap.
                                doPurchase(checkProductResult.getPurchaseId());
                            }
                        }
                    }
                }
            };
        task.submit();
    }

    private void doPurchase(String purchaseId) {
        new AsyncResultTask<QuickBuyPurchaseResult>() {
                @Override
                protected QuickBuyPurchaseResult createResult() {
                    return QuickBuyRequestSender.INSTANCE.completeQuickBuyPurchase(purchaseId);
                }

                @Override
                protected void onPostExecute(QuickBuyPurchaseResult result) {
                  if (result.getResultStatus() == ResultStatus.OK || result.getResultStatus() == ResultStatus.OK_PRODUCT_ID_CHANGED) {
                      // Set before the completion view is shown, so a save during the handover
                      // still records the finished purchase.
                      isPurchaseComplete = true;
                      showLoadingSpinner(false);
                      BookAdder.INSTANCE.addPurchasedBookToLibraryFromWebStore(contentId, getActivity());
                      RecommendationProvider.getInstance().removeRecommendation(contentId, 0);
                      Analytics.trackPurchaseEvent(contentId, contentType);
                      Analytics.trackNativeQuickBuyPurchaseCompleted(contentId);
                      setupPurchaseCompleteView();
                  } else {
                      // checkProductResult stays OK here, so the retry button wired by the
                      // two-argument showErrorMessageView calls doPurchase again.
                      handleError(result.getResultStatus());
                  }
                }
            }.submit();
    }

    private void handleError(ResultStatus resultStatus) {
        // The two price-changed branches only retitle the dialog and change its text; every other
        // branch also rewrites the positive button and hides the link.
        showLoadingSpinner(false);
        if (resultStatus == ResultStatus.CURRENCY_CODE_CHANGED) {
            String title = getString(R.string.quick_buy_currency_changed_title, updatedPrice.getDefaultCurrency());
            dialog.setTitle(title);
            messageView.setText(getString(R.string.quick_buy_price_changed_message, updatedPrice.getDefaultDisplayString()));
        } else if (resultStatus == ResultStatus.PRICE_BEFORE_TAX_CHANGED) {
            dialog.setTitle(R.string.quick_buy_price_changed_title);
            messageView.setText(getString(R.string.quick_buy_price_changed_message, updatedPrice.getDefaultDisplayString()));
        } else if (resultStatus == ResultStatus.USER_INFO_NOT_VALID_FOR_PURCHASE) {
            showErrorMessageView(R.string.quick_buy_no_credit_card_title,
                                 R.string.quick_buy_no_credit_card_message,
                                 R.string.continue_text,
                                 (view) -> launchPurchasePageAndFinish());
        } else if (resultStatus == ResultStatus.NOT_CONNECTED_FOR_CHECK_PRODUCT) {
            showErrorMessageView(R.string.quick_buy_no_connection_title,
                                 R.string.quick_buy_no_connection_message,
                                 R.string.retry_camcelcase,
                                 (dialogView) -> retryCheckProductRequest());
        } else if (resultStatus == ResultStatus.GENERAL_ERROR_FOR_CHECK_PRODUCT) {
            showErrorMessageView(R.string.quick_buy_general_error_title,
                                 R.string.quick_buy_general_error_message,
                                 R.string.retry_camcelcase,
                                 (dialogView) -> retryCheckProductRequest());
        } else if (resultStatus == ResultStatus.NOT_CONNECTED_FOR_PURCHASE_COMPLETION) {
            showErrorMessageView(R.string.quick_buy_no_connection_title, R.string.quick_buy_no_connection_message);
        } else if (resultStatus == ResultStatus.PRODUCT_NOT_AVAILABLE_TO_USER) {
            showErrorMessageView(R.string.quick_buy_item_unavailable_title,
                                 R.string.quick_buy_product_not_available_to_user_message);
        } else if (resultStatus == ResultStatus.PRODUCT_TYPE_NOT_SUPPORTED) {
            showErrorMessageView(R.string.quick_buy_item_unavailable_title,
                                 R.string.quick_buy_product_type_not_supported_message,
                                 R.string.quick_buy_go_to_kobo_store,
                                 (view) -> NavigationHelper.INSTANCE.goToStoreInformationPage(getActivity(), contentId, AnalyticsConstants.AnalyticPageView.NATIVE_QUICK_BUY.getUrl(), AnalyticsConstants.Origin.NotApplicable));
        } else if (resultStatus == ResultStatus.PRODUCT_IS_INACTIVE) {
            showErrorMessageView(R.string.quick_buy_item_unavailable_title,
                                 R.string.quick_buy_product_is_inactive_message);
        } else if (resultStatus == ResultStatus.PRODUCT_NOT_PURCHASABLE) {
            showErrorMessageView(R.string.quick_buy_item_unavailable_title,
                                 R.string.quick_buy_product_not_purchasable_message);
        } else {
            showErrorMessageView(R.string.quick_buy_general_error_title, R.string.quick_buy_general_error_message);
        }
        // Missing billing info is tracked separately; all other statuses, including price changes,
        // count as general errors.
        if (resultStatus == ResultStatus.USER_INFO_NOT_VALID_FOR_PURCHASE) {
            Analytics.trackNativeQuickBuyNoBillingInfoError(contentId);
        } else {
            Analytics.trackNativeQuickBuyGeneralError(contentId);
        }
    }

    /**
     * The spinner keeps onPostExecute moving: with no price the new result leads to the
     * confirmation, and with a price it leads straight to doPurchase.
     */
    private void retryCheckProductRequest() {
        if (oldPrice == null) {
            setupLoadingView();
        } else {
            setupProcessingOrderView();
        }
        createQuickBuyPurchase();
    }

    private void showErrorMessageView(int dialogTitleId, int messageId) {
        // Defaults the button to retry, which goes through doBuyNowButtonAction and so to
        // doPurchase once the result has been re-marked OK.
        showErrorMessageView(dialogTitleId, messageId, R.string.retry_camcelcase, view -> doBuyNowButtonAction());
    }

    private void showErrorMessageView(int dialogTitleId, int messageId, int buttonId, View.OnClickListener clickListener) {
        // Hides the promo link so that the only action offered is the rewired positive button.
        linkMessageView.setVisibility(View.GONE);
        dialog.setTitle(dialogTitleId);
        messageView.setText(messageId);
        // The button is null until the dialog has been shown, and then only the text changes.
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setText(getString(buttonId));
            button.setOnClickListener(clickListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putBoolean("PURCHASE_COMPLETE", isPurchaseComplete);
        }
        super.onSaveInstanceState(outState);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Forwards dismissal to the caller's listener; setupPurchaseCompleteView passes the same
     * listener on to the completion dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
