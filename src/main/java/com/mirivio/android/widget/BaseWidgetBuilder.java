package com.mirivio.android.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.SpotlightItem;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.helpers.ZeusHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.screens.AppLoading;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.images.ImageConfig;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("JavadocReference")
public abstract class BaseWidgetBuilder implements WidgetBuilder {
    public static final String LAUNCH_SPOTLIGHT_ACTION = Application.getContext().getPackageName()
            + ".LAUNCH_SPOTLIGHT_ACTION";

    /**
     * Set once an update is scheduled and cleared when update runs, so bursts of postUpdate calls
     * collapse into one scheduled update.
     */
    private final AtomicBoolean hasPendingUpdate = new AtomicBoolean();

    public void postUpdate(Context context) {
        postUpdate(context, null);
    }

    public void postUpdate(Context context, int[] appWidgetIds) {
        // compareAndSet lets exactly one caller schedule while the flag is clear; the rest return
        // without scheduling.
        if(hasPendingUpdate.compareAndSet(false, true)) {
            // When updates are not instance specific the ids are dropped and null is passed
            // instead, so the update is not tied to the given ids.
            WidgetUpdateService.scheduleUpdate(context, isUpdateNotInstanceSpecific() ? null : appWidgetIds, getType());
        }
    }
    public void resetUpdates(Context context) {
        hasPendingUpdate.set(false);
    }

    /**
     * @return The viewId to be targeted for "notifyDataSetChanged" calls.
     */
    public int getNotifyDataSetChangedViewId() {
        return 0;
    }

    public PendingIntent createRecommendationIntent(Context context, String bookImageId, int requestCode) {
        Intent intent = createRecommendationIntent(context, bookImageId);
        // With FLAG_UPDATE_CURRENT an existing PendingIntent for the same intent and request code
        // gets its extras replaced, so callers need distinct request codes to keep separate
        // targets.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public Intent createRecommendationIntent(Context context, String volumeId) {
        Intent intent = new Intent(context, AppLoading.class);
        intent.setAction(AppLoading.LAUNCH_RECOMMENDATIONS_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        WidgetHelper.addTrackingToIntent(intent, getType());
        // A null or empty id leaves the extra out, which opens recommendations without a specific
        // book.
        if(!TextUtils.isEmpty(volumeId)){
            intent.putExtra("INDIVIDUAL_RECOMMENDATION_BOOK", volumeId);
        }
        return intent;
    }

    protected Intent createMerchListIntent(Context context, int tabDisplayName, String categoryId){
        Intent intent = new Intent(context, AppLoading.class);
        intent.setAction(AppLoading.LAUNCH_MERCH_LIST_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TabDisplayName", context.getString(tabDisplayName));
        intent.putExtra("CategoryId", categoryId);
        WidgetHelper.addTrackingToIntent(intent, getType());
        return intent;
    }

    /**
     * Create a fill-in intent carrying the recommended volume for a widget click
     * @param volumeId The currently pulled out Volume ID
     * @return An Intent object to fill into the template of a widget collection item
     */
    public Intent createRecommendationFillIntent(String volumeId){
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("INDIVIDUAL_RECOMMENDATION_BOOK", volumeId);
        return fillInIntent;
    }

    /**
     * Create the template intent for widget items that launch into a Book Detail screen
     * @return A PendingIntent object for a widget click, to be completed by a fill-in intent
     */
    public PendingIntent createBookDetailTemplateIntent(Context context, String bookImageIdWithType, int requestCode, int flags){
        // The fill-in intent must match this template, and createBookDetailFillIntent applies the
        // same shouldUseSpotlight check; if no spotlight template is available this falls back to
        // the activity template.
        if (shouldUseSpotlight()) {
            Intent spotlightTemplateIntent = NavigationHelper.INSTANCE.createSpotlightTemplateIntent(context);
            if (spotlightTemplateIntent != null) {
                spotlightTemplateIntent.setAction(LAUNCH_SPOTLIGHT_ACTION);
                // Spotlight targets are delivered as a broadcast, while the fallback launches an
                // activity.
                return PendingIntent.getBroadcast(context, requestCode, spotlightTemplateIntent, flags);
            }
        }

        Intent intent = createRecommendationIntent(context, null);
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    public Intent createBookDetailFillIntent(String volumeId, SpotlightItem spotlightItem) {
        Intent fillInIntent = null;

        // A spotlight fill-in needs both an item and spotlight mode; otherwise, or if none is
        // built, the volume id extra is used so it still matches the recommendation template.
        if (spotlightItem != null && shouldUseSpotlight()) {
            fillInIntent = NavigationHelper.INSTANCE.createSpotlightFillIntent(spotlightItem);
        }

        if (fillInIntent == null) {
            fillInIntent = createRecommendationFillIntent(volumeId);
        }

        return fillInIntent;
    }

    /**
     * Create an intent for a widget that launches into a Book Detail screen
     *
     * @param context The base Context for the Intent
     * @param volumeId The ID of the Volume we're launching to
     * @param builder The builder whose cache supplies the spotlight item for the volume
     * @return A PendingIntent object for a widget click
     */
    public PendingIntent createBookDetailIntent(Context context, String volumeId, CachedWidgetBuilder<? extends SpotlightItem> builder) {
        if (shouldUseSpotlight()) {
            // On a cache miss this may call the builder's cacheFallback and cache a non-null
            // result.
            SpotlightItem spotlightItem = builder.getCachedItem(volumeId);
            if (spotlightItem != null) {
                Intent intent = NavigationHelper.INSTANCE.createSpotlightIntent(context, spotlightItem);
                if (intent != null) {
                    intent.setAction(LAUNCH_SPOTLIGHT_ACTION);
                    // volumeId must be non-null since its hash is the request code; the code keeps
                    // PendingIntents for different volumes apart under FLAG_UPDATE_CURRENT.
                    return PendingIntent.getBroadcast(context, volumeId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }
        }

        Intent intent = createRecommendationIntent(context, volumeId);
        WidgetHelper.addTrackingToIntent(intent, getType());
        return PendingIntent.getActivity(context, volumeId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Spotlight is used only when that launcher is the current home app and the debug preference
     * does not turn it off.
     */
    private boolean shouldUseSpotlight() {
        return ZeusHelper.INSTANCE.isYouilauncherCurrentHomePackage()
                && !DebugPrefs.getInstance().shouldAvoidSpotlightViewInWidgets();
    }

    public PendingIntent createNativeStoreTabActivityIntent(Context context, String tabName, String tabServerId, int requestCode){
        Intent intent = NavigationHelper.INSTANCE.getNativeStoreTabActivityIntent(context, tabServerId, tabName, null);
        intent = NavigationHelper.INSTANCE.wrapIntentForPostSetup(context, intent);

        // Tracking goes on the wrapped intent that the PendingIntent launches, not on the inner
        // store tab intent.
        WidgetHelper.addTrackingToIntent(intent, getType());
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Defaults to true, so scheduled updates pass null ids; override to return false to pass the
     * given ids along.
     */
    public boolean isUpdateNotInstanceSpecific() {
        return true;
    }

    public final int update(Context context, int appWidgetId, RemoteViews layout) {
        // The flag is cleared before building, so a postUpdate arriving during the build schedules
        // a new update instead of being dropped.
        hasPendingUpdate.set(false);
        return doUpdate(context, appWidgetId, layout);
    }

    public final int update(Context context, RemoteViews layout) {
        hasPendingUpdate.set(false);
        return doUpdate(context, layout);
    }

    /**
     * The default ignores the widget id; builders whose instances differ override this.
     */
    protected int doUpdate(Context context, int appWidgetId, RemoteViews layout) {
        return doUpdate(context, layout);
    }

    protected abstract int doUpdate(Context context, RemoteViews layout);

    protected void setBookTitleAndAuthorVisibleForView(RemoteViews views, Content volume){
        // A null volume keeps the title overlay hidden; INVISIBLE rather than GONE keeps its space
        // in the layout.
        int visibility = View.INVISIBLE;
        if(volume != null){
            // a missing image id is treated like a placeholder image
            if("placeholderImageID".equals(volume.getImageId()) || "AO7_wAAAAAAAAAAAAAAAAA".equals(volume.getImageId())
                    || volume.getImageId() == null){
                visibility = View.VISIBLE;
                views.setTextViewText(R.id.default_cover_book_title, volume.getTitle());
            }
        }
        views.setViewVisibility(R.id.default_cover_title_and_author, visibility);
    }

    /**
     *
     * @param ctx The Context used to resolve dimensions
     * @param rv The RemoteViews holding the image view
     * @param coverImageViewId The id of the image view to fill
     * @param imageConfig The image to show, or null for the default image
     * @param widthResId width dimension resource of the container; if 0 the image is not scaled
     * @param heightResId height dimension resource of the container; if 0 the image is not scaled
     * @return 1 means a local image scaled to fit the container, 0 means the unscaled image file, -1 means the default image
     */
    protected int setImage(Context ctx, RemoteViews rv, int coverImageViewId, ImageConfig imageConfig, int widthResId, int heightResId){
        // Scaling needs an image and both dimension resources; a 0 for either skips to the
        // unscaled file fallback.
        if (imageConfig != null && widthResId != 0 && heightResId != 0) {
            Bitmap image = SaxLiveContentProvider.getInstance().getLocalImage(imageConfig, true);

            if (image != null) {
                int widthMaximum = ctx.getResources().getDimensionPixelSize(widthResId);
                int heightMaximum = ctx.getResources().getDimensionPixelSize(heightResId);

                int imageWidth = image.getWidth();
                int imageHeight = image.getHeight();

                // A zero width or height would make one of the ratios below divide by zero.
                if (imageWidth > 0 && imageHeight > 0) {
                    float imageRatio = (float) imageHeight / imageWidth;
                    float containerRatio = (float) heightMaximum / widthMaximum;

                    int width, height;
                    // Fits the image inside the container keeping its aspect ratio. Container
                    // 200x300 (ratio 1.5) with image 100x200 (ratio 2.0) gives height 300, width
                    // 150; image 200x100 (ratio 0.5) gives width 200, height 100.
                    if (containerRatio > imageRatio) {
                        width = widthMaximum;
                        // The int cast truncates, so the scaled size never exceeds the container.
                        height = (int) (width * imageRatio);
                    } else {
                        height = heightMaximum;
                        width = (int) (height / imageRatio);
                    }

                    rv.setImageViewBitmap(coverImageViewId, Bitmap.createScaledBitmap(image, width, height, true));
                    return 1;
                }
            }
        }

        // fall back to the image file on disk without scaling
        if (imageConfig != null) {
            Uri imageUri = ImageHelper.INSTANCE.getImageUri(imageConfig);
            if (imageUri != null) {
                rv.setImageViewBitmap(coverImageViewId, BitmapFactory.decodeFile(imageUri.getPath()));
                return 0;
            }
        } 
        // Reached when there is no image config or no URI for it.
        rv.setImageViewResource(coverImageViewId, R.drawable.default_tab_img);
        return -1; // since this is default image, cropping should not apply
    }

    protected boolean addChildOverlay(RemoteViews widget, int contentContainerId) {
        final boolean showingChildOverlay;
        if (UserProvider.getInstance().isUserChild()) {
            // The container's content is replaced rather than covered, and the true result tells
            // callers the overlay is showing.
            widget.removeAllViews(contentContainerId);
            RemoteViews overlay = new RemoteViews(Application.getContext().getPackageName(), R.layout.widget_child_overlay);
            widget.addView(contentContainerId, overlay);
            showingChildOverlay = true;
        } else {
            showingChildOverlay = false;
        }
        return showingChildOverlay;
    }
}
