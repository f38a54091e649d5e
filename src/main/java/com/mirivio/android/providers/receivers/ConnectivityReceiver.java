package com.mirivio.android.providers.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.util.ConnectionUtil;

/**
 * Registered by Application for connectivity changes: once the device is connected again, the
 * downloads that were waiting for a connection are queued again.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                && ConnectionUtil.INSTANCE.isConnected()) {
            new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    DownloadManager.getInstance().queueDownloadsWaitingForConnection();
                }
            }.submit();
        }
    }
}
