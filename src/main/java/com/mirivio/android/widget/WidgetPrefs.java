/*
 * Stores widget settings and cached data in a private preferences file. These are the store
 * widget's selected tab per widget id, cover id lists saved under a caller-chosen prefix with a
 * save time, and last-call times used to space out repeated calls. Loaders compare stored times
 * with the current clock.
 */
package com.mirivio.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.Application;
import com.mirivio.android.content.VolumeCoverInfo;

import java.util.List;

public class WidgetPrefs {

    private static WidgetPrefs instance;
    private SharedPreferences prefs;

    public static synchronized WidgetPrefs getInstance() {
        if (instance == null) {
            instance = new WidgetPrefs();
        }
        return instance;
    }

    private WidgetPrefs() {
        prefs = Application.getContext().getSharedPreferences("WIDGET_PREFS", Context.MODE_PRIVATE);
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    public void setStoreWidgetSelectedTab(int position, int id) {
        Editor editor = prefs.edit();
        editor.putInt("STORE_WIDGET_SELECTED_TAB" + id, position);
        editor.apply();
    }

    public void removeStoreWidgetSelectedTab(int id) {
        Editor editor = prefs.edit();
        editor.remove("STORE_WIDGET_SELECTED_TAB" + id);
        editor.apply();
    }

    public int getStoreWidgetSelectedTab(int id) {
        // -1 stands for no tab saved; when the invalid-id fallback is also unset, the default is
        // tab 2.
        int pos = prefs.getInt("STORE_WIDGET_SELECTED_TAB" + id, -1);
        if (pos < 0) {
            // if this widget isn't configured, fall back to the configuration stored for the invalid widget id
            pos = prefs.getInt("STORE_WIDGET_SELECTED_TAB" + AppWidgetManager.INVALID_APPWIDGET_ID, 2);
        }
        return pos;
    }

    // default time (1 day)
    public boolean loadList(String prefix, List<VolumeCoverInfo> out) {
        return loadList(prefix, out, DateUtil.MILLISECONDS_IN_DAY);
    }

    /**
     * Entries are appended to out without clearing it, and pairs with an empty id are skipped. The
     * method returns true only for a fresh, non-empty list, yet out is filled either way: a list
     * saved 25 hours ago and checked against one day fills out and returns false.
     */
    public boolean loadList(String prefix, List<VolumeCoverInfo> out, long maxTimeDiff) {
        int len = prefs.getInt(prefix + "_LENGTH", 0);
        if (len <= 0) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            String volID = prefs.getString(prefix + "_VOLID_" + i, null);
            String imgID = prefs.getString(prefix + "_IMGID_" + i, null);
            if (!TextUtils.isEmpty(volID) && !TextUtils.isEmpty(imgID)) {
                out.add(new VolumeCoverInfo(volID, imgID));
            }
        }
        long lastTime = prefs.getLong(prefix + "_TIME", 0);
        long curTime = System.currentTimeMillis();
        return (curTime - lastTime) < maxTimeDiff && !out.isEmpty();
    }

    /**
     * A null list stores length 0, so loadList returns false at once. Only _LENGTH bounds reading,
     * so entries left at higher indexes by a longer earlier list are never read.
     */
    public void saveList(String prefix, List<VolumeCoverInfo> in) {
        Editor editor = prefs.edit();
        editor.putLong(prefix + "_TIME", System.currentTimeMillis());
        if (in == null) {
            editor.putInt(prefix + "_LENGTH", 0);
        } else {
            editor.putInt(prefix + "_LENGTH", in.size());
            for (int i = 0; i < in.size(); i++) {
                VolumeCoverInfo ci = in.get(i);
                editor.putString(prefix + "_VOLID_" + i, ci.getVolumeID());
                editor.putString(prefix + "_IMGID_" + i, ci.getImageID());
            }
        }
        editor.apply();
    }

    public boolean checkCallTime(String key) {
        return checkCallTime(key, DateUtil.MILLISECONDS_IN_HOUR);
    }

    /**
     * A key never saved, or cleared, reads as 0, so the call is allowed; the one-argument form
     * waits one hour.
     */
    public boolean checkCallTime(String key, long minTimeDiff) {
        long lastTime = prefs.getLong(key + "_LAST_CALL", 0);
        long curTime = System.currentTimeMillis();
        return (curTime - lastTime) >= minTimeDiff;
    }

    public void saveCallTime(String key) {
        Editor editor = prefs.edit();
        editor.putLong(key + "_LAST_CALL", System.currentTimeMillis());
        editor.apply();
    }

    public void clearCallTime(String key) {
        Editor editor = prefs.edit();
        editor.remove(key + "_LAST_CALL");
        editor.apply();
    }

}
