/*
 * Tracks registered activities through weak references, so code elsewhere can find, refresh or
 * finish them by class or by content id without keeping them alive. Activities are tracked only
 * after addActivity. The list is copy-on-write, and loops run over a snapshot array, so adding or
 * removing during a loop does not disturb it. getActivityByClass and refreshAllActivities remove
 * cleared references as they go; the other loops skip them. The finishing helpers build on
 * getActivityByClass.
 */
package com.mirivio.android;

import android.app.Activity;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.itemdetails.ItemDetailsActivity;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.common.EndOfPreviewActivity;
import com.mirivio.android.screens.ContentSource;
import com.mirivio.android.screens.KoboActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is a singleton that will allow you do perform various actions on all the activities that extend the
 * KoboActivity or other implementation of the IKoboActivity interface.
 *
 * Activities are tracked only after being passed to {@link ActivitiesManager#addActivity(IKoboActivity) }.
 */
public class ActivitiesManager {

    /**
     * Single shared instance, created when the class loads; the constructor is private.
     */
    public static ActivitiesManager INSTANCE = new ActivitiesManager();

    /**
     * Kept in registration order, newest last; entries whose activity was collected stay until a
     * pruning loop removes them.
     */
    private final List<WeakReference<IKoboActivity>> activities = new CopyOnWriteArrayList<WeakReference<IKoboActivity>>();

    private ActivitiesManager() { }

    /**
     * Each call appends a new reference, so an activity registered twice is listed twice and can
     * show up twice in results.
     */
    public synchronized boolean addActivity(IKoboActivity activity) {
        WeakReference<IKoboActivity> activityRef = new WeakReference<IKoboActivity>(activity);
        return activities.add(activityRef);
    }

    /**
     * Returns the current activity in the "foreground" the user can see.  If no such activity exists--null is
     * returned.
     *
     * @return an activity the user currently see if one exists
     */
    public KoboActivity getForegroundActivity() {
        KoboActivity activity = null;
        // Scans from newest to oldest and returns the most recently registered activity with
        // window focus; other IKoboActivity types and cleared references are skipped, not removed.
        for (int i = activities.size() - 1; i >= 0; --i) {
            IKoboActivity koboActivity = activities.get(i).get();
            if (koboActivity instanceof KoboActivity) {
                if (((KoboActivity) koboActivity).hasWindowFocus()) {
                    activity = (KoboActivity) koboActivity;
                    break;
                }
            }
        }
        return activity;
    }

    public synchronized <T extends IKoboActivity> ArrayList<T> getActivityByClass(final Class<T> clazz) {
        final ArrayList<T> output = new ArrayList<T>();

        // Iterates a snapshot, so removing a cleared reference from the live list here does not
        // break the loop.
        for (WeakReference<IKoboActivity> activity : activities.toArray(new WeakReference[activities.size()])) {
            if (activity.get() != null) {
                if (clazz.isInstance(activity.get())) {
                    // The unchecked cast holds because isInstance was checked just above.
                    output.add((T) activity.get());
                }
            } else {
                activities.remove(activity);
            }
        }
        return output;
    }

    public void broadcastScreenRefreshFromRemote() {
        refreshAllActivities(ContentSource.FROM_REMOTE);
    }

    public void broadcastScreenRefreshFromLocal() {
        refreshAllActivities(ContentSource.FROM_LOCAL);
    }

    private void refreshAllActivities(ContentSource contentSource) {
        for (WeakReference<IKoboActivity> activity : activities.toArray(new WeakReference[activities.size()])) {
            if (activity.get() != null) {
                activity.get().setActivityRefresh(contentSource);
            } else {
                activities.remove(activity);
            }
        }
    }

    public void finishAllActivities() {
        for (WeakReference<IKoboActivity> activityRef : activities.toArray(new WeakReference[activities.size()])) {
            if (activityRef.get() != null) {
                Activity activity = (Activity) activityRef.get();
                // Activities already finishing are skipped, and cleared references are left in the
                // list.
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }

    public void finishReadingExperienceActivities() {
        // In the Japan build the information activity class comes from RakutenDelegateProvider;
        // otherwise it is ItemDetailsActivity.
        finishKoboActivity((Class<? extends KoboActivity>) (Application.IS_JAPAN_APP ? RakutenDelegateProvider.getInformationActivityClass() : ItemDetailsActivity.class));
        finishKoboActivity(AbstractContentViewer.class);
        finishKoboActivity(EndOfPreviewActivity.class);
    }

    /**
     * Matching uses isInstance, so subclasses of the given class are finished as well.
     */
    private <T extends KoboActivity> void finishKoboActivity(final Class<T> itemDetailsActivityClass) {
        ArrayList<T> details = getActivityByClass(itemDetailsActivityClass);
        for (T itemDetailsActivity : details) {
            itemDetailsActivity.finish();
        }
    }

    /**
     * Finishes only the first viewer, in registration order, whose content id equals itemId.
     */
    public void finishEpubViewers(final String itemId) {
        ArrayList<AbstractContentViewer> viewers = getActivityByClass(AbstractContentViewer.class);
        for (AbstractContentViewer viewer : viewers) {
            if (viewer.getContent().getId().equals(itemId)) {
                viewer.finish();
                break;
            }
        }
    }

    /**
     * Outside the Japan build, this finishes the first ItemDetailsActivity whose content holder is
     * non-null and has this id; in the Japan build the work goes to the misc delegate.
     */
    public void finishInformationPages(String itemId) {
        if (!Application.IS_JAPAN_APP) {
            ArrayList<ItemDetailsActivity> details = getActivityByClass(ItemDetailsActivity.class);
            for (ItemDetailsActivity itemDetails : details) {
                ContentHolderInterface<? extends Content> contentHolder = itemDetails.getContent();
                if (contentHolder != null && contentHolder.getId().equals(itemId)) {
                    itemDetails.finish();
                    break;
                }
            }
        } else {
            RakutenDelegateProvider.getMiscDelegate().finishInformationPages(itemId);
        }
    }
}
