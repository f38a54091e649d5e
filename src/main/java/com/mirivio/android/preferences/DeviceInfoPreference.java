/*
 * Shows a read-only dialog describing the screen and the app's heap limits, filling each TextView
 * of device_info_dialog from a format string when the dialog view is bound. Size and density names
 * come from DeviceUtil, pixel sizes and dpi from the display metrics, and the long-screen flag
 * from the configuration. Heap classes come from ActivityManager.
 */
package com.mirivio.android.preferences;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.mirivio.android.tw.R;
import com.mirivio.android.util.DeviceUtil;

public class DeviceInfoPreference extends DialogPreference {

	public DeviceInfoPreference(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		setPersistent(false);
		setTitle(R.string.page_settings_device_info);
		setDialogTitle(R.string.page_settings_device_info);
		setDialogLayoutResource(R.layout.device_info_dialog);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		Context context = getContext();
		String sizeString = DeviceUtil.getScreenLayoutSizeAsString(context);
		TextView textView = (TextView) view.findViewById(R.id.screen_layout_size);
		textView.setText( String.format(context.getString(R.string.screen_layout_size),
										sizeString));
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		textView = (TextView) view.findViewById(R.id.screen_resolution);
		textView.setText( String.format(context.getString(R.string.screen_resolution),
										dm.widthPixels, dm.heightPixels));
		

		textView = (TextView) view.findViewById(R.id.screen_density);
		sizeString = DeviceUtil.getDPIString(context);
		// The numeric dpi is appended outside the format string, so a densityDpi of 320 adds "
		// (320)" after the formatted density name.
		textView.setText( String.format(context.getString(R.string.screen_density),
										sizeString) + " (" + dm.densityDpi + ")");
		
		textView = (TextView) view.findViewById(R.id.screen_long);
		// Masking screenLayout with the long-yes bit yields that bit only on a long screen, so
		// isLong is true just then.
		boolean isLong = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_YES) == Configuration.SCREENLAYOUT_LONG_YES);			
		textView.setText( String.format(context.getString(R.string.screen_long), isLong));
		
		ActivityManager am = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);      
	    textView = (TextView) view.findViewById(R.id.app_heap_size_normal);
	    // Memory classes are in megabytes: getMemoryClass is the normal per-app heap limit, and
	    // getLargeMemoryClass is the limit for apps that request a large heap.
	    String normalMemoryClass = Integer.toString(am.getMemoryClass());
	    textView.setText( String.format(context.getString(R.string.app_heap_size_normal),normalMemoryClass));

	    
		String largeMemoryClass = getLargeMemoryClass(am);
	    textView = (TextView) view.findViewById(R.id.app_heap_size_large);
	    textView.setText( String.format(context.getString(R.string.app_heap_size_large),largeMemoryClass));
}

	private String getLargeMemoryClass(ActivityManager am) {
		String largeMemoryClass;
		int memClass = am.getLargeMemoryClass();
		largeMemoryClass = Integer.toString(memClass);
		return largeMemoryClass;
	}
}
