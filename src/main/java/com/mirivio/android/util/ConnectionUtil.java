/*
 * Singleton that answers connectivity questions from the system ConnectivityManager and
 * WifiManager, obtained through the application context. A debug preference that mimics 3G forces
 * is3GConnected to true and isWifiConnected to false; isConnected and isWifiActive ignore it.
 */
package com.mirivio.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.mirivio.android.Application;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.factories.DeviceFactory;

public class ConnectionUtil {
	
	public final static ConnectionUtil INSTANCE = new ConnectionUtil(); 

	private ConnectionUtil() { }

	public boolean is3GConnected() {
		if (DebugPrefs.getInstance().shouldMimic3G()) {
			return true;
		}
		// On an emulator, mobile data is never reported, but only after the debug override has
		// been checked.
		if (DeviceFactory.INSTANCE.isRunningOnEmulator())
			return false;
		ConnectivityManager manager =
			(ConnectivityManager) Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A connected active network of any type other than Ethernet, Wi-Fi or Bluetooth counts as
		// mobile; no active network, or a disconnected one, gives false.
		if ((info != null) && info.isConnected()) {
			// any connection other than these counts as mobile data
			switch (info.getType()) {
				case ConnectivityManager.TYPE_ETHERNET:
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_BLUETOOTH:
					return false;
				default:
					return true;
			}
		}
		return  false;
	}

	public boolean isWifiConnected() {
		if (DebugPrefs.getInstance().shouldMimic3G()) {
			return false;
		}
		ConnectivityManager manager =
			(ConnectivityManager)Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Asks about the Wi-Fi network itself rather than the active network.
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (info != null) && info.isConnected();
	}

	public boolean isWifiActive() {
		WifiManager wifi = (WifiManager)Application.getContext().getSystemService(Context.WIFI_SERVICE);
		// this only means wifi is enabled, not whether it's connected
		return wifi.isWifiEnabled();
	}

	public boolean isConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager manager =
			(ConnectivityManager) Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}
}
