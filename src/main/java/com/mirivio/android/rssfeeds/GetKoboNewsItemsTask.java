/*
 * Syncs news items and posts a notification when the sync brings in stories newer than any known
 * before. doTask reads the latest published time, handles a language change, syncs, then reads the
 * latest time again. It notifies only when a prior time existed and the newest time moved forward.
 * notify builds the notification from the story count and, for a single story, that story's title.
 */
package com.mirivio.android.rssfeeds;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.Application;
import com.mirivio.android.content.RSSFeedEntry;
import com.mirivio.android.providers.RSSFeedsProvider;
import com.mirivio.android.screens.AppLoading;
import com.mirivio.android.tw.R;

public class GetKoboNewsItemsTask extends StatelessAsyncTask {

    @Override
    protected void doTask() {
        // Snapshot taken before the sync; a value of 0 counts as no prior known time, so no
        // notification follows.
        long newest = RSSFeedsProvider.getInstance().getMostRecentPublishedTime();
        RSSFeedsProvider.getInstance().handleLanguageChange();
        RSSFeedsProvider.getInstance().syncKoboNewsItems();

        long newestAfter = RSSFeedsProvider.getInstance().getMostRecentPublishedTime();
        //stories have been updated, show notification, but only if we have a prior known time.
        if (newest != 0 && newest < newestAfter) {
            // Counts stories published after the old snapshot, e.g. old newest 1000 with new
            // stories at 1200 and 1500 gives 2.
            int count = RSSFeedsProvider.getInstance().getStoryCount(newest);
            if (count > 0)  {
                notify(count);
            }
        }
    }

    /**
     * Display the new story notification
     * @param count the number of new stories
     */
    protected void notify(int count) {
        String firstStory = null;

        // Only the one-story text carries a title, taken from the first entry of the provider's
        // list; otherwise null is passed on.
        if (count == 1) { //fetch the name of the first story
            RSSFeedEntry newEntry = RSSFeedsProvider.getInstance().getRSSFeedEntries().get(0);
            firstStory = newEntry.getTitle();
        }

        Context context = Application.getContext();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(Application.getContext());

        notificationBuilder.setSmallIcon(R.drawable.system_notification);
        notificationBuilder.setColor(context.getResources().getColor(R.color.dark_accent));

        notificationBuilder.setWhen(System.currentTimeMillis());

        String title = context.getString(R.string.kobo_news);
        // count selects the plural form and is also the first format argument; firstStory is the
        // second.
        String contentText = context.getResources().getQuantityString(R.plurals.kobo_news_new, count, count, firstStory);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setTicker(title);

        // Tapping the notification opens Kobo News.
        Intent koboNewsNotificationIntent = new Intent(context, AppLoading.class);
        koboNewsNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        koboNewsNotificationIntent.setAction(AppLoading.LAUNCH_KOBO_NEWS_ACTION);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, koboNewsNotificationIntent, 0);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setAutoCancel(true);
        NotificationManager notifMan = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // The fixed id 500 makes each new notification replace the previous one instead of
        // stacking.
        notifMan.notify(500, notificationBuilder.build());
    }
}
