/*
 * Drives the first-run landing screen for anonymous users: it shows sign-in buttons, a search
 * entry, and a spinner that picks which book list the FTEListController shows in its carousel.
 * onCreate creates the controller before the spinner is set up, because the spinner reads the
 * controller's list items; onSaveInstanceState stores the chosen item so a recreated screen
 * restores the same list. Plain and social login both return through onActivityResult with one
 * shared request code. Once the user is no longer anonymous, goToNextActivity opens the taste
 * profile or the main screen and finishes this activity. Taps on the logo and search button are
 * also recorded into a small fixed-size buffer.
 */
package com.mirivio.android.ftux;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.screens.AppCompatKoboActivity;
import com.mirivio.android.screens.Login;
import com.mirivio.android.search.SearchResultActivity;
import com.mirivio.android.social.buttons.SocialLoginButton;
import com.mirivio.android.social.buttons.SocialLoginButtonsHelper;
import com.mirivio.android.social.signin.SocialSignInActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.DeviceUtil;

import java.util.Arrays;

public class FTEActivity extends AppCompatKoboActivity {

    /**
     * Expected tap sequence of view ids; its length of five matches mPilotSecretAttempt, so
     * Arrays.equals compares the two slot by slot.
     */
    private static final int[] PILOT_SECRET_CODE = {R.id.fte_logo, R.id.fte_search_button, R.id.fte_search_button, R.id.fte_search_button, R.id.fte_logo};

    private View mSearchTextBox;
    private Spinner mSpinner;
    protected FTEListController mController;
    /**
     * Set only when this screen's own login result arrives, so onResume does not navigate a second
     * time after onActivityResult has already done so.
     */
    private boolean mLoginSuccess;

    /**
     * Holds the latest taps; the count wraps back to 0 after five entries and slots are
     * overwritten from the start, so older ids stay in the later slots until they are replaced.
     */
    private int[] mPilotSecretAttempt = new int[5];
    /**
     * Also acts as a gate: while it is 0, the search button searches, so a recorded sequence can
     * only begin with a logo tap.
     */
    private int mPilotSecretAttemptCount = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screens with a smallest width below 600dp are limited to portrait, either way up; wider
        // screens keep free rotation.
        if (!DeviceUtil.isSmallestWidthAtLeast600dp(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.fte_layout);
        
        mLoginSuccess = false;
        // Must come after setContentView, because the controller's onStart looks up the carousel
        // and empty-state views in this layout.
        mController = initListController();
        mController.onStart();

        FTEListController.FTEListItem selectedItem = null;
        // On recreation the saved list item is read back; on first launch it stays null, and
        // setupSpinner then falls back to the controller's default item.
        if (savedInstanceState != null) {
            selectedItem = (FTEListController.FTEListItem) savedInstanceState.getSerializable(SPINNER_SELECTED_ITEM_KEY);
        }

        setupSignInButtons();

        setupSpinner(selectedItem);

        setupSearchBox();
        
        hideLogoOnSmallScreens();


        final View fteLogo = findViewById(R.id.fte_logo);
        fteLogo.setOnClickListener(v -> {
            addPilotSecretAttempt(R.id.fte_logo);
            checkForPilotAccess();
        });

        // The launch intent is handled here and later intents are handled in onNewIntent, so
        // either path can open the store slide-out.
        handleIntent(getIntent());
    }

    protected FTEListController initListController() {
        return new FTEListController(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        final int requestCode = intent.getIntExtra(REQUEST_CODE_INTENT_PARAM, -1);

        // A missing extra reads as -1 and matches nothing. The extra is removed before forwarding,
        // so the extras passed to the slide-out no longer carry the request code.
        if (requestCode == 6058) {
            intent.removeExtra(REQUEST_CODE_INTENT_PARAM);
            NavigationHelper.INSTANCE.launchWebStoreSlideOut(this, intent.getExtras());
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mController.onConfigurationChanged();
    }

    private static final String SPINNER_SELECTED_ITEM_KEY = "SPINNER_SELECTED_ITEM_KEY";

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the enum value at the spinner's current position; this works because the
        // spinner's adapter was built from the same controller list, so positions match
        // getListItems indexes.
        outState.putSerializable(SPINNER_SELECTED_ITEM_KEY, mController.getListItems().get(mSpinner.getSelectedItemPosition()));
    }

    protected void setupSignInButtons() {
        ViewStub stub = (ViewStub) findViewById(R.id.sign_in_button_stub);

        boolean hasGoogleSignIn = DeviceFactory.INSTANCE.hasGoogleSignIn();
        boolean hasFacebookSignIn = DeviceFactory.INSTANCE.hasFacebookSignIn();

        if (!hasGoogleSignIn && !hasFacebookSignIn) {
            // Neither Google nor Facebook sign in is available:
            // show the default layout with just "Sign In" and "Create Account" buttons
            stub.setLayoutResource(R.layout.fte_sign_in_buttons);
            stub.inflate();
        } else {
            SocialLoginButton facebookSignInButton;
            SocialLoginButton googleSignInButton;
            stub.setLayoutResource(R.layout.social_sign_in_buttons);
            stub.inflate();
            View fbLoginContainer = findViewById(R.id.login_container_id);
            int optimalPadding = getResources().getDimensionPixelSize(R.dimen.fte_padding_bottom);
            fbLoginContainer.setPadding(0, optimalPadding, 0, optimalPadding);

            googleSignInButton = ButterKnife.findById(this, R.id.google_plus_sign_in);
            facebookSignInButton = ButterKnife.findById(this, R.id.facebook_sign_in);

            // Both buttons come from the social layout just inflated; each gets a listener that
            // starts the permission-checked login for its own provider.
            SocialLoginButtonsHelper.configureActivityButtons()
                    .googleButton(googleSignInButton)
                    .facebookButton(facebookSignInButton)

                    .googleClickListener(getSocialOnClickListener(SocialSignInActivity.SignInProvider.GOOGLE))
                    .facebookClickListener(getSocialOnClickListener(SocialSignInActivity.SignInProvider.FACEBOOK))
                    .apply();
        }

        final View signIn = findViewById(R.id.ftux_create_account);
        // With native account creation, the create-account view launches Login with 2 and the
        // sign-in view launches it with 1. Otherwise the create-account view is relabelled as sign
        // in and launches with 1, and the separate sign-in view is made INVISIBLE, so it still
        // keeps its space in the layout.
        if (DeviceFactory.INSTANCE.hasNativeCreateAccount()) {
            signIn.setOnClickListener(v -> launchLogin(2));
            findViewById(R.id.ftux_sign_in).setOnClickListener(v -> launchLogin(1));
        } else {
            signIn.setOnClickListener(v -> launchLogin(1));
            ((TextView)signIn).setText(R.string.sign_in);
            findViewById(R.id.ftux_sign_in).setVisibility(View.INVISIBLE);
        }
    }

    private View.OnClickListener getSocialOnClickListener(SocialSignInActivity.SignInProvider provider) {
        // Uses the same request code as launchLogin, so onActivityResult handles both sign-in
        // paths in one branch.
        return v -> initLoginPermissionsDelegate().checkPermissionsAndLogin(provider, 229);
    }

    private void sendSearchIntent() {
        Intent searchIntent = new Intent(this, SearchResultActivity.class);
        searchIntent.putExtra("IS_CLOSE_BOOK", 1);
        startActivity(searchIntent);
    }
    
    protected void setupSearchBox() {
        final ImageView searchButton = (ImageView) findViewById(R.id.fte_search_button);
        mSearchTextBox = findViewById(R.id.fte_search_box);

        // Until a logo tap has started a sequence the button performs a search; after that, each
        // tap is recorded as part of the sequence and does not search.
        searchButton.setOnClickListener(v -> {
            if (mPilotSecretAttemptCount == 0) {
                sendSearchIntent();
            } else {
                addPilotSecretAttempt(R.id.fte_search_button);
                checkForPilotAccess();
            }
        });

        mSearchTextBox.setOnClickListener(v -> sendSearchIntent());
    }

    @Override
    public String getTrackingPageName() {
        return null;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // An OK result for the login request code moves on only if the user is no longer
        // anonymous; all other request codes, and non-OK results, are passed to the superclass.
        if (requestCode == 229 && resultCode == RESULT_OK) {
            if (!isFTUXAllowed()) {
                mLoginSuccess = true;
                goToNextActivity();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void goToNextActivity() {
        // Both branches finish this activity, so Back does not return to the landing screen.
        if (UserProvider.getInstance().shouldSeeBlockingTasteProfile()) {
            NavigationHelper.INSTANCE.goToTasteProfile(this, true);
            finish();
        } else {
            Intent mainActivityIntent = NavigationHelper.INSTANCE.createMainLaunchIntent(this);
            startActivity(mainActivityIntent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Covers a sign-in finished on another screen while this one was in the background;
        // mLoginSuccess prevents a repeat after onActivityResult has already navigated.
        if (!isFTUXAllowed() && !mLoginSuccess) {
            //User logged in a different FTUX page, move along
            goToNextActivity();
        }
    }

    private boolean isFTUXAllowed() {
        return UserProvider.getInstance().isAnonymousUser();
    }

    private void setupSpinner(final FTEListController.FTEListItem selectedItem) {
        ArrayAdapter<FTEListController.FTEListItem> adapter = new ArrayAdapter<FTEListController.FTEListItem>(this, R.layout.fte_spinner_item, mController.getListItems());
        adapter.setDropDownViewResource(R.layout.fte_dropdown_item);
        mSpinner = (Spinner) findViewById(R.id.fte_book_list_spinner);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                mController.onFeedChanged(position);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {

            }
        });

        // A saved item takes priority over the default. onFeedChanged is also called directly
        // here, and the controller ignores a repeat of the same item, so the listener firing later
        // for this position causes no second load.
        FTEListController.FTEListItem itemToSelect = selectedItem != null ? selectedItem : mController.getDefaultListItem();
        final int itemToSelectIndex = mController.getListItemIndex(itemToSelect);
        mSpinner.setSelection(itemToSelectIndex);
        mController.onFeedChanged(itemToSelectIndex);

        trackItemSelected(itemToSelect);
    }

    /**
     * Override if you have multiple tracking
     */
    protected void trackItemSelected(FTEListController.FTEListItem firstItemSelected) {
        // FREE_EBOOKS records the free-list page view; every other item, including TOP_50, records
        // the top-50 page view.
        if (firstItemSelected == FTEListController.FTEListItem.FREE_EBOOKS) {
            Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.FTE_LandingFreeList);
        } else {
            Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.FTE_LandingTop50List);
        }
    }

    protected void launchLogin(final int linkToLaunch) {
        final Intent loginIntent = new Intent(this, Login.class);
        // REORDER_TO_FRONT brings an existing Login instance forward instead of stacking a new
        // one.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        loginIntent.putExtra("LINK_TO_LAUNCH", linkToLaunch);
        startActivityForResult(loginIntent, 229);
    }

    private void hideLogoOnSmallScreens() {
        if (!DeviceUtil.isSmallestWidthAtLeast600dp(this)) {
            final View scrollView = findViewById(R.id.fte_layout_scrollview);
            // Runs once, after the first layout pass, on screens narrower than 600dp. If the
            // content is taller than the scroll view by more than the threshold, the logo is
            // removed. Example: content 1400px, scroll view 1000px, threshold 300px gives 400 >
            // 300, so the logo is hidden.
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first keeps this check to a single run; later layouts,
                    // including the one caused by hiding the logo, do not re-run it.
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    final View content = scrollView.findViewById(R.id.fte_layout_content);

                    final int threshold = getResources().getDimensionPixelSize(R.dimen.fte_logo_hide_threshold);

                    if (content.getHeight() - scrollView.getHeight() > threshold) {
                        content.findViewById(R.id.fte_logo).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /** Hidden pilot access code entered by tapping the logo and search button **/
    private void addPilotSecretAttempt(int resourceID) {
        //if you have exceeded the size of the array
        if (mPilotSecretAttemptCount >= PILOT_SECRET_CODE.length) {
            //reset back to the beginning
            mPilotSecretAttemptCount = 0;
        }

        //add the code to the array
        mPilotSecretAttempt[mPilotSecretAttemptCount] = resourceID;
        // After a wrap, for example a count of 5, the id goes into slot 0 and the count becomes 1.
        mPilotSecretAttemptCount++;
    }

    private void checkForPilotAccess() {
        if (Arrays.equals(PILOT_SECRET_CODE, mPilotSecretAttempt)) {
        }
    }


}
