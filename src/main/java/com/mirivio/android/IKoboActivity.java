/*
 * Declares what a screen activity exposes to shared code: refreshing from a content source, yes/no
 * checks for dialogs, urgent news and pause/resume tracking, and configuration listeners.
 */
package com.mirivio.android;

import android.content.ComponentCallbacks;

import com.mirivio.android.screens.ContentSource;

public interface IKoboActivity
{

	public void refreshContents(ContentSource screen);

	public void setActivityRefresh(ContentSource screen);

	boolean shouldShowRakutenAppDialog();

    boolean shouldShowUrgentNews();

	boolean shouldTrackActivityPauseResume();

    public void addConfigurationListener(ComponentCallbacks callback);

    public void removeConfigurationListener(ComponentCallbacks callback);
}
