/*
 * Builds CSS strings that override a book's own styles with the reader's color, font and size
 * settings. Each builder fills a template by replacing placeholder tokens such as FONTFAMILY,
 * TEXTCOLOR and CUSTOMFONTFAMILYFILE, and takes any missing argument from SettingsHelper. For a
 * custom font, four @font-face rules pointing at font files under the content asset URL are
 * prepended so the 'custom' family resolves. All members are static.
 */
package com.mirivio.android.reading;

import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.server.ContentManager;
import com.mirivio.android.util.FontCategory;
import com.mirivio.android.util.FontSpec;

public class CSSOverride  {

	/**
	 * Fixed rules that do not depend on settings. Each starts with a space so the pieces stay
	 * apart when joined.
	 */
	public static String getCommonCSSOverride(){
		
		String cssOverride = "";
		// rt elements hold ruby text
		cssOverride += " rt * { font-size: inherit !important; }";
		cssOverride += " .koboSpan { -webkit-text-combine: inherit !important; }";
		
		return cssOverride;
		
	}
	
	// Returns the default background color, depending on the user's
	// current day/night mode setting.
	public static String backgroundColor()
	{
		// Night mode gives black, otherwise white, the same default that getCSSOverride uses.
		return SettingsHelper.getInstance().isNightModeOn() ? "#000000" : "#FFFFFF";
	}
	
	/**
	 * Built once when the class loads, so the asset URL prefix is read at that moment. The four
	 * rules share the family name 'custom' and differ only in weight and style, letting the web
	 * view pick the right file for bold or italic text.
	 */
	private static final String CUSTOM_FONT_FAMILY_CSS = "@font-face {font-family: 'custom'; src: url('" + ContentManager.INSTANCE.getAssetURLPrefix() + "fonts/CUSTOMFONTFAMILYFILE');}";  
    private static final String CUSTOM_FONT_FAMILY_CSS_BOLD = "@font-face {font-family: 'custom'; src: url('" + ContentManager.INSTANCE.getAssetURLPrefix() + "fonts/CUSTOMFONTFAMILYFILE'); font-weight: bold;}";  
    private static final String CUSTOM_FONT_FAMILY_CSS_ITALIC = "@font-face {font-family: 'custom'; src: url('" + ContentManager.INSTANCE.getAssetURLPrefix() + "fonts/CUSTOMFONTFAMILYFILE'); font-style: italic;}"; 
    private static final String CUSTOM_FONT_FAMILY_CSS_BOLD_ITALIC = "@font-face {font-family: 'custom'; src: url('" + ContentManager.INSTANCE.getAssetURLPrefix() + "fonts/CUSTOMFONTFAMILYFILE'); font-weight: bold; font-style: italic;}";

    /**
     * Sets only the font family, with no colors or size; a publisher-default font gives an empty
     * string.
     */
    public static String getFontFamilyCSSOverride(FontCategory fontCategory){
    	
        FontSpec 	fs 	= SettingsHelper.getInstance().getFontFamily(fontCategory).getFontSpec();
        String 		css	= "";

        if (!fs.isPublisherDefault()){

            css = "* {font-family: \"FONTFAMILY\" !important;} ";

            // Handle Custom font the standards way. Set the path to the fonts.
            if (fs.isCustomFont()){
                css = css.replaceAll("FONTFAMILY", "custom");
                // prepend the @font-face rules for the custom font files
                css = CUSTOM_FONT_FAMILY_CSS.replaceAll("CUSTOMFONTFAMILYFILE", fs.getFileName())+ CUSTOM_FONT_FAMILY_CSS_BOLD.replaceAll("CUSTOMFONTFAMILYFILE", fs.getFileNameBold()) + CUSTOM_FONT_FAMILY_CSS_ITALIC.replaceAll("CUSTOMFONTFAMILYFILE", fs.getFileNameItalic()) + CUSTOM_FONT_FAMILY_CSS_BOLD_ITALIC.replaceAll("CUSTOMFONTFAMILYFILE", fs.getFileNameBoldItalic()) +css;
            }
            else{
                css = css.replaceAll("FONTFAMILY", fs.getCSSValue());
            }
        }

        return css;
    }

	public static String getCSSOverride(FontCategory fontCategory) {
        // Takes colors, font and size from settings and measures the size in points.
        return getCSSOverride(null, null, fontCategory, null, SettingsHelper.getInstance().getFontSize(fontCategory), false);
    }
	
	// Returns CSS needed to override book styling to match the selected
    // (or default) settings.
    public static String getCSSOverride(	String			textColor,
    										String 			backgroundColor,
    										FontCategory	fontCategory,
    										FontSpec		fontFamily,
    										int 			fontSize,
    										boolean			busePixels)
	{			
        String css;

        // A null value means the default for the current night mode: white on black at night,
        // black on white by day.
        if ( backgroundColor == null )
        	backgroundColor = SettingsHelper.getInstance().isNightModeOn() ? "#000000" : "#FFFFFF";

        if ( textColor == null )
        	textColor = SettingsHelper.getInstance().isNightModeOn() ? "#FFFFFF" : "#000000";

        if ( fontFamily == null )
        	fontFamily = SettingsHelper.getInstance().getFontFamily(fontCategory).getFontSpec();

        // Kobo style sets the font size on body, p, div and span instead of on body only
        if (SettingsProvider.BooleanPrefs.SETTINGS_USE_KOBO_STYLE.get()){
            css = "body, p, div, span { color: TEXTCOLOR !important; font-family: \"FONTFAMILY\" !important; font-size:FONTSIZEFONTUNIT !important; } body { color: TEXTCOLOR !important;  background-color: BACKGROUNDCOLOUR !important; } ";
        }
        else{
            css = "body, p, div, span { color: TEXTCOLOR !important; font-family: \"FONTFAMILY\" !important;} body { color: TEXTCOLOR !important;  background-color: BACKGROUNDCOLOUR !important;  font-size:FONTSIZEFONTUNIT !important; } ";
        }
        // replace font size.
        css = css.replaceAll("FONTSIZE", "" + fontSize);

        // replace size unit
        css = css.replaceAll("FONTUNIT", busePixels ? "px" : "pt");

        // Handle Custom font the standards way. Set the path to the fonts.
        if (fontFamily.isCustomFont()){
            css = css.replaceAll("FONTFAMILY", "custom");

            // prepend the @font-face rules for the custom font files
            css = CUSTOM_FONT_FAMILY_CSS.replaceAll("CUSTOMFONTFAMILYFILE", fontFamily.getFileName())
                    + CUSTOM_FONT_FAMILY_CSS_BOLD.replaceAll("CUSTOMFONTFAMILYFILE", fontFamily.getFileNameBold())
                    + CUSTOM_FONT_FAMILY_CSS_ITALIC.replaceAll("CUSTOMFONTFAMILYFILE", fontFamily.getFileNameItalic())
                    + CUSTOM_FONT_FAMILY_CSS_BOLD_ITALIC.replaceAll("CUSTOMFONTFAMILYFILE", fontFamily.getFileNameBoldItalic())
                    + css;
        }
        else{
            if (fontFamily.isPublisherDefault()) {
                // removes the declaration
                css = css.replace("font-family: \"FONTFAMILY\" !important;", "");
            }
            else {
                css = css.replaceAll("FONTFAMILY", fontFamily.getCSSValue());
            }
        }

        // Colors go in last and are inserted exactly as given.
        css = css.replaceAll("TEXTCOLOR", textColor);
        css = css.replaceAll("BACKGROUNDCOLOUR", backgroundColor);
        return css;
    }
	
	
}
