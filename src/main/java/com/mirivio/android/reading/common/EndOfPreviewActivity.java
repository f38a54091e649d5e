/*
 * Shows the screen a reader reaches at the end of a preview or at a locked chapter, offering to
 * buy, get or save the title, or to sign in. onCreate reads the content ID, page direction, mode
 * and gesture flag from the intent, and sets a theme before the parent's onCreate. It then
 * inflates one of two button layouts into a stub, choosing the social sign-in layout for an
 * anonymous user of a free title. loadCover fetches the library item and its cover, and its
 * completion callback fills in the hints and wires the buy and save-preview buttons, which exist
 * only in the other layout. Save results come back through the handler and sign-in results through
 * onActivityResult, and both end in updateSaveButton.
 */
package com.mirivio.android.reading.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.garridex.readerlibrary.external.CoverImageContentResolver;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.garridex.readerlibrary.view.RightFlingCloseDetector;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Price;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.helpers.adder.AddContentContextBuilder;
import com.mirivio.android.helpers.adder.AddContentToLibraryContext;
import com.mirivio.android.helpers.adder.BookAdder;
import com.mirivio.android.itemdetails.bannerscontroller.BannersController;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.purchase.PurchaseHelper;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.screens.SignInPurchaseDelegate;
import com.mirivio.android.social.buttons.SocialLoginButton;
import com.mirivio.android.social.buttons.SocialLoginButtonsHelper;
import com.mirivio.android.social.signin.SocialSignInActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.util.ViewHelper;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

/**
 * HandlerLeak is suppressed for the anonymous handler field further down. The activity also
 * listens to the close detector so that onClose can finish it.
 */
@SuppressLint("HandlerLeak")
public class EndOfPreviewActivity extends KoboActivity implements RightFlingCloseDetector.CloseDetectorListener {

    /**
     * Built in onCreate on the background view and updated from loadCover once the library item is
     * known.
     */
    private BannersController mBannersController;

    @Bind(R.id.cover_view)
    ImageView coverItemView;
    @Bind(R.id.background)
    View background;
    @Bind(R.id.button_container_stub)
    ViewStub buttonStub;
    @Bind(R.id.save_preview_hint)
    TextView savePreviewHint;
    @Bind(R.id.buy_hint)
    TextView buyHint;
    @Bind(R.id.loading_spinner)
    View loadingSpinner;

    /**
     * Assigned only when setupButtons inflates the non-social layout. Both stay null when the
     * social sign-in buttons are shown, which is why setupNightMode null-checks buyNow.
     */
    private TextView buyNow;
    private View savePreview;

    /**
     * Looked up once in onCreate by content ID and may be null. When it is, the buy label carries
     * no price and no heart icon is drawn.
     */
    private Price priceData;
    
    /**
     * Captured once at creation and read by updateCoverItemVisibility.
     */
    private int orientation;
    
    /**
     * Set inside loadCover's createResult, then read by its completion callback and by the click
     * listeners.
     */
    private LibraryItem<Content> volume;
    
    private RightFlingCloseDetector closeDetector;
    /**
     * When false, dispatchTouchEvent reports every unconsumed touch as handled, and the close
     * detector never sees it.
     */
    private boolean gesturesEnabled;

    /**
     * String resource IDs taken from the ActivityMode in setupActivityMode. That method must run
     * before setupActionBar and before loadCover sets the buy hint.
     */
    private int buySuggestionString;
    private int actionbarTitle;

    private String contentID;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate and setContentView so the inflated views
        // pick it up. The direction defaults to left-to-right when the extra is absent.
        boolean isLeftToRight =
                getIntent().getBooleanExtra("EndOfPreviewActivity.INTENT_KEY_IS_PAGE_PROGRESSION_LEFT_TO_RIGHT", true);
        selectTheme(isLeftToRight);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.end_of_preview);
        // Binding needs the content view already set, and must come before every helper below that
        // touches the bound fields.
        ButterKnife.bind(this);

        contentID = getIntent().getStringExtra("ContentID");
        orientation = getResources().getConfiguration().orientation;
        // Passes a fifth of the window width together with the page direction; for example, a
        // 1080-pixel window gives 216.
        closeDetector = new RightFlingCloseDetector(this, this, DeviceFactory.INSTANCE.getWindowWidth() / 5, isLeftToRight);
        gesturesEnabled = getIntent().getBooleanExtra("GESTURES_ENABLED", true);

        mBannersController = new BannersController(this, background);

        priceData = PriceProvider.getInstance().getPriceByContentId(contentID);

        // Order matters here. The mode supplies the title that setupActionBar reads, and
        // setupButtons assigns buyNow before setupNightMode styles it.
        setupActivityMode();
        setupActionBar();
        setupButtons();
        setupNightMode();
        updateCoverItemVisibility();
        
        savePreviewHint.setText(R.string.end_of_preview_save_preview_reading_list);
        
        // Buttons are wired only when the cover task completes, so until then the inflated buttons
        // have no click listeners.
        loadCover();

        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.RX_EndOfPreview);
    }

    private void setupActivityMode() {
        ActivityMode activityMode;
        try {
            // Enum.valueOf throws NullPointerException when the extra is missing and
            // IllegalArgumentException for an unknown name; both cases fall back to
            // END_OF_PREVIEW.
            activityMode = ActivityMode.valueOf(getIntent().getStringExtra("ACTIVITY_MODE"));
        }
        catch (IllegalArgumentException | NullPointerException e) {
            activityMode = ActivityMode.END_OF_PREVIEW;
        }
        actionbarTitle = activityMode.getActionbarTitleStringId();
        buySuggestionString = activityMode.getBuySuggestionStringId();
    }

    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(StringUtil.INSTANCE.highlightWholeString(getString(actionbarTitle), new StringUtil.HighlightTextParams(1)));
        if (SettingsHelper.getInstance().isNightModeOn()) {
            getActionBar().setLogo(R.drawable.action_bar_up_arrow_white);
        }
        else {
            getActionBar().setLogo(R.drawable.action_bar_up_arrow);
        }
    }

    /**
     * Shows the spinner and loads the library item and its cover bitmap. On completion it
     * configures the hints and the buy and save buttons, then hides the spinner.
     */
    private void loadCover() {
        new AsyncResultTask<Bitmap>() {
            @Override
            protected void onPreExecute() {
                loadingSpinner.setVisibility(View.VISIBLE);
            }

            @Override
            protected Bitmap createResult() {
                // Stored in the field so that onPostExecute and the click listeners can use it.
                volume = contentProvider.getLibraryItem(contentID, true);
                ImageConfig imageConfig = new ImageConfig(volume.getContent().getImageId(), ImageType.Cover);
                // The cover lookup falls through three sources: the image cache, then a file path
                // from CoverImageContentResolver decoded with BitmapFactory, then the default
                // cover.
                Bitmap bookCover = Cache.getImage(imageConfig);
                if (bookCover == null) {
                    CoverImageContentResolver resolver = new CoverImageContentResolver(EndOfPreviewActivity.this);
                    String imagePath = resolver.getImagePath(Cache.getImageConfigCacheKey(imageConfig), ImageDownloadPriority.HIGHEST);
                    // decodeFile returns null when the file cannot be decoded, which sends control
                    // on to the default-cover step.
                    bookCover = BitmapFactory.decodeFile(imagePath);
                }
                if (bookCover == null) {
                    bookCover = Cache.getDefaultCoverImage(EndOfPreviewActivity.this);
                }
                return bookCover;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // isFree decides the hint text, which button branch below runs, and which action
                // both click listeners take.
                final boolean isFree = PriceProvider.getInstance().isFree(contentID);

                if (volume != null) {
                    mBannersController.update(volume);
                }

                buyHint.setText(isFree ? R.string.create_account_to_continue_reading : buySuggestionString);
                // The save-preview hint shows only for a paid title with an anonymous user; a free
                // title hides it whoever the user is.
                savePreviewHint.setVisibility(!isFree && UserProvider.getInstance().isAnonymousUser() ? View.VISIBLE : View.GONE);
                coverItemView.setImageBitmap(result);

                // The same test made setupButtons inflate the social layout, so inside this block
                // buyNow and savePreview are the views found in the button layout.
                if (!hasSocialSignInButtons()) {
                    // There are three cases. A subscriber whose title is in the subscription gets
                    // no buy button and a subscription hint, and the save button shrinks to its
                    // content. A paid title gets a priced buy button. A free title gets a
                    // create-account label where native account creation exists, and otherwise no
                    // buy button.
                    if (SubscriptionProvider.getInstance().isUserSubscribed()
                            && SubscriptionProvider.getInstance().isAvailableViaSubscription(volume.getContent())) {
                        buyNow.setVisibility(View.GONE);
                        buyHint.setText(R.string.subscriptions_eop_hint);
                        ViewHelper.removeLayoutMargins(savePreview);
                        ViewHelper.setViewWidth(savePreview, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    else if (!isFree) {
                        updateSaveButton(false);
                        setupBuyNowButton();
                        setupLoveComponents();
                    }
                    else {
                        if (DeviceFactory.INSTANCE.hasNativeCreateAccount()) {
                            updateSaveButton(false);
                            Spannable createAccountString = new SpannableString(getResources().getString(R.string.create_account));
                            StringUtil.INSTANCE.highlightText(createAccountString, new String[]{ createAccountString.toString() }, new StringUtil.HighlightTextParams(2).font("serif"));
                            ViewGroup.LayoutParams params = buyNow.getLayoutParams();
                            params.width = getResources().getDimensionPixelSize(R.dimen.eop_create_account_button_width);
                            buyNow.setLayoutParams(params);
                            buyNow.setText(createAccountString);
                        }
                        else {
                            buyNow.setVisibility(View.GONE);
                        }
                    }
                    // A paid title starts a purchase. A free title is added to the library with
                    // download level 3 and no handler, so no result reaches updateSaveButton.
                    // Either way the buy is tracked, with an extra page view for anonymous users.
                    buyNow.setOnClickListener(v -> {
                        if (!isFree) {
                            PurchaseHelper.INSTANCE.startPurchase(EndOfPreviewActivity.this, volume.getContent(), null);
                        } else {
                            AddContentToLibraryContext context = new AddContentContextBuilder(EndOfPreviewActivity.this, volume.getContent(), 3)
                                    .shouldDownload(true).build();
                            BookAdder.INSTANCE.addBookWith3gConfirmationDialog(context);
                        }
                        Analytics.trackRxEndOfPreviewBuy(volume.getId(), volume.getContent().getTitle());
                        if (UserProvider.getInstance().isAnonymousUser()) {
                            Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.FTE_Buy);
                        }
                    });
                    savePreview.setOnClickListener(v -> {
                        // Stays disabled until the handler reports failure or cancellation through
                        // updateSaveButton(false); on success the screen is left instead.
                        savePreview.setEnabled(false);
                        // Free titles use download level 3 and paid titles use 2, the same split as
                        // the buy button's free path.
                        int downloadLevel = isFree ? 3 : 2;
                        AddContentToLibraryContext context = new AddContentContextBuilder(EndOfPreviewActivity.this, volume.getContent(), downloadLevel)
                                .handler(handler).shouldDownload(true).build();
                        BookAdder.INSTANCE.addBookWith3gConfirmationDialog(context);
                        if (UserProvider.getInstance().isAnonymousUser()) {
                            Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.FTE_SavePreview);
                        }
                    });

                    // Hidden only for a signed-in user who already has the title in the library;
                    // anonymous users always see it.
                    savePreview.setVisibility(!UserProvider.getInstance().isAnonymousUser()
                            && EntitlementsDbProvider.getInstance().isInLibrary(volume.getId()) ? View.GONE : View.VISIBLE);
                }
                // Runs in every branch, including the social layout, so the spinner is always
                // hidden once the task completes.
                loadingSpinner.setVisibility(View.GONE);
            }
        }.submit();
    }

    /**
     * Builds the label from the localized buy string plus, when price data exists, a space and the
     * price display; for example "Buy" with a price shown as "4.99" gives "Buy 4.99". The Japan
     * app shows the bare buy string to anonymous users.
     */
    private void setupBuyNowButton() {
        String whatToBuyLocalized = getResources().getString(R.string.buy);
        String buyNowLocalized = whatToBuyLocalized;

        if (priceData != null) {
            // The love display string is used only when DeviceFactory allows it for this price;
            // otherwise the default display string is used.
            String priceString = DeviceFactory.INSTANCE.allowKoboLovePrice(priceData) ? priceData.getLoveDisplayString() : priceData.getDefaultDisplayString();
            buyNowLocalized += " " + priceString;
        }

        buyNow.setVisibility(View.VISIBLE);
        buyNow.setText(StringUtil.INSTANCE.highlightWholeString(
                Application.IS_JAPAN_APP && UserProvider.getInstance().isAnonymousUser() ? whatToBuyLocalized : buyNowLocalized,
                new StringUtil.HighlightTextParams(DeviceUtil.isDeviceLanguageJapanese() ? 0 : 1)));
    }

    /**
     * Draws a heart icon on the left of the buy button when the love price applies. The large icon
     * is used at a smallest width of 800dp or more, the medium one otherwise.
     */
    private void setupLoveComponents() {
        if (priceData != null && DeviceFactory.INSTANCE.allowKoboLovePrice(priceData)
                && !UserProvider.getInstance().isUserChild()) { // disable love feature for child accounts
            Drawable heartIcon;

            if(DeviceUtil.isSmallestWidthAtLeast800dp(buyNow.getContext())) {
                heartIcon = getResources().getDrawable(R.drawable.vip_icon_large);
            }
            else {
                heartIcon = getResources().getDrawable(R.drawable.vip_icon_medium);
            }
            buyNow.setCompoundDrawablesWithIntrinsicBounds(heartIcon, null, null, null);
        }
    }

    /**
     * In day mode only the background is set, and the text and button colours keep their layout
     * values.
     */
    private void setupNightMode() {
        if (mSettingsHelper.isNightModeOn()) {
            buyHint.setTextColor(Color.WHITE);
            if (buyNow != null) {
                buyNow.setBackground(ContextCompat.getDrawable(this, R.drawable.grey_white_rectangle_button_selector));
                buyNow.setTextColor(Color.BLACK);
            }
            savePreviewHint.setTextColor(Color.WHITE);
            background.setBackgroundColor(Color.BLACK);
        }
        else {
            background.setBackgroundColor(Color.WHITE);
        }
    }

    private void setupButtons() {

        // A ViewStub can be inflated only once, so exactly one button layout is chosen here for
        // the activity's lifetime.
        if (hasSocialSignInButtons()) {
            buttonStub.setLayoutResource(R.layout.social_sign_in_buttons);
            buttonStub.inflate();
            SocialLoginButton googleButton = ButterKnife.findById(this, R.id.google_plus_sign_in);
            SocialLoginButton facebookButton = ButterKnife.findById(this, R.id.facebook_sign_in);
            View.OnClickListener onGoogle = getSocialOnClickListener(SocialSignInActivity.SignInProvider.GOOGLE);
            View.OnClickListener onFacebook = getSocialOnClickListener(SocialSignInActivity.SignInProvider.FACEBOOK);
            SocialLoginButtonsHelper.configureActivityButtons()
                    .googleButton(googleButton)
                    .facebookButton(facebookButton)
                    .googleClickListener(onGoogle)
                    .facebookClickListener(onFacebook)
                    .apply();
            // Sign-in and create-account use request code 224, the same code that
            // getSocialOnClickListener passes.
            findViewById(R.id.ftux_sign_in).setOnClickListener(v ->
                    startActivityForResult(NavigationHelper.INSTANCE.createLaunchLoginPageIntent(this, contentID),
                            224));
            findViewById(R.id.ftux_create_account).setOnClickListener(v ->
                    startActivityForResult(NavigationHelper.INSTANCE.createLaunchCreateAccountIntent(this, contentID),
                            224));
        }
        else {
            buttonStub.setLayoutResource(R.layout.end_of_preview_buttons);
            buttonStub.inflate();
            // These are the only assignments of buyNow and savePreview.
            buyNow = ButterKnife.findById(this, R.id.buy_button);
            savePreview = ButterKnife.findById(this, R.id.save_preview);
        }
    }

    /**
     * Each click gets a delegate from initLoginPermissionsDelegate for this content and asks it to
     * check permissions and log in with the given provider.
     */
    private View.OnClickListener getSocialOnClickListener(SocialSignInActivity.SignInProvider signInProvider) {
        return v -> initLoginPermissionsDelegate(contentID)
                .checkPermissionsAndLogin(signInProvider, 224);
    }

    /**
     * Right-to-left pages get a slide-in-from-left theme, dark or light by night mode.
     * Left-to-right pages get the light slide-in-from-right theme in day mode; in night mode no
     * theme is set and the activity keeps its declared one.
     */
    private void selectTheme(boolean isLeftToRight) {
        if (!isLeftToRight) {
            if (SettingsHelper.getInstance().isNightModeOn()) {
                setTheme(R.style.Theme_Holo_TransparentActionBar_SlideInFromLeft);
            }
            else {
                setTheme(R.style.Theme_Holo_Light_TransparentActionBar_SlideInFromLeft);
            }
        }
        else {
            if (!SettingsHelper.getInstance().isNightModeOn()) {
                setTheme(R.style.Theme_Holo_Light_TransparentActionBar_SlideInFromRight);
            }
        }
    }

    /**
     * Pairs an action bar title with a buy hint for each screen variant; setupActivityMode picks
     * one from the ACTIVITY_MODE extra.
     */
    public enum ActivityMode {
        END_OF_PREVIEW (
                R.string.end_of_preview_activity_title,
                R.string.please_purchase
        ),
        LOCKED_CHAPTER (
                R.string.locked_chapter_activity_title,
                R.string.please_purchase_locked_chapter
        );

        private final int actionbarTitleStringId;
        private final int buySuggestionStringId;

        private ActivityMode(int actionbarTitleStringId, int buySuggestionStringId) {
            this.actionbarTitleStringId = actionbarTitleStringId;
            this.buySuggestionStringId = buySuggestionStringId;
        }

        public int getActionbarTitleStringId() {
            return actionbarTitleStringId;
        }

        public int getBuySuggestionStringId() {
            return buySuggestionStringId;
        }
    }

    /**
     * true goes back to the reading list, while false restores the add-preview label and
     * re-enables the button. It does nothing in the social layout, where savePreview is null.
     */
    private void updateSaveButton(boolean added) {
        if (!hasSocialSignInButtons()) {
            Button button = (Button) savePreview;
            if (added) {
                NavigationHelper.INSTANCE.goBackToReadingList(this);
            } else {
                button.setText(DeviceUtil.getAddPreviewStringId());
                button.setEnabled(true);
            }
        }
    }

    /**
     * True only when at least one social sign-in is available, the user is anonymous and the title
     * is free. It is re-evaluated on every call.
     */
    private boolean hasSocialSignInButtons() {
        return (DeviceFactory.INSTANCE.hasGoogleSignIn() || DeviceFactory.INSTANCE.hasFacebookSignIn())
                && UserProvider.getInstance().isAnonymousUser()
                && PriceProvider.getInstance().isFree(contentID);
    }

    /**
     * Passed to the save-preview add context. Message codes are resource IDs, and any other code
     * is ignored.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case R.id.add_to_library_succeeded:
                updateSaveButton(true);
                break;
            case R.id.add_to_library_failed:
            case R.id.cancel_sign_in:
                updateSaveButton(false);
                break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A fresh delegate handles each result. When it does not consume the result but recognises
        // the request code, the save button is reset before the parent handles the result.
        SignInPurchaseDelegate signInPurchaseDelegate = new SignInPurchaseDelegate(this, null,
                new SignInPurchaseDelegate.SignInPurchaseDelegateAdapter(this), true);
        if (!signInPurchaseDelegate.onActivityResult(requestCode, resultCode, data)) {
            if (signInPurchaseDelegate.handlesRequestCode(requestCode)) {
                updateSaveButton(false);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateCoverItemVisibility() {
        // The cover's parent view shows in portrait or at a smallest width of 600dp; for example,
        // a narrower phone in landscape hides it. The orientation is the one read once in
        // onCreate.
        boolean showCoverItem = (orientation == Configuration.ORIENTATION_PORTRAIT) || DeviceFactory.INSTANCE.isSmallestWidth600dp(this);
        int visibility = showCoverItem ? View.VISIBLE : View.GONE;
        ((View)coverItemView.getParent()).setVisibility(visibility);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Child views get the touch first, and only an unconsumed touch reaches the close
        // detector. With gestures off, such a touch is reported as consumed without reaching the
        // detector.
        return super.dispatchTouchEvent(ev) || !gesturesEnabled || closeDetector.onTouch(null, ev);
    }

    @Override
    public void onClose(boolean isFromSwipe) {
        finish();
    }

    @Override
    public String getTrackingPageName() {
        return AnalyticsConstants.AnalyticPageView.RX_EndOfPreview.getUrl();
    }
}
