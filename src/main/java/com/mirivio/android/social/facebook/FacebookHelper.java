/*
 * Wraps the Facebook SDK session for login, logout and sharing, and keeps the app's stored
 * Facebook profile and account link in step with it. login opens or reuses the active Session. For
 * a newly opened one, LoginStatusCallback fetches the user, stores the profile through
 * setFacebookSettings and links it to the account in an AsyncResultTask, then broadcasts
 * FACEBOOK_LOGIN_SUCCESSFUL or FACEBOOK_LOGIN_FAILED and runs the caller's complete or fail
 * Runnable. The post methods publish at once when a session is open, or hand the publish step to
 * login as its completion task. logout closes the session, clears the stored credentials and
 * broadcasts FACEBOOK_LOGOUT_SUCCESSFUL. The class also draws a rating image from a book cover,
 * uploads an image with text, and builds tagged, shortened share links.
 */
package com.mirivio.android.social.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.garridex.readerlibrary.external.CoverImageContentResolver;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.Volume;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.InitializationManager;
import com.mirivio.android.providers.bitly.Bitly;
import com.mirivio.android.providers.responsehandlers.ResponseError;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.readinglife.awardsengine.awards.Award;
import com.mirivio.android.readinglife.eventengine.EventEngineHelper;
import com.mirivio.android.readinglife.statsengine.StatType;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.screens.ShowDialogActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.util.UserTracking;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.util.Arrays;
import java.util.List;

public class FacebookHelper {
    private static final String TAG = FacebookHelper.class.getSimpleName();

    /**
     * Action names are prefixed with the app's package name. Every broadcast in this class also
     * calls setPackage, so only this app receives them. Receivers can register with the matching
     * filters below.
     */
    public static final String FACEBOOK_LOGIN_SUCCESSFUL = Application.getContext().getPackageName()
            + ".social.facebook.FacebookHelper.loginSuccessful";
    public static final String FACEBOOK_LOGIN_FAILED = Application.getContext().getPackageName()
            + ".social.facebook.FacebookHelper.loginFailed";
    public static final String FACEBOOK_LOGOUT_SUCCESSFUL = Application.getContext().getPackageName()
            + ".social.facebook.FacebookHelper.logoutSuccessful";
    public static final IntentFilter FACEBOOK_LOGIN_SUCCESSFUL_INTENT_FILTER = new IntentFilter(FACEBOOK_LOGIN_SUCCESSFUL);
    public static final IntentFilter FACEBOOK_LOGIN_FAILED_INTENT_FILTER = new IntentFilter(FACEBOOK_LOGIN_FAILED);
    public static final IntentFilter FACEBOOK_LOGOUT_SUCCESSFUL_INTENT_FILTER = new IntentFilter(FACEBOOK_LOGOUT_SUCCESSFUL);
    /**
     * Permissions requested when login opens a session for read.
     */
    public static final String[] FACEBOOK_READ_STREAM_PERMISSION = { "email", "read_stream" };

    /**
     * Read from resources once, when the class loads. Every new Session built in login uses this
     * id.
     */
    private static final String FACEBOOK_APP_ID = Application.getContext().getResources().getString(R.string.fb_app_id);

    /**
     * Blanks the three stored Facebook preferences and the user's profile, undoing
     * setFacebookSettings. Used on logout and when linking the Facebook id to the account fails.
     */
    public static void clearFacebookCredentials() {
        SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_IMAGE_URL.put("");
        SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_DISPLAY_NAME.put("");
        SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_USER_ID.put("");
        UserProvider.getInstance().getUser().clearUserProfile();
    }

    /**
     * Picks the web store home: a fixed address when Application.IS_JAPAN_APP is set, otherwise
     * the one from InitializationManager. Falls back to a fixed address when that is null.
     */
    public static String getKoboLink() {
        String koboStoreHome = null;
        if (Application.IS_JAPAN_APP) {
            koboStoreHome = "http://ebooks.shop.example/e-book/";
        } else {
            koboStoreHome = InitializationManager.getInstance().getWebstoreHome();
        }
        return koboStoreHome == null ? "http://www.books.example" : koboStoreHome;
    }

    /**
     * True only when an active session exists and is open, so a session still in OPENING counts as
     * logged out.
     */
    public static boolean isLoggedIntoFacebook() {
        Session session = Session.getActiveSession();
        return session == null ? false : session.isOpened();
    }

    /**
     * Builds a LoginStatusCallback holding the same tasks. When a session has to be opened,
     * completeTask therefore runs only after the profile has been fetched and linked to the
     * account, not merely when the session opens.
     */
    public static void login(Activity activity, Runnable completeTask, Runnable failTask) {
        login(activity, completeTask, failTask, new LoginStatusCallback(activity, completeTask, failTask));
    }

    private static void login(Activity activity, Runnable completeTask, Runnable failTask, Session.StatusCallback callback) {
        // Offline, nothing is done with the session. An error dialog given failTask is shown, and
        // the failure is broadcast.
        if(LiveContentRepository.getInstance().isConnected()) {

            Session session = Session.getActiveSession();
            // A session stuck in OPENING is closed first, so the check below treats it as closed
            // and replaces it with a fresh session instead of reusing it.
            if (session != null && session.getState() == SessionState.OPENING) {
                session.close();
            }
            // A missing or closed session is replaced by a new one for FACEBOOK_APP_ID and made
            // active, so later Session.getActiveSession calls in this class see it.
            if (session == null || session.isClosed()) {
                session = new Session.Builder(Application.getContext()).setApplicationId(FACEBOOK_APP_ID).build();
                Session.setActiveSession(session);
            } else if (session.isOpened() && UserProvider.getInstance().isAnonymousUser()) {
                // An open session must not be kept for an anonymous user: clear it and start a fresh one
                session.closeAndClearTokenInformation();

                session = new Session.Builder(Application.getContext()).setApplicationId(FACEBOOK_APP_ID).build();
                Session.setActiveSession(session);
            }

            // Only a session that is not yet open starts the SDK login flow, with the read
            // permissions, the friends audience and single sign-on with fallback. The callback
            // attached here then drives the rest of login.
            if (!session.isOpened()) {
                Session.OpenRequest request = new Session.OpenRequest(activity);
                request.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                request.setRequestCode(99);
                request.setPermissions(Arrays.asList(FACEBOOK_READ_STREAM_PERMISSION));
                request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                request.setCallback(callback);

                // If opening throws, the active session is cleared so the next login starts from
                // scratch, and an error dialog carrying failTask is shown.
                try {
                    session.openForRead(request);
                } catch (Exception e) {
                    Log.e(TAG, "Facebook Error: Failed to open session for publish.", e);
                    Session.setActiveSession(null);
                    DialogFactory
                        .getErrorDialog(activity, (activity.getString(R.string.error_logging_into_facebook)), failTask)
                        .show(activity);
                }
                Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.SOCIAL_ACCOUNT_LINKED);
            } else {
                // The session is already open and the user is not anonymous, since an anonymous
                // user's session was replaced above. completeTask runs straight away on the UI
                // thread, with no new broadcast and no profile fetch.
                if (completeTask != null) {
                    activity.runOnUiThread(completeTask);
                }
            }
        }else{
            //Not connected - show internet error dialog
            DialogFactory.getErrorDialog(
                            activity,
                            (activity.getString(R.string.offline_connecting_to_facebook)),
                            failTask)
                    .show(activity);
            // Receivers registered with FACEBOOK_LOGIN_FAILED_INTENT_FILTER learn of the offline
            // failure as well as seeing the dialog above.
            Intent intent = new Intent(FACEBOOK_LOGIN_FAILED);
            intent.setPackage(Application.getContext().getPackageName());
            Application.getContext().sendBroadcast(intent);
        }
    }

    /**
     * Online with no active session, this does nothing: no broadcast and no toast. With
     * clearSocialCredentials set, it also asks for the stored social link to be deleted
     * asynchronously. Offline, it only opens the error dialog and leaves the session and stored
     * credentials untouched.
     */
    public static void logout(Activity hostActivity, boolean showNotification, boolean clearSocialCredentials) {
        if (LiveContentRepository.getInstance().isConnected()) {
            if (Session.getActiveSession() != null) {
                // closeAndClearTokenInformation also drops the cached token, so the next login
                // cannot reuse it silently.
                Session.getActiveSession().closeAndClearTokenInformation();
                Session.setActiveSession(null);
                clearFacebookCredentials();

                if(clearSocialCredentials) {
                    SocialRequestHelper.getInstance().deleteSocialCredentialsAsync();
                }

                Intent intent = new Intent(FACEBOOK_LOGOUT_SUCCESSFUL);
                intent.setPackage(Application.getContext().getPackageName());
                Application.getContext().sendBroadcast(intent);

                // The toast is skipped when there is no live host activity to show it on.
                if (showNotification && hostActivity != null && !hostActivity.isFinishing()) {
                    UIHelper.INSTANCE.showMessageToastOnUIThread(
                            hostActivity,
                            R.string.facebook_logout_successful,
                            Toast.LENGTH_SHORT);
                }
            }
        } else {
            //Not connected - show internet error dialog
            if(hostActivity != null) {
                // The offline logout error goes through ShowDialogActivity, which receives the
                // dialog id in the DIALOG_ID_INTENT_PARAM extra.
                Intent intent = new Intent(hostActivity, ShowDialogActivity.class);
                intent.putExtra("DIALOG_ID_INTENT_PARAM", R.id.facebook_logout_error);
                hostActivity.startActivity(intent);
            }
        }
    }

    /**
     * Each post method follows the same pattern. It publishes at once when logged in; otherwise it
     * passes the publish call to login as completeTask, so it runs after the account link
     * succeeds. failTask is null, so a failed login leaves only its dialogs and broadcast.
     */
    public static void postAwardToWall(final Activity activity, Award award) {
        PostReadingLifeItemToWallListener listener = new PostReadingLifeItemToWallListener(
                        activity, StatType.STAT_TYPE_SHARED_AWARD);
        if (isLoggedIntoFacebook()) {
            PublishToFeed.publish(activity,
                            listener,
                            award);
        } else {
            login(activity,
                            () -> PublishToFeed.publish(activity,
                            listener,
                            award),
                            null);
        }
    }

    /**
     * Unlike the award path, the listener carries the content id, so the shared-content event
     * names the book.
     */
    public static void postBookToWall(final Activity activity, Content content) {
        PostToWallListener listener = new PostToWallListener(
                        activity, StatType.STAT_TYPE_SHARED_RECOMMENDATION, content.getId());
        if (isLoggedIntoFacebook()) {
            PublishToFeed.publish(activity,
                            listener,
                            content);
        } else {
            login(activity,
                            () -> PublishToFeed.publish(activity,
                            listener,
                            content),
                            null);
        }
        // Analytics are recorded as soon as the share starts, whether or not login or publishing
        // later succeeds.
        Analytics.trackShareBook(false,
                        content.getId(),
                        content.getTitle());
        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.SHARING_FACEBOOK);
    }

    public static void postHighlightToWall(final Activity activity, Content content, Highlight highlight) {

        // The highlight is shortened by ellipsizeToLastWord with a limit of 140 before it is
        // shared.
        String truncatedText = StringUtil.INSTANCE.ellipsizeToLastWord(highlight.getHighlightText(), 140);

        postHighlightToWall(activity, content, truncatedText);
    }

    public static void postHighlightToWall(final Activity activity, Content content, String truncatedHighlightText) {

        // Same login-or-publish pattern as postBookToWall, tagged as a shared highlight.
        PostToWallListener listener = new PostToWallListener(activity, StatType.STAT_TYPE_SHARED_HIGHLIGHT, content.getId());
        if (isLoggedIntoFacebook()) {
            PublishToFeed.publish(activity, listener, content, truncatedHighlightText);
        } else {
            login(activity, () -> PublishToFeed.publish(activity, listener, content, truncatedHighlightText), null);
        }
        Analytics.trackShareAnnotation(true);
        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.SHARING_FACEBOOK);
    }

    /**
     * Offline, it shows only a message dialog. Online, it asks the user to confirm the text first.
     * On confirm it posts the status, logging in first when needed, with the post as the login's
     * completeTask.
     */
    public static void postToStatus(final Activity activity, final String statusMessage, final String sharedHighlightContentId) {
        if (!LiveContentRepository.getInstance().isConnected()) {
            // Not connected - show internet error dialog
            DialogFactory.getMessageDialog(
                            activity,
                            activity.getString(R.string.facebook_offline_logout_title),
                            activity.getString(R.string.offline_connecting_to_facebook))
                            .show(activity);
        } else {
            // Shared by both confirm paths. On success it fires the shared-highlight event for
            // sharedHighlightContentId and shows a toast. On any response error it logs the
            // message and shows an error dialog.
            final Request.Callback postToStatusCallback = response -> {
                if (response.getError() == null) {
                    // User has changed status on facebook:
                    EventEngineHelper.INSTANCE.fireSharedContentToFacebookEvent(StatType.STAT_TYPE_SHARED_HIGHLIGHT, sharedHighlightContentId);

                    UIHelper.INSTANCE.showMessageToastOnUIThread(
                                    activity,
                                    R.string.status_update_was_successful,
                                    Toast.LENGTH_SHORT);
                } else {
                    Log.e(TAG, "Facebook Error: " + response.getError().getErrorMessage());
                    DialogFactory.getErrorDialog(activity, (activity.getString(R.string.error_connecting_to_facebook)))
                            .show(activity);
                }
            };
            // Confirm Submission
            DialogFactory.getConfirmationDialog(
                            activity.getString(R.string.confirm_status_update_title),
                            String.format(activity.getString(R.string.confirm_status_update_message), statusMessage),
                            activity.getString(R.string.confirm),
                            () -> {
                                if (isLoggedIntoFacebook()) {
                                    Request.executeStatusUpdateRequestAsync(Session.getActiveSession(), statusMessage, postToStatusCallback);
                                } else {
                                    // Session.getActiveSession is read when the deferred task
                                    // runs, after login has opened or replaced the session, rather
                                    // than being captured now.
                                    FacebookHelper.login(
                                            activity,
                                            () -> Request.executeStatusUpdateRequestAsync(Session.getActiveSession(), statusMessage, postToStatusCallback),
                                            null);
                                }
                            }
                    ).show(activity);
        }
    }

    /**
     * Chooses the offline message when there is no connection, otherwise the generic login error.
     */
    public static void showLoginErrorDialog(Activity activity) {
        if (!LiveContentRepository.getInstance().isConnected()) {
            // Not connected - show internet error dialog
            DialogFactory.getErrorDialog(activity, (activity.getString(R.string.offline_connecting_to_facebook)))
                    .show(activity);
        } else {
            DialogFactory.getErrorDialog(activity, (activity.getString(R.string.error_logging_into_facebook))).show(
                    activity);
        }
    }

    /**
     * Shows a titled message dialog from two string resources. The message id comes before the
     * title id in the parameters.
     */
    public static void showLoginErrorDialog(Activity activity, int messageID, int titleID) {
        DialogFactory.getMessageDialog(activity, activity.getString(titleID), activity.getString(messageID))
                .show(activity);
    }

    /**
     * Stores the profile both on the current user and in preferences. It then sets the tracker's
     * user id in a StatelessAsyncTask, so that call does not hold up the caller.
     */
    public static void setFacebookSettings(String userId, String displayName, String imageURL) {
        UserProvider.getInstance().getUser().setUserProfile(imageURL, displayName);
        SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_IMAGE_URL.put(imageURL);
        SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_DISPLAY_NAME.put(displayName);
        SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_USER_ID.put(userId);
        StatelessAsyncTask task = new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                UserTracking.INSTANCE.getHasOffersTracker().setFacebookUserId(userId);
            }
        };
        task.submit();
    }

    /**
     * Draws a square share image whose side is review_facebook_image_size. It has a blurred,
     * centre-cropped copy of the cover as background, overlaid with a colour, and the cover scaled
     * into its area on a white border. Below that come a rating caption, a row of five stars, and
     * a logo in the bottom-right corner. Returns the background bitmap with everything drawn on
     * it.
     */
    public static Bitmap generatePhotoForFacebook(Context context, int rating, Volume book) {

        Resources res = context.getResources();

        final int FACEBOOK_PICTURE_SIZE     = res.getDimensionPixelSize(R.dimen.review_facebook_image_size);
        final int FACEBOOK_COVER_AREA_PADDING   = res.getDimensionPixelSize(R.dimen.review_facebook_cover_area_padding);
        final int FACEBOOK_COVER_PADDING        = res.getDimensionPixelSize(R.dimen.review_facebook_cover_padding);

        // Width left for the cover inside its border. For example, a 400px picture with 20px area
        // padding and 10px cover padding gives 400 - 2*20 - 2*10 = 340.
        final int FACEBOOK_COVER_AREA_WIDTH = FACEBOOK_PICTURE_SIZE - FACEBOOK_COVER_AREA_PADDING*2 - FACEBOOK_COVER_PADDING*2;
        final int FACEBOOK_COVER_AREA_HEIGHT = res.getDimensionPixelSize(R.dimen.review_facebook_cover_area_height);

        final int FACEBOOK_TEXT_PADDING_TOP = res.getDimensionPixelSize(R.dimen.review_facebook_text_padding_top);
        final int FACEBOOK_TEXT_PADDING_BOTTOM = res.getDimensionPixelSize(R.dimen.review_facebook_text_padding_bottom);

        // The cover comes from the image cache first, then from the file the cover resolver
        // returns (requested at HIGHEST priority), and finally the default cover.
        ImageConfig imageConfig = new ImageConfig(book.getImageId(), ImageType.Cover);
        Bitmap cover = Cache.getImage(imageConfig);
        if (cover == null) {
            cover = BitmapFactory.decodeFile(new CoverImageContentResolver(context).getImagePath(Cache.getImageConfigCacheKey(imageConfig), ImageDownloadPriority.HIGHEST));
        }
        if (cover == null) {
            cover = Cache.getDefaultCoverImage(context);
        }

        System.gc();

        int coverWidth = cover.getWidth();
        int coverHeight = cover.getHeight();

        float scalex = FACEBOOK_COVER_AREA_WIDTH/(float)coverWidth;
        float scaley = FACEBOOK_COVER_AREA_HEIGHT/(float)coverHeight;
        // The smaller factor makes the cover fit both limits while keeping its aspect ratio. A
        // 300x450 cover in a 340x300 area gives scalex 1.13 and scaley 0.67, so scale 0.67 and a
        // 200x300 result.
        float scale = Math.min(scalex, scaley);

        int scaledCoverWidth = (int)(coverWidth *scale);
        int scaledCoverHeight = (int)(coverHeight *scale);

        Bitmap coverTrimmed;
        int squareSide = Math.min(coverWidth, coverHeight);
        // Center-square crop for the blurred background: side squareSide = min(width, height),
        // x offset (width - squareSide) / 2, y always 0. A 300x450 portrait cover gives a 300x300
        // crop from its top edge; a 450x300 landscape cover gives a crop starting at x = 75.
        coverTrimmed = Bitmap.createBitmap(cover, (coverWidth-squareSide)/2, 0, squareSide, squareSide, null, false);

        Bitmap bigCover = Bitmap.createScaledBitmap(coverTrimmed, FACEBOOK_PICTURE_SIZE, FACEBOOK_PICTURE_SIZE, true);
        // createBitmap and createScaledBitmap can return their input when nothing changes, so an
        // intermediate bitmap is recycled only when it is a distinct object. cover itself is never
        // recycled here, since it may be a cached image still in use.
        if (cover != coverTrimmed && coverTrimmed != bigCover) {
            coverTrimmed.recycle();
        }

        // The blurred result becomes the canvas that everything else is drawn on.
        Bitmap blurredBG = ImageHelper.INSTANCE.fastBlur(bigCover, 20);
        if (bigCover != cover) {
            bigCover.recycle();
        }

        System.gc();

        Canvas c = new Canvas(blurredBG);

        // This colour is painted over the whole blurred image. The blur shows through only as far
        // as the colour is translucent.
        c.drawColor(res.getColor(R.color.reviews_facebook_opaque_bg_color));
        int pos = FACEBOOK_COVER_AREA_PADDING;
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.WHITE);
        // White border rectangle around the centred cover. With a 400px picture, a 200px-wide
        // cover and 10px padding, left = 100 - 10 = 90 and right = 300 + 10 = 310. Its top is at
        // the area padding, and its height is the cover height plus two paddings.
        int pleft   = (FACEBOOK_PICTURE_SIZE - scaledCoverWidth)/2 - FACEBOOK_COVER_PADDING;
        int pright  = (FACEBOOK_PICTURE_SIZE + scaledCoverWidth)/2 + FACEBOOK_COVER_PADDING;
        int ptop    = pos;
        int pbottom = pos + scaledCoverHeight + FACEBOOK_COVER_PADDING * 2;
        c.drawRect(pleft, ptop, pright, pbottom, p);

        // pos tracks the next free y coordinate. After the cover it moves past the bottom border
        // and the text's top padding.
        pos += FACEBOOK_COVER_PADDING;
        Rect rect   = new Rect((FACEBOOK_PICTURE_SIZE - scaledCoverWidth)/2, pos, (FACEBOOK_PICTURE_SIZE + scaledCoverWidth)/2, pos + scaledCoverHeight);
        c.drawBitmap(cover, null, rect, null);
        pos += scaledCoverHeight + FACEBOOK_COVER_PADDING + FACEBOOK_TEXT_PADDING_TOP;

        p.setTypeface(Typeface.SERIF);
        p.setColor(res.getColor(R.color.reviews_facebook_my_rating_color));
        p.setTextSize(res.getDimensionPixelSize(R.dimen.review_facebook_my_rating_text_size));
        String myRatingText = res.getString(R.string.facebook_my_rating);
        float myRatingTextWidth = p.measureText(myRatingText);
        // ascent is negative, so pos - ascent puts the text's top at pos and the baseline below
        // it. The lines after this then advance pos by descent - ascent, the full text height.
        c.drawText(myRatingText,
                (FACEBOOK_PICTURE_SIZE-myRatingTextWidth)/2,
                pos - p.ascent(),
                p);
        pos += (int)(p.descent() - p.ascent());
        pos += FACEBOOK_TEXT_PADDING_BOTTOM;

        //Now we have to draw the star rating area
        Bitmap greenStar = BitmapFactory.decodeResource(res, R.drawable.star_large_fill_facebook);
        Bitmap emptyStar = BitmapFactory.decodeResource(res, R.drawable.star_large_empty_facebook);
        int greenStarWidth = greenStar.getWidth();
        int emptyStarWidth = emptyStar.getWidth();
        // rating is expected in 0..5: rating filled stars, then 5 - rating empty ones, centred as
        // one row. With 40px stars and rating 3, the width is 3*40 + 2*40 = 200, and drawing
        // starts at (400 - 200)/2 = 100.
        int ratingBarWidth  = rating * greenStarWidth + (5 - rating)* emptyStarWidth;
        int ratingBarPos    = (FACEBOOK_PICTURE_SIZE - ratingBarWidth)/2;
        for(int i = 0; i< rating; ++i){
            c.drawBitmap(greenStar, ratingBarPos, pos, null);
            ratingBarPos += greenStarWidth;
        }
        for(int i = rating; i < 5; ++i){
            c.drawBitmap(emptyStar, ratingBarPos, pos, null);
            ratingBarPos += emptyStarWidth;
        }
        greenStar.recycle();
        emptyStar.recycle();

        //lastly, draw the kobo logo
        Bitmap kobo = BitmapFactory.decodeResource(res, R.drawable.kobo_logo_facebook);
        // The logo sits flush with the bottom-right corner of the square.
        c.drawBitmap(kobo, FACEBOOK_PICTURE_SIZE - kobo.getWidth(), FACEBOOK_PICTURE_SIZE - kobo.getHeight(), null);
        kobo.recycle();

        return blurredBG;
    }

    /**
     * Uploads the image with textToShare as its message and blocks the calling thread until the
     * SDK returns, so it must run off the UI thread. Returns true only for an open session and an
     * error-free response. A missing session, a response error or a FacebookException each give
     * false after logging.
     */
    public static boolean shareImageAndTextToFacebook(Bitmap imageToShare, String textToShare) {
        // share it to facebook.
        boolean shareSuccess = false;
        Session facebookSession = Session.getActiveSession();
        if (facebookSession != null && facebookSession.isOpened()) {
            Request facebookRequest = Request.newUploadPhotoRequest(facebookSession, imageToShare,
                            response -> Log.v(TAG, "facebook upload photo done response = " + response));
            // textToShare must not be null, since toString is called on it.
            facebookRequest.getParameters().putString("message", textToShare.toString());
            try {
                Response facebookResponse = facebookRequest.executeAndWait();
                if (facebookResponse.getError() != null) {
                    Log.e(TAG, "facebook error " + facebookResponse.getError());
                } else {
                    shareSuccess = true;
                }
            } catch (FacebookException e) {
                Log.e(TAG, "facebook error", e);
            } 
        } else {
            Log.e(TAG, "facebook session is not ok");
        }
        return shareSuccess;

    }

    /**
     * Builds the store link for the item and adds utm_campaign set to revisionIdentifier, plus
     * fixed utm_medium and utm_source parameters. It then returns the result of
     * Bitly.getInstance().shortenUrl. Returns null when the store link is null or empty.
     */
    public static String generateFacebookShareUrl(String contentId, ContentType type, String revisionIdentifier) {
        String url = WebStoreHelper.INSTANCE.getOneStoreItemURL(contentId, type);

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        Uri uri = Uri.parse(url);
        Uri.Builder uriBuilder = uri.buildUpon();
        uriBuilder.appendQueryParameter("utm_campaign", revisionIdentifier).appendQueryParameter("utm_medium", "Social")
                .appendQueryParameter("utm_source", "App_Acq");
        uri = uriBuilder.build();

        String shareUrl = uri.toString();
        return Bitly.getInstance().shortenUrl(shareUrl);
    }

    /**
     * Supplies the shared-content event, with stat type and content id, for book and highlight
     * shares.
     */
    static class PostToWallListener extends AbstractPostToWallListener {
        private StatType shareStatType;
        private String contentId;
        
        protected PostToWallListener(Activity activity, StatType shareStatType, String contentId) {
            super(activity);
            this.shareStatType = shareStatType;
            this.contentId = contentId;
        }
        
        @Override
        public void fireSharedContentToFacebookEvent() {
            EventEngineHelper.INSTANCE.fireSharedContentToFacebookEvent(shareStatType, contentId);
        }
    }
    
    /**
     * Supplies the reading-life event for award shares, which carry no content id.
     */
    static class PostReadingLifeItemToWallListener extends AbstractPostToWallListener {
        private StatType shareStatType;
        
        protected PostReadingLifeItemToWallListener(Activity activity, StatType shareStatType) {
            super(activity);
            this.shareStatType = shareStatType;
        }
        
        @Override
        public void fireSharedContentToFacebookEvent() {
            EventEngineHelper.INSTANCE.fireSharedReadingLifeItemToFacebookEvent(shareStatType);
        }
    }

    /**
     * Session callback that login attaches when it opens a session. It keeps the activity and both
     * tasks so that later steps can show dialogs and run the tasks on the UI thread.
     */
    static class LoginStatusCallback implements Session.StatusCallback {

        private Activity activity;
        private Runnable completeTask;
        private Runnable failTask;

        public LoginStatusCallback(Activity activity, Runnable completeTask, Runnable failTask) {
            this.activity = activity;
            this.completeTask = completeTask;
            this.failTask = failTask;
        }

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Removes itself at the first open or failed state, so the profile fetch runs only
            // once. States that are neither open nor carrying an exception, such as OPENING, are
            // ignored and leave it registered.
            if (state.isOpened()) {
                session.removeCallback(this);
                makeMeRequest(session);
            } else if (exception != null) {
                session.removeCallback(this);
                if (failTask != null) {
                    activity.runOnUiThread(failTask);
                }
            }
        }

        /**
         * Called only after the account link succeeds. Broadcasts success and fires the sign-in
         * event.
         */
        private static void sendLoginSuccessEvent() {
            Intent intent = new Intent(FACEBOOK_LOGIN_SUCCESSFUL);
            intent.setPackage(Application.getContext().getPackageName());
            Application.getContext().sendBroadcast(intent);
            EventEngineHelper.INSTANCE.fireSignIntoFacebookEvent();
        }
        
        private static void sendLoginFailEvent() {
            Intent intent = new Intent(FACEBOOK_LOGIN_FAILED);
            intent.setPackage(Application.getContext().getPackageName());
            Application.getContext().sendBroadcast(intent);
        }

        /**
         * Fetches the Facebook user for the opened session, then links that id to the app account.
         */
        private void makeMeRequest(final Session session) {
            if (session.isOpened()) {
                Request request = Request.newMeRequest(session, (user, response) -> {
                    final Session currentSession = Session.getActiveSession();
                    // A reply for a session that is no longer active, for example after logout or
                    // another login, stores nothing. The error check below still runs for it.
                    if (session == currentSession) {
                        if (user != null) {
                            // Add facebook credentials to account:
                            setFacebookSettings(user.getId(), user.getName(), String.format("https://graph.facebook.com/%s/picture", user.getId()));
                            // createResult sends the link request and returns null if it throws,
                            // an empty list on success, or the list of errors. onPostExecute then
                            // reports the outcome.
                            AsyncResultTask<List<ResponseError>> task = new AsyncResultTask<List<ResponseError>>() {
                                @Override
                                protected List<ResponseError> createResult() {
                                    List<ResponseError> results = null;
                                    try {
                                        results = SocialRequestHelper.getInstance().addSocialCredentialsRequest();
                                    } catch (Exception e) {
                                        Log.e(TAG, "Facebook: Failed to send add facebook SocialCredentials request to account");
                                    }

                                    return results;
                                }

                                @Override
                                protected void onPostExecute(List<ResponseError> result) {
                                    // null means the request threw. Only the failure broadcast is
                                    // sent: no dialog, no failTask, and the stored profile is
                                    // kept.
                                    if (result == null) {
                                        Log.e(TAG, "Facebook: Failed to add facebook SocialCredentials to account");
                                        LoginStatusCallback.sendLoginFailEvent();
                                    } else {
                                        // Any error undoes the stored profile. Error code 300
                                        // selects the id-in-use dialog, using a different message
                                        // resource when Application.isFnac() is true. Any other
                                        // error shows the generic login error.
                                        boolean success = result.isEmpty();
                                        if (!success) {
                                            // Adding the credentials failed
                                            clearFacebookCredentials();

                                            boolean facebookInUse = false;
                                            for(ResponseError error : result) {
                                                // 300: this facebook id is already linked to another account
                                                if(error.getErrorCode() == 300) {
                                                    facebookInUse = true;
                                                    break;
                                                }
                                            }
                                            if (facebookInUse) {
                                                Log.e(TAG, "Facebook: facebook id already in use");
                                                int messageResourceID = R.string.error_facebook_id_in_use_message;
                                                if (Application.isFnac()) {
                                                    messageResourceID = R.string.error_facebook_id_in_use_message_fnac;
                                                }

                                                FacebookHelper.showLoginErrorDialog(activity, messageResourceID, R.string.error_facebook_id_in_use_title);
                                            } else {
                                                Log.e(TAG, "Facebook: Failed to add facebook SocialCredentials to account");
                                                FacebookHelper.showLoginErrorDialog(activity);
                                            }

                                            LoginStatusCallback.sendLoginFailEvent();
                                        } else {
                                            // Credentials were added successfully
                                            UIHelper.INSTANCE.showMessageToastOnUIThread(
                                                    activity,
                                                    R.string.facebook_login_successful,
                                                    Toast.LENGTH_SHORT);
                                            LoginStatusCallback.sendLoginSuccessEvent();
                                            // completeTask, such as a deferred publish, runs only
                                            // here, after a successful link.
                                            if (completeTask != null) {
                                                activity.runOnUiThread(completeTask);
                                            }
                                        }
                                    }
                                }
                            };
                            task.submit();
                        } else if (response.getError() == null) {
                            sendLoginFailEvent();                            
                        }
                    }
                    // Checked for every reply, including one for a replaced session. A response
                    // error logs, broadcasts failure and runs failTask on the UI thread.
                    if (response.getError() != null) {
                        Log.e(TAG, "Facebook: " + response.getError().toString());
                        sendLoginFailEvent();
                        if (failTask != null) {
                            activity.runOnUiThread(failTask);
                        }
                    }
                });
                request.executeAsync();
            }
        }
    }
}
