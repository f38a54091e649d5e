/*
 * Tablet variant of the library stack widget. It supplies the superclass with four cover slots and
 * with string and click ids, and adds a related-item panel to each stack item.
 * buildRemoteItemViews unpacks a LibraryAndRelatedItem into buildStackItemLayout. That method
 * builds the base item, sets the label and related cover, and attaches fill-in intents.
 * addPendingIntent registers the matching templates for the label and the container, so those
 * fill-ins have something to complete. getLoadingView gives a placeholder item.
 */
package com.mirivio.android.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.images.ImageType;

import java.util.Locale;

class LibraryWidgetBuilderTablet extends LibraryWidgetStackViewBuilder {
    public static final LibraryWidgetBuilderTablet INSTANCE = new LibraryWidgetBuilderTablet();

    private LibraryWidgetBuilderTablet() {}

    @Override
    protected int[] getCoverLayoutIds() {
        // Kept in the same slot order as getCoverViewIds.
        return new int[] {
                R.id.most_popular_book_sample_1,
                R.id.most_popular_book_sample_2,
                R.id.most_popular_book_sample_3,
                R.id.most_popular_book_sample_4,
        };
    }

    @Override
    protected int[] getCoverViewIds() {
        return new int[] {
                R.id.most_popular_book_sample_cover_1,
                R.id.most_popular_book_sample_cover_2,
                R.id.most_popular_book_sample_cover_3,
                R.id.most_popular_book_sample_cover_4
        };
    }

    protected int getPercentCompletedStringId() {
        return R.string.percent_completed;
    }

    @Override
    protected int getTimeRemainingStringId() {
        return R.string.time_remaining_two_lines;
    }

    @Override
    protected int getTimesFinishedStringId() {
        return R.string.times_finished_two_lines;
    }

    @Override
    protected int getFillInClickableId() {
        return R.id.library_widget_cover_container;
    }

    @Override
    protected void doAdditionalEmptyLayoutTasks(RemoteViews rv) {
        // Inserts the recommended-top-50 string into the empty-state button template, using the
        // default locale.
        String buttonText = String.format(Locale.getDefault(), Application.getContext().getString(R.string.library_widget_empty_state_button_text), Application.getContext().getString(R.string.recommended_top_50));
        rv.setTextViewText(R.id.library_widget_empty_state_button_most_popular, buttonText);
    }

    @Override
    protected void doAdditionalBuildStackItemLayoutTasks(RemoteViews stackedItem, boolean useBookNotStartedString) {
        // We don't do anything special here.
    }

    public RemoteViews buildRemoteItemViews(Context context, int position, LibraryAndRelatedItem data) {
        // data must be non-null; its four fields map directly onto the private overload.
        return buildStackItemLayout(context, data.content, data.relatedId, data.relatedImageId, data.isRelatedReading);
    }

    protected void addPendingIntent(Context context, RemoteViews rv) {
        // The superclass templates are set first, then the two related-item templates are added.
        super.addPendingIntent(context, rv);
        Intent intent = NavigationHelper.INSTANCE.wrapIntentForPostSetup(context, null);
        // Both wrapped intents are built the same way, so the distinct request codes 102 and 103
        // keep them as separate PendingIntents. With equal codes, FLAG_UPDATE_CURRENT would
        // collapse them into one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 102, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setPendingIntentTemplate(R.id.related_item_label, pendingIntent);

        intent = NavigationHelper.INSTANCE.wrapIntentForPostSetup(context, null);
        pendingIntent = PendingIntent.getActivity(context, 103, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setPendingIntentTemplate(R.id.related_item_container, pendingIntent);
    }

    /**
     * Build a stack item for a library item together with its related item
     *
     * @param context The parent Context
     * @param libraryItem The library item to show
     * @param relatedVolumeId The ID of the related volume, may be empty
     * @param relatedVolumeBookImageId The image ID of the related volume
     * @param isReading whether the related item is related to the current reading
     * @return RemoteViews object for the stack item
     */
    private RemoteViews buildStackItemLayout(Context context, LibraryItem<Content> libraryItem, String relatedVolumeId, String relatedVolumeBookImageId, boolean isReading) {
        Content volume = libraryItem.getContent();
        // On the Japan app the flag is forced false, so the recommendation label is shown instead
        // of the related label.
        isReading &= !Application.IS_JAPAN_APP;
        // The two-argument superclass overload builds the base item that this method decorates.
        final RemoteViews rv = buildStackItemLayout(context, libraryItem);

        final int labelResId = isReading
                ? R.string.library_widget_related_label
                : R.string.library_widget_recommendation_label;
        rv.setTextViewText(R.id.related_item_label, context.getString(labelResId));
        setRelatedItem(context, rv, relatedVolumeId, relatedVolumeBookImageId);
        // libraryItem.getContent() must be non-null here. Its id is used only when isReading is
        // true, to open recommendations for that book.
        String originalVolumeId = volume.getId();
        Intent relatedIntent;

        // The Japan app always routes the label to the store recommendation page.
        if(Application.IS_JAPAN_APP){
            relatedIntent = RakutenDelegateProvider.getNavigationDelegate().getStoreRecommendationPageIntent(context);
        }
        else{
            relatedIntent = createRecommendationIntent(context, isReading ? originalVolumeId : null);
        }

        Intent fillInIntent = new Intent();
        // The fill-in carries relatedIntent and completes the label template registered in
        // addPendingIntent.
        NavigationHelper.INSTANCE.fillIntentForPostSetup(fillInIntent, relatedIntent);
        rv.setOnClickFillInIntent(R.id.related_item_label, fillInIntent);

        return rv;
    }

    private void setRelatedItem(Context context, RemoteViews rv, String relatedVolumeId, String relatedVolumeImageId) {
        // A null or empty id means there is no related item.
        boolean hasRelatedItem = !TextUtils.isEmpty(relatedVolumeId);

        // The cover is set even when there is no related item, using whatever image id was passed.
        setCoverImage(context, rv, R.id.related_item, relatedVolumeImageId, ImageType.TabOrTOC,
                R.dimen.widget_book_cover_library_related_width, R.dimen.widget_book_cover_library_related_height);

        // Exactly one of the not-available label and the hit item is visible.
        rv.setViewVisibility(R.id.related_item_not_available_label, !hasRelatedItem ? View.VISIBLE : View.INVISIBLE);
        rv.setViewVisibility(R.id.related_item_hit_item, hasRelatedItem ? View.VISIBLE : View.INVISIBLE);

        Intent relatedIntent;

        // Example: with an empty id, the Japan app opens the store recommendation page. Other
        // builds call createRecommendationIntent with null, which adds no book extra.
        if(Application.IS_JAPAN_APP && !hasRelatedItem){
            relatedIntent = RakutenDelegateProvider.getNavigationDelegate().getStoreRecommendationPageIntent(context);
        }
        else{
            relatedIntent = createRecommendationIntent(context, hasRelatedItem ? relatedVolumeId : null);
        }

        Intent fillInIntent = new Intent();
        NavigationHelper.INSTANCE.fillIntentForPostSetup(fillInIntent, relatedIntent);
        // Completes the container template registered in addPendingIntent.
        rv.setOnClickFillInIntent(R.id.related_item_container, fillInIntent);


    }

    @Override
    public RemoteViews getLoadingView(Context context) {
        // Placeholder item: dashed times, loading text and the default cover, with the badges and
        // all related-item views hidden until real data arrives.
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.widget_library_item );

        rv.setTextViewText(R.id.library_widget_book_reading_time, "--:--");
        rv.setTextViewText(R.id.library_widget_book_time_remaining, "--:--");
        rv.setTextViewText(R.id.library_widget_percent_completed, context.getString(R.string.loading));
        rv.setImageViewResource(R.id.book_cover, R.drawable.default_cover_img);

        rv.setViewVisibility(R.id.default_cover_title_and_author, View.INVISIBLE);
        rv.setViewVisibility(R.id.free_preview_badge_icon, View.INVISIBLE);
        rv.setViewVisibility(R.id.epub_badge_icon, View.INVISIBLE);
        rv.setViewVisibility(R.id.related_item_not_available_label, View.INVISIBLE);
        rv.setViewVisibility(R.id.related_item_hit_item, View.INVISIBLE);
        rv.setViewVisibility(R.id.related_item_label, View.INVISIBLE);

        return rv;
    }
}
