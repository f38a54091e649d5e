/*
 * Routes widget refresh work to one builder singleton per widget type and builds the intents that
 * widget taps fire. updateWidgets walks every WidgetType, while the other update methods name
 * specific types. Each path looks up a builder through getBuilder, skips a null result, and calls
 * postUpdate or resetUpdates on it. doBookViewUpdate ties the user's current read to a tap target
 * through the intent builders below.
 */
package com.mirivio.android.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.User;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.CurrentReadHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.screens.AppLoading;

public class WidgetHelper {

    private WidgetHelper() {}

    public static final WidgetHelper INSTANCE = new WidgetHelper();

    public void init() {
        StoreWidgetBuilder.INSTANCE.init();
    }

    /**
     * With resetConfig true, each builder first resets its updates and then posts a new one; null
     * ids name no particular widget instance.
     */
    public void updateWidgets(boolean resetConfig) {
        Context context = Application.getContext();

        final WidgetType[] widgetTypes = WidgetType.values();
        for (WidgetType widgetType : widgetTypes) {
            WidgetBuilder helper = getBuilder(context, widgetType);
            if (helper != null) {
                if (resetConfig) {
                    helper.resetUpdates(context);
                }
                helper.postUpdate(context, null);
            }
        }
    }

    /**
     * Refreshes the three types that show reading or library content and leaves the store widget
     * as it is.
     */
    public void updateCurrentReadWidgets(){
        startWidgetUpdateService(Application.getContext(), null, WidgetType.CURRENTLY_READING_SMALL);
        startWidgetUpdateService(Application.getContext(), null, WidgetType.LIBRARY);
        startWidgetUpdateService(Application.getContext(), null, WidgetType.RECOMMENDATIONS);
    }

    public void updateRecentBookWidget(){
        startWidgetUpdateService(Application.getContext(), WidgetType.LIBRARY);
    }

    void updateRecommendationsWidget(){
        startWidgetUpdateService(Application.getContext(), WidgetType.RECOMMENDATIONS);
    }

    private void startWidgetUpdateService(Context context, WidgetType widgetType){
        startWidgetUpdateService(context, null, widgetType);
    }

    /**
     * Hands the ids, or null for no particular instance, to the builder's postUpdate; with no
     * builder for the type nothing happens.
     */
    void startWidgetUpdateService(Context context, int[] appWidgetIds, WidgetType widgetType) {
        WidgetBuilder helper = getBuilder(context, widgetType);
        if (helper != null) {
            helper.postUpdate(context, appWidgetIds);
        }
    }

    void resetUpdates(Context context, WidgetType widgetType) {
        WidgetBuilder helper = getBuilder(context, widgetType);
        if (helper != null) {
            helper.resetUpdates(context);
        }
    }

    /**
     * LIBRARY is resolved at call time from the device's smallest-width check on the given
     * context, so phones and tablets get different builders; callers all check for a null result.
     */
    WidgetBuilder getBuilder(Context context, WidgetType widgetType) {
        BaseWidgetBuilder helper = null;
        switch(widgetType){
            case STORE:
                helper = StoreWidgetBuilder.INSTANCE;
                break;
            case CURRENTLY_READING_SMALL:
                helper = CurrentReadingWidgetBuilder.INTSTANCE;
                break;
            case RECOMMENDATIONS:
                helper = RecommendationsWidgetBuilder.INSTANCE;
                break;
            case LIBRARY:
                if(DeviceFactory.INSTANCE.isSmallestWidth600dp(context)) {
                    helper = LibraryWidgetBuilderTablet.INSTANCE;
                } else {
                    helper = LibraryWidgetStackViewBuilder.INSTANCE;
                }
                break;
        }
        return helper;
    }

    /**
     * Anonymous users get null without CurrentReadHelper being asked.
     */
    private LibraryItem<? extends Content> getCurrentlyReadingContent(){
        return UserProvider.getInstance().isAnonymousUser()
                ? null
                : CurrentReadHelper.getInstance().getCurrentRead();
    }

    /**
     * A null user yields false; otherwise the user must be non-anonymous and successfully logged
     * in.
     */
    boolean canShowLibraryItems(){
        User currentUser = UserProvider.getInstance().getUser();
        return currentUser != null && !currentUser.isAnonymous() && currentUser.loggedInSuccessfully();
    }

    /**
     * Content stays null unless canShowLibraryItems passes, and then the tap intent carries no
     * ContentID. The click target is set on viewToPressId either way, and the content is returned
     * to the caller.
     */
    Content doBookViewUpdate(Context context, RemoteViews views, int viewToPressId, WidgetType widgetType) {
        Content content = null;
        if (canShowLibraryItems()) {
            content = getCurrentlyReadingContent().getContent();
        }
        PendingIntent bookLaunchPendingIntent = createBookLaunchPendingIntent(context, content, widgetType);
        views.setOnClickPendingIntent(viewToPressId, bookLaunchPendingIntent);
        return content;
    }

    /**
     * CLEAR_TOP closes activities above an existing AppLoading instead of stacking another copy.
     */
    Intent createStoreButtonIntent(Context context) {
        Intent intent = new Intent(context, AppLoading.class);
        intent.setAction(AppLoading.LAUNCH_WEBSTORE_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Every book launch is tagged with its widget origin; ContentID is added only for non-null
     * content, so a tap with no current read still opens AppLoading with the read action.
     */
    Intent createBookLaunchIntent(Context context, Content content, WidgetType widgetType) {
        Intent intent = new Intent(context, AppLoading.class);
        intent.setAction(AppLoading.LAUNCH_READ_FROM_WIDGET);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        addTrackingToIntent(intent, widgetType);
        if (content != null) {
            String bookID = content.getId();
            intent.putExtra("ContentID", bookID);
        }
        return intent;
    }

    /**
     * The request code is the book id's hash, so different books get separate PendingIntents,
     * while FLAG_UPDATE_CURRENT makes a repeat for the same book replace the extras of the
     * existing one.
     */
    private PendingIntent createBookLaunchPendingIntent(Context context, Content content, WidgetType widgetType) {
        Intent intent = createBookLaunchIntent(context, content, widgetType);
        String bookID = "";
        if (content != null) {
            bookID = content.getId();
        }
        return PendingIntent.getActivity(context, bookID.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * WIDGET_TYPE here carries the analytics name, not the enum constant name that
     * WidgetUpdateService stores under the same key.
     */
    public static void addTrackingToIntent(Intent intent, WidgetType widgetType) {
        intent.putExtra("FROM_WIDGET", true);
        intent.putExtra("WIDGET_TYPE", widgetType.getAnalyticsName());
    }
}
