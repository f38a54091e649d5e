/*
 * Builds Facebook feed-dialog parameters for an award, a content item, or a quoted passage from a
 * content item, then shows the feed dialog. Each public publish overload builds a Bundle in
 * createResult and passes it, in onPostExecute, to showPublishToFeedDialog. That method checks
 * connectivity, and createPublishToFeedDialog then needs an active Facebook Session. Links are
 * shortened through Bitly and tagged with UTM parameters. Every bundle also gets an "actions"
 * entry that holds a secondary link.
 */
package com.mirivio.android.social.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentOrigin;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.bitly.Bitly;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.readinglife.awardsengine.AwardType;
import com.mirivio.android.readinglife.awardsengine.awards.Award;
import com.mirivio.android.readinglife.statsengine.StatType;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.util.images.ImageType;
import com.mirivio.android.web.URIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishToFeed {

    /**
     * Both strings are resolved once, when the class is initialized, so the Application context
     * must already exist by then, and later resource changes are not picked up.
     */
    private static final String WRITTEN_BY = Application.getContext().getResources().getString(R.string.written_by);
    private static final String READING_CAPTION = StringUtil.INSTANCE.getStringWithAppName(R.string.reading_caption);

    /**
     * Award variant: the title and message have the user's display name inserted, and the link
     * points to the award.
     */
    public static void publish(final Activity activity, final WebDialog.OnCompleteListener listener, final Award award) {
        new AsyncResultTask<Bundle>() {

            @Override
            protected Bundle createResult() {
                return awardToBundle(activity, award);
            }

            @Override
            protected void onPostExecute(Bundle bundle) {
                showPublishToFeedDialog(activity, listener, bundle);
            }
        }.submit();
    }

    /**
     * Content variant with fixed UTM values: campaign "referral", medium "readinglife", source
     * "facebook".
     */
    public static void publish(final Activity activity,
                               final WebDialog.OnCompleteListener listener, final Content volume) {
        new AsyncResultTask<Bundle>() {

            @Override
            protected Bundle createResult() {
                return contentToBundle(volume, "referral", "readinglife", "facebook");
            }

            @Override
            protected void onPostExecute(Bundle bundle) {
                showPublishToFeedDialog(activity, listener, bundle);
            }
        }.submit();
    }

    /**
     * Quote variant: the content's description is replaced by the quoted text. For example, text
     * Call me becomes "Call me" with the double quotes included.
     */
    public static void publish(final Activity activity,
                               final WebDialog.OnCompleteListener listener, final Content volume, final String text) {
        new AsyncResultTask<Bundle>() {

            @Override
            protected Bundle createResult() {
                Bundle properties = contentToBundle(volume, "TextQuotesAdr", "Social", "App_Acq");
                properties.putString("description", String.format("\"%s\"", text));

                return properties;
            }

            @Override
            protected void onPostExecute(Bundle bundle) {
                showPublishToFeedDialog(activity, listener, bundle);
            }
        }.submit();
    }

    /**
     * On JSONException the error is logged and "actions" stays unset, while the rest of the bundle
     * is still used. The action's link is also shortened.
     */
    private static void addTryKoboLinkToParams(Bundle params, String utm_campaign, String utm_medium, String utm_source) {
        JSONObject actionsObject = new JSONObject();
        try {
	        actionsObject.put("name", StringUtil.INSTANCE.getStringWithAppName(R.string.try_kobo));
	        // The JSON object is serialized to a string because the feed params carry it as a
	        // plain string value.
	        actionsObject.put("link", Bitly.getInstance().shortenUrl(getTryKoboLink(utm_campaign, utm_medium, utm_source)));
	        params.putString("actions", actionsObject.toString());
        }
        catch (JSONException e) {
        	Log.e(PublishToFeed.class.getName(), "Error adding Try Kobo params", e);
        }
	}

	/**
	 * Both the title and the message may contain the placeholder |-NAME-|, and every occurrence is
	 * replaced. If the display-name setting is null or empty, the facebook_user string is used
	 * instead. For example, "|-NAME-| earned this" with the name Reader becomes "Reader earned
	 * this".
	 */
	private static Bundle awardToBundle(Activity activity, Award award) {
        Bundle properties = new Bundle();

        String name = award.getFacebookShareTitle();
        String description = award.getFacebookShareMessage();

        // Insert facebook user name into title and message
        String displayName = SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_DISPLAY_NAME.get();
        if (TextUtils.isEmpty(displayName)) {
            displayName = activity.getString(R.string.facebook_user);
        }

        name = name.replace("|-NAME-|", displayName);
        description = description.replace("|-NAME-|", displayName);

        properties.putString("name", name);
        properties.putString("caption", activity.getString(R.string.earn_award_facebook_caption));
        properties.putString("description", description);
        properties.putString("link", Bitly.getInstance().shortenUrl(getFacebookContentUrl(award.getAchievementId())));
        properties.putString("picture", award.getFacebookImageUrl());

        // Award shares always use the same UTM values as the plain content variant.
        addTryKoboLinkToParams(properties, "referral", "readinglife", "facebook");

        return properties;
    }

    /**
     * The uppercased achievement id is used twice: as the sti query value and as the fragment. For
     * example, "bookworm" ends the URL with "&sti=BOOKWORM#BOOKWORM". The award's display name is
     * passed as the sixth argument of appendUTMParams, and the title argument is null.
     */
    private static String getFacebookContentUrl(String achievementId) {
        AwardType awardType = AwardType.fromAchievementId(achievementId);
        String statType = achievementId.toUpperCase();
        String displayName = Application.getContext().getString(awardType.getNameId());

        return URIFactory.getInstance().appendUTMParams(FacebookHelper.getKoboLink(), "award", "facebook", "readinglife", null, displayName)
                + ShareType.getShareTypeParamString(ShareType.AWARD) + "&sti=" + statType + "#" + statType;
    }

    private static String getFacebookContentUrl(String shareTypeUri, String title, String contentId,
            ShareType shareType, int shareTypeID, String utmCampaign, String utmMedium, String utmSource) {
        // Arguments reach appendUTMParams as campaign, source, medium, which differs from this
        // method's own parameter order. The title is passed in fifth place, and sc carries the
        // content id.
        return URIFactory.getInstance().appendUTMParams(shareTypeUri, utmCampaign, utmSource, utmMedium, title, null)
                + ShareType.getShareTypeParamString(shareType) + "&sti=" + shareTypeID
            + "&sc=" + contentId;
    }

    private static String getTryKoboLink(String utm_campaign, String utm_medium, String utm_source) {
    	// As above, source is passed before medium.
    	return URIFactory.getInstance().appendUTMParams(FacebookHelper.getKoboLink(), utm_campaign, utm_source, utm_medium, null, null);
    }

    /** Shows a facebook feed dialog built from the given params. Shows an error dialog if the feed
     * dialog can't be created, or an offline message if there is no connection.
     *
     * @param activity the parent activity, needed to create the feed dialog
     * @param listener the listener notified when the feed dialog completes
     * @param params the feed dialog parameters
     */
    private static void showPublishToFeedDialog(final Activity activity, final WebDialog.OnCompleteListener listener, Bundle params) {
        if (LiveContentRepository.getInstance().isConnected()) {
            WebDialog publishToFeedDialog = createPublishToFeedDialog(activity, listener, params);
            if (publishToFeedDialog != null) {
            	UIHelper.INSTANCE.showDialogOnUIThread(activity, publishToFeedDialog);
            } else {
                DialogFactory.getErrorDialog(activity,  activity.getString(R.string.internal_error_error_message))
                        .show(activity);
            }
        } else {
            DialogFactory.getMessageDialog(activity, activity.getString(R.string.facebook_offline_logout_title),
                                           activity.getString(R.string.offline_sharing_to_facebook))
                    .show(activity);
        }
    }

    /**
     * Constructs and returns a facebook feed dialog for the given params.
     *
     * @param activity the parent activity
     * @param listener the listener notified when the dialog completes
     * @param params the feed dialog parameters
     * @return a WebDialog to publish to facebook, or null if there is no active session or it can't be built
     */
    private static WebDialog createPublishToFeedDialog(Activity activity, final WebDialog.OnCompleteListener listener,
                                                       Bundle params) {
        WebDialog publishToFeedDialog = null;
        try {
            Session currentSession = Session.getActiveSession();
            // Turning a missing session into a FacebookException sends it through the same catch
            // path, so the method returns null and the caller shows the error dialog.
            if (currentSession == null) throw new FacebookException("Session is null");
            publishToFeedDialog = (new WebDialog.FeedDialogBuilder(activity, currentSession, params))
                    .setOnCompleteListener(listener)
                    .build();
        } catch (FacebookException e) {
            Log.e(PublishToFeed.class.getSimpleName(), "Error while trying to create PublishToFeedDialog", e);
        }
        return publishToFeedDialog;
    }

	private static Bundle contentToBundle(Content oneStoreItem, String utm_campaign, String utm_medium, String utm_source) {
        Bundle properties = new Bundle();
        // A null description becomes an empty string, so the "description" key is always present.
        String description = "";
        if (oneStoreItem.getDescription() != null) {
            description = oneStoreItem.getDescription();
        }
        String author = oneStoreItem.getAuthor();
        String title = oneStoreItem.getTitle();
        String name = title;
        // The "written by" form applies only to volumes and magazines with a non-empty author. For
        // example, title Emma and author A. Writer give "Emma <written_by> A. Writer". All other
        // cases use the bare title.
        if (oneStoreItem.getType() == ContentType.Volume || oneStoreItem.getType() == ContentType.Magazine) {
            if (!TextUtils.isEmpty(author)) {
                name = String.format("%s %s %s", title, WRITTEN_BY, author);
            }
        }

        properties.putString("name", name);
        properties.putString("caption", READING_CAPTION);
        properties.putString("description", description);
        // Side-loaded items have no store page, so they get the generic link and a fixed generic
        // cover picture.
        if (oneStoreItem.getContentOrigin() == ContentOrigin.SIDE_LOADED) {
            properties.putString("link", Bitly.getInstance().shortenUrl(FacebookHelper.getKoboLink()));
            properties.putString("picture", "http://images.example/Merchandising.ashx?Resource=fb_share_generic_bookcover.jpg");
        }
        else {
            String shareTypeUri = WebStoreHelper.INSTANCE.getOneStoreItemURL(oneStoreItem);
            // If there is no store URL, the code falls back to the generic link. Otherwise the
            // share is tagged as CONTENT with the shared-recommendation stat id.
            if (!TextUtils.isEmpty(shareTypeUri)) {
                properties.putString("link", Bitly.getInstance().shortenUrl(getFacebookContentUrl(shareTypeUri, title, oneStoreItem.getId(),
                        ShareType.CONTENT, StatType.STAT_TYPE_SHARED_RECOMMENDATION.getShareTypeId(), utm_campaign, utm_medium, utm_source)));
            }
            else {
                properties.putString("link", Bitly.getInstance().shortenUrl(FacebookHelper.getKoboLink()));
            }

            String imageUrl = ImageHelper.INSTANCE.getImageUrl(oneStoreItem.getImageId(), ImageType.Cover);
            properties.putString("picture", imageUrl);
        }
        
        addTryKoboLinkToParams(properties, utm_campaign, utm_medium, utm_source);

        return properties;
    }
}
