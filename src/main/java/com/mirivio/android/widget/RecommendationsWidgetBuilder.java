/*
 * Singleton builder for the recommendations widget. If doUpdate adds the child overlay it stops
 * there and returns 0. Otherwise it binds the cover stack to RecommendationsWidgetService, then
 * wires the item template, the "more" banner and the empty-state store button.
 * buildRemoteItemViews makes one cover per recommendation, with a fill-in intent that completes
 * the template set up in doUpdate.
 */
package com.mirivio.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.mirivio.android.content.Recommendation;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

public class RecommendationsWidgetBuilder extends AbstractDatasetWidgetBuilder<Recommendation> {

    public static final RecommendationsWidgetBuilder INSTANCE = new RecommendationsWidgetBuilder();
    public static final ImageType COVER_IMAGE_TYPE = ImageType.TabOrTOC;

    private RecommendationsWidgetBuilder() {}

    @Override
    public WidgetType getType() {
        return WidgetType.RECOMMENDATIONS;
    }

    @Override
    public int getLayoutId() {
        return R.layout.widget_recommendations;
    }

    @Override
    public Class<? extends AppWidgetProvider> getProviderClass() {
        return RecommendationsWidgetProvider.class;
    }

    @Override
    public RemoteViews buildRemoteItemViews(Context context, int position, Recommendation reco) {
        final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_recommendations_item);
        ImageConfig imageConfig = new ImageConfig(reco.getImageId(), COVER_IMAGE_TYPE);
        // Looks up the cover through the content provider with the same config that setImage reads
        // from next.
        SaxLiveContentProvider.getInstance().getLocalImage(imageConfig, true);
        setImage(context, rv, R.id.rec_widget_cover, imageConfig, R.dimen.recommendations_widget_item_width, R.dimen.recommendations_widget_item_height);
        // Carries the recommendation's id. At tap time it is merged into the item template from
        // doUpdate (request code 201).
        final Intent fillInIntent = createBookDetailFillIntent(reco.getId(), reco);
        rv.setOnClickFillInIntent(R.id.rec_widget_hit_item, fillInIntent);
        return rv;
    }

    @Override
    protected int doUpdate(Context context, int wid, RemoteViews widget) {
        return -1;
    }

    @Override
    protected int doUpdate(Context context, RemoteViews widget) {
        boolean showPreview = addChildOverlay(widget, R.id.widget);
        if (!showPreview) {
            final Intent intent = new Intent(context, RecommendationsWidgetService.class);
            // Intent comparison ignores extras but includes data, so the intent's own URI form is
            // stored as its data.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            widget.setRemoteAdapter(R.id.rec_widget_cover_stack, intent);
            widget.setEmptyView(R.id.rec_widget_cover_stack, R.id.rec_widget_empty_layout);

            // Request codes 201, 202 and 203 keep the item, banner and store pending intents
            // apart, and FLAG_UPDATE_CURRENT refreshes the extras of a matching existing one.
            final PendingIntent itemPendingIntent = createBookDetailTemplateIntent(context, null, 201, PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setPendingIntentTemplate(R.id.rec_widget_cover_stack, itemPendingIntent);

            final PendingIntent bannerPendingIntent = createRecommendationIntent(context, null, 202);
            widget.setOnClickPendingIntent(R.id.rec_widget_more_button, bannerPendingIntent);

            final Intent storeIntent = WidgetHelper.INSTANCE.createStoreButtonIntent(context);
            final PendingIntent emptyBannerPendingIntent = PendingIntent.getActivity(context, 203, storeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.rec_widget_empty_store_button, emptyBannerPendingIntent);

            // On devices at least 600dp wide, the "more" label opens recommendations just like the
            // button.
            if (DeviceFactory.INSTANCE.isSmallestWidth600dp(context)) {
                widget.setOnClickPendingIntent(R.id.rec_widget_more_label, bannerPendingIntent);
            }
        }
        // 0 when the overlay replaced the stack, so there is no collection to notify.
        return showPreview ? 0 : getNotifyDataSetChangedViewId();
    }

    @Override
    public int getNotifyDataSetChangedViewId() {
        return R.id.rec_widget_cover_stack;
    }
}
