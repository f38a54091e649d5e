/*
 * Turns a system broadcast into a reading-life event for the content open in one viewer. The
 * viewer is fixed at construction and `registerForActions` must be called before any broadcast
 * arrives. When the two-hour action is received, `EventEngineHelper` is told to fire its
 * read-for-two-hours event for the viewer's current content.
 */
package com.mirivio.android.reading.callbacks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mirivio.android.Application;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.readinglife.eventengine.EventEngineHelper;

public class BaseContentViewerBroadcastReceiver extends BroadcastReceiver {

    /**
     * Built from the running app's package name when the class is first loaded, so
     * `Application.getContext()` must already be available by then.
     */
    public static final String READ_FOR_TWO_HOURS_ACTION = Application.getContext().getPackageName() + ".reading.AbstractEPubViewer.readForTwoHoursAction";

    private AbstractContentViewer viewer;

    public BaseContentViewerBroadcastReceiver(AbstractContentViewer viewer) {
        this.viewer = viewer;
    }

    public void registerForActions() {
        // Registers through the viewer, so the receiver is tied to that viewer's context and to
        // its single action.
        viewer.registerReceiver(this, new IntentFilter(READ_FOR_TWO_HOURS_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Any other action is ignored; comparing constant-first also copes with a null action.
        if (READ_FOR_TWO_HOURS_ACTION.equals(action)) {
            EventEngineHelper.INSTANCE.fireReadForTwoHoursEvent(viewer.getContent());
        }
    }
}
