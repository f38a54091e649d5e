/*
 * Coalesces update requests for collection-backed widgets. When the builder names a view for
 * notifyDataSetChanged, postUpdate schedules at most one WidgetUpdateService update until
 * markDataSetChanged or resetUpdates clears the flag. Otherwise it falls back to the base class's
 * own pending-update guard.
 */
package com.mirivio.android.widget;

import android.content.Context;
import android.widget.RemoteViews;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("JavadocReference")
public abstract class AbstractDatasetWidgetBuilder<D> extends BaseWidgetBuilder implements DatasetWidgetBuilder<D> {
    private final AtomicBoolean hasPendingDataSetUpdate = new AtomicBoolean();

    public void postUpdate(Context context, int[] appWidgetIds) {
        if (allowsDataSetUpdates()) {
            // compareAndSet lets only the first caller schedule; later calls do nothing until the
            // flag is cleared.
            if(hasPendingDataSetUpdate.compareAndSet(false, true)) {
                WidgetUpdateService.scheduleUpdate(context, isUpdateNotInstanceSpecific() ? null : appWidgetIds, getType());
            }
        } else {
            super.postUpdate(context, appWidgetIds);
        }
    }

    public void resetUpdates(Context context) {
        super.resetUpdates(context);
        hasPendingDataSetUpdate.set(false);
    }

    /**
     * True only when a subclass returns a nonzero view id, since the base returns 0.
     */
    public boolean allowsDataSetUpdates() {
        return getNotifyDataSetChangedViewId() != 0;
    }

    public final void markDataSetChanged() {
        hasPendingDataSetUpdate.set(false);
    }

    public RemoteViews getLoadingView(Context context) {
        return null;
    }
}
