package com.mirivio.android.rssfeeds;

/**
 * Overrides only doTask, so it posts the notification without any sync.
 */
public class DebugGetKoboNewsItemsTask extends GetKoboNewsItemsTask {
    private int count;

    /**
     * Debug task that shows the Kobo News notification without syncing.
     * @param count If count >0 then show the notification with the given count, otherwise do nothing.
     */
    public DebugGetKoboNewsItemsTask(int count) {
        this.count = count;
    }

    @Override
    protected void doTask() {

        // A count of zero or below posts nothing.
        if (count > 0) {
            notify(count);
        } //else skip notifications
    }
}
