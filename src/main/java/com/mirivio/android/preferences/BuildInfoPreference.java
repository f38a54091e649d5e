/*
 * Shows a read-only dialog of build and environment details: when the dialog view is bound, each
 * value is formatted into its own string resource and placed in a TextView of build_info_dialog.
 * Most values are static fields on Application. The current user key comes from UserProvider, the
 * font flag from parsing the core_fonts XML resource, and the version line from Helper. Since the
 * preference is not persistent, opening or closing the dialog stores nothing.
 */
package com.mirivio.android.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.mirivio.android.Application;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;

import org.xmlpull.v1.XmlPullParser;

public class BuildInfoPreference extends DialogPreference {

	public BuildInfoPreference(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		setPersistent(false);
		setTitle(R.string.page_settings_build_info);
		setDialogTitle(R.string.page_settings_build_info);
		setDialogLayoutResource(R.layout.build_info_dialog);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		Context context = getContext();
		
		TextView textView = (TextView) view.findViewById(R.id.build_info_affiliate);
		textView.setText( String.format(context.getString(R.string.build_info_affiliate),
										Application.AFFILIATE));
		
		textView = (TextView) view.findViewById(R.id.build_info_build_name);
		textView.setText( String.format(context.getString(R.string.build_info_build_name),
										Application.BUILD_NAME));
		
		textView = (TextView) view.findViewById(R.id.build_info_build_time);
		textView.setText( String.format(context.getString(R.string.build_info_build_time),
										Application.BUILD_TIME));
		
		textView = (TextView) view.findViewById(R.id.build_info_use_japanese_fonts);
		textView.setText( String.format(context.getString(R.string.build_info_use_japanese_fonts),
										usesJapaneseFonts()));

		textView = (TextView) view.findViewById(R.id.build_info_userkey);
		// Falls back to the text "null" when UserProvider has no current user.
		String userkey = "null";
		User currentUser = UserProvider.getInstance().getUser();
        if (currentUser != null) {
            userkey = currentUser.getUserKey();
        }
		textView.setText( String.format(context.getString(R.string.build_info_userkey),
										userkey));
		
		textView = (TextView) view.findViewById(R.id.build_info_built_by);
		textView.setText( String.format(context.getString(R.string.build_info_built_by),
										Application.BUILT_BY));
		
		textView = (TextView) view.findViewById(R.id.build_info_database_name);
		textView.setText( String.format(context.getString(R.string.build_info_database_name),
										Application.DATABASE_NAME));
		
		textView = (TextView) view.findViewById(R.id.build_info_kobo_dir);
		textView.setText( String.format(context.getString(R.string.build_info_kobo_dir),
										Application.ROOT_DIR));
		
		textView = (TextView) view.findViewById(R.id.build_info_languages);
		// The label is a fixed English string chosen by the HAS_ALL_LANGUAGES flag, not a
		// localized resource.
		textView.setText( String.format(context.getString(R.string.build_info_langauges),
										Application.HAS_ALL_LANGUAGES ? "All" : "English only"));
		
		textView = (TextView) view.findViewById(R.id.build_info_package_name);
		textView.setText( String.format(context.getString(R.string.build_info_package_name),
										Application.getContext().getPackageName()));
		
		textView = (TextView) view.findViewById(R.id.build_info_partner);
		textView.setText( String.format(context.getString(R.string.build_info_partner),
										Application.PARTNER));
		
		textView = (TextView) view.findViewById(R.id.build_info_fingerprint);
		textView.setText( String.format(context.getString(R.string.build_info_fingerprint), 
										Build.FINGERPRINT));


		textView = (TextView) view.findViewById(R.id.build_info_platform_id);
		String truncatedPlatformID = "N/A";
		// The prefix is 31 characters long. When it occurs anywhere in PLATFORM_ID, the text shown
		// is everything after the first 31 characters; otherwise "N/A" is shown. Example: the
		// prefix followed by "12345" shows "12345".
		String platformIDPrefix = "00000000-0000-0000-0000-0000000";
		int prefixIndex = Application.PLATFORM_ID.indexOf(platformIDPrefix);
		if (prefixIndex >= 0) {
			truncatedPlatformID = Application.PLATFORM_ID.substring(platformIDPrefix.length());
		}
		textView.setText( String.format(context.getString(R.string.build_info_platform_id), 
				truncatedPlatformID));
		
		textView = (TextView) view.findViewById(R.id.build_info_version);
		// The version line is used exactly as Helper returns it, with no surrounding format
		// string.
		textView.setText( Helper.getAppVersionString(true));

	}

	/**
	 * Returns "true" when the matched Path text does not contain "Droid" and "false" when it does.
	 * It returns "Unknown" when no text follows a Path start tag or parsing throws. Because
	 * foundPathTag stays set, the text matched is the first text event after the first Path start
	 * tag. Example: "/system/fonts/DroidSans.ttf" gives "false".
	 */
	private String usesJapaneseFonts() {

		Resources res = getContext().getResources();
		XmlResourceParser xpp = res.getXml(R.xml.core_fonts);
		String usesJapaneseFonts = "Unknown";

		try {
			int eventType = xpp.getEventType();
			boolean foundPathTag = false;

			// The first text inside a "Path" tag tells whether the Droid fonts are used
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if(eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equals("Path")) {
						foundPathTag = true;
					}
				}
				else if (eventType == XmlPullParser.TEXT) {
					if (foundPathTag) {
						String tag = xpp.getText();
						boolean hasDroidFonts = tag.contains("Droid");
						usesJapaneseFonts = Boolean.toString(!hasDroidFonts);
						// Stopping at the first match means any later Path entries are ignored.
						break;
					}
				}

				eventType = xpp.next();
			}

		}
		catch (Exception e){}
		finally {
			// The parser is closed whether the loop breaks, reaches the end of the document, or
			// throws.
			xpp.close();
		}
		return usesJapaneseFonts;

	}

}
