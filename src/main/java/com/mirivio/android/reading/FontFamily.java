/*
 * Lists the font choices for reading. Each carries a label string resource, a FontSpec, optional
 * per-language replacement labels and an optional unique id. When Application.HAS_CUSTOM_FONTS is
 * false, fromCSSValue and getValueArray skip fonts whose spec is custom, and the default falls
 * back to DROID_SERIF. Labels in the settings list use the language stored by setViewerLanguage.
 */
package com.mirivio.android.reading;

import android.graphics.Typeface;
import android.util.Pair;

import com.mirivio.android.Application;
import com.mirivio.android.settings.SettingEnum;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.FontSpec;
import com.mirivio.android.util.LangUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public enum FontFamily implements SettingEnum {
	AMASIS(R.string.font_family_amasis,
	        new FontSpec("Amasis.ttf", "Amasis-Bold.ttf", "Amasis-Italic.ttf", "Amasis-BoldItalic.ttf")),
	AVENIR(R.string.font_family_avenir,
	        new FontSpec("Avenir.ttf", "Avenir-Bold.ttf", "Avenir-Italic.ttf", "Avenir-BoldItalic.ttf")),
	DELIMA(R.string.font_family_delima,
	        new FontSpec("Delima.ttf", "Delima-Bold.ttf", "Delima-Italic.ttf", "Delima-BoldItalic.ttf")),
	/**
	 * For the languages ja and zh-TW, the label is replaced by a language-specific string, while
	 * the FontSpec stays the same.
	 */
	DROID_SANS_SERIF(R.string.font_family_sans_serif, new FontSpec("sans-serif", Typeface.SANS_SERIF),
	        new Pair<String, Integer>("ja", R.string.font_family_udkakugo),
	        new Pair<String, Integer>("zh-TW", R.string.font_family_jingxihei)),
	DROID_SERIF(R.string.font_family_serif, new FontSpec("serif", Typeface.SERIF),
	        new Pair<String, Integer>("ja", R.string.font_family_tsukushi_mincho),
	        new Pair<String, Integer>("zh-TW", R.string.font_family_arming)),
	FELBRIDGE(R.string.font_family_felbridge,
	        new FontSpec("Felbridge.ttf", "Felbridge-Bold.ttf", "Felbridge-Italic.ttf", "Felbridge-BoldItalic.ttf")),
	GEORGIA(R.string.font_family_georgia, new FontSpec("georgia.ttf", "georgiab.ttf", "georgiai.ttf", "georgiaz.ttf")),
	GILL_SANS(R.string.font_family_gill_sans,
	        new FontSpec("GillSans.ttf", "GillSans-Bold.ttf", "GillSans-Italic.ttf", "GillSans-BoldItalic.ttf")),
	ROCKWELL(R.string.font_family_rockwell,
	        new FontSpec("Rockwell.ttf", "Rockwell-Bold.ttf", "Rockwell-Italic.ttf", "Rockwell-BoldItalic.ttf")),
	TIMES_NEW_ROMAN(R.string.font_family_times_new_roman,
	        new FontSpec("times.ttf", "timesbd.ttf", "timesi.ttf", "timesbi.ttf")),

	/**
	 * The only constant with an explicit unique id, and it uses the SERIF typeface.
	 */
	PUBLISHER_DEFAULT(R.string.font_family_publisher_default, "publisher-default",
	        new FontSpec("publisher-default", Typeface.SERIF));

	private int displayId;
	private Map<String, Integer> replacementNames;
	private FontSpec fontSpec;

	private String uniqueId;

	/**
	 * Delegates with a null uniqueId, so getUniqueId falls back to the CSS value.
	 */
	FontFamily(int displayId, FontSpec fontSpec, Pair<String, Integer>... replacementNames) {
		this(displayId, null, fontSpec, replacementNames);
	}

	FontFamily(int displayId, String uniqueId, FontSpec fontSpec, Pair<String, Integer>... replacementNames) {
		this.displayId = displayId;
		this.fontSpec = fontSpec;
		this.uniqueId = uniqueId;
		this.replacementNames = new HashMap<String, Integer>();
		// Pairs go into a HashMap, so a later pair with the same language key replaces an earlier
		// one.
		for (Pair<String, Integer> replacement : replacementNames)
			this.replacementNames.put(replacement.first, replacement.second);
	}

	public String getDisplayString(CharSequence lang) {
		int resId = displayId;

		// The language is normalised by LangUtil before the lookup, and a language with no entry
		// keeps displayId.
		Integer replacementResId = replacementNames.get(LangUtil.normalizeLang(lang.toString()));
		if (replacementResId != null)
			resId = replacementResId;
		return Application.getContext().getResources()
		        .getString(resId);
	}

	public FontSpec getFontSpec() {
		return fontSpec;
	}

	/**
	 * Returns the first allowed constant, in declaration order, whose CSS value equals cssValue.
	 * If none matches, including a font skipped as disabled, it returns the default.
	 */
	public static FontFamily fromCSSValue(String cssValue) {
		for (FontFamily fontFamily : values()) {
			// Skip fonts that are disabled in this version
			if ( canUseFont( fontFamily ) && fontFamily.getFontSpec().getCSSValue().equals(cssValue) )
				return fontFamily;
		}

		return getDefaultFontFamily();
	}

	public static FontFamily getDefaultFontFamily() {
		// TODO: Make this customizable?
		return Application.HAS_CUSTOM_FONTS ? FontFamily.GEORGIA : FontFamily.DROID_SERIF;
	}

	private static boolean canUseFont( FontFamily fontFamily ) {
		// Fonts that are not custom are always allowed, and custom fonts are allowed only when
		// HAS_CUSTOM_FONTS is true.
		return ( Application.HAS_CUSTOM_FONTS || !fontFamily.getFontSpec().isCustomFont() );
	}

	public static FontFamily[] getValueArray() {
		// Skip fonts that are disabled in this version
		ArrayList<FontFamily> fonts = new ArrayList<FontFamily>();
		for ( FontFamily familyName : FontFamily.values() )
			if ( canUseFont( familyName ) )
				fonts.add( familyName );
		// The allowed fonts keep their declaration order.
		return fonts.toArray(new FontFamily[fonts.size()]);
	}

	public String getUniqueId() {
		return (uniqueId != null) ? uniqueId : getFontSpec().getCSSValue();
	}

    @Override
    public int getSettingIcon() {
        return 0;
    }

    /**
     * Static, so every constant's getSettingText uses the one language set most recently.
     */
    private static String viewerLanguage;

	@Override public CharSequence getSettingText() {
		return getDisplayString(viewerLanguage);
	}

	public static void setViewerLanguage(String lang) {
		viewerLanguage = lang;
	}
}
