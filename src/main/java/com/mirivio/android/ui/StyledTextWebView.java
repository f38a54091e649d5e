/*
 * Shows HTML text in a WebView styled by a CSS override built from colour, font and size settings.
 * Setters store the style values, and each loadText call reads them to build one page: a body
 * margin-top rule, the CSS override, then the text. Setters take effect only on the next loadText
 * call. The constructor consumes multi-finger touches and all long clicks, and reads the stored
 * font size unless the view is being drawn by the layout editor.
 */
package com.mirivio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.reading.CSSOverride;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ColourUtil;
import com.mirivio.android.util.FontCategory;
import com.mirivio.android.util.FontSpec;

public class StyledTextWebView extends WebView {

    /**
     * Top margin written into the body style; subclasses may also set it.
     */
    protected int marginTop;
    protected String textColor;
    protected String backgroundColor;
    protected FontSpec fontSpec;
    protected int fontSize;
    protected boolean usePixels;

    private FontCategory fontCategory;

    public StyledTextWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Returning true consumes the event, so touches with two or more pointers never reach the
        // WebView while single-finger touches pass through.
        setOnTouchListener(StyledTextWebView::isMultiTouchEvent);
        // Always returns true, so long clicks are consumed and the WebView never handles them.
        setOnLongClickListener(StyledTextWebView::consumeLongClick);

        // Skips the settings lookup in the layout editor preview; fontSize then stays 0 until
        // setFontSize is called.
        if (!isInEditMode()) {
            fontSize = SettingsHelper.getInstance().getFontSize(getFontCategory());
        }
    }

    static boolean isMultiTouchEvent(View v, MotionEvent event) {
        return event.getPointerCount() > 1;
    }

    static boolean consumeLongClick(View v) {
        return true;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setHtmlBackgroundColour(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Sets the font spec of the text
     * @param fontSpec the font spec of what the text should live in
     */
    public void setFontSpec(FontSpec fontSpec) {
        this.fontSpec = fontSpec;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public void setUsePixelsForFontSize(boolean usePixelsForFontSize) {
        this.usePixels = usePixelsForFontSize;
    }

    public void loadText(String text) {
        // Defaults to the custom CSS built from this view's stored style values.
        loadText(text, false);
    }

    public void loadText(String text, boolean useDefaultCss) {

        String cssText;
        if (!useDefaultCss) {
            cssText = CSSOverride.getCSSOverride(textColor, backgroundColor, getFontCategory(), fontSpec, fontSize, usePixels);
        } else {
            cssText = CSSOverride.getCSSOverride(getFontCategory());
        }

        // marginTop is inserted as the bare number, followed by the CSS override and then the
        // caller's text inside the body.
        String renderText = String.format("<html><head><style>body { margin-top: %s } %s</style></head><body>%s</body></html>", marginTop, cssText, text);
        loadDataWithBaseURL(null, renderText, "text/html", "UTF-8", null);
    }

    public FontCategory getFontCategory() {
        return fontCategory;
    }

    public void setFontCategory(FontCategory fontCategory) {
        this.fontCategory = fontCategory;
    }

    /**
     * Sets the current definition view to be transparent
     */
    public void setDefinitionViewTransparentIfPossible() {
         // A colour of 0 makes the view's own background fully transparent, and the software layer
         // is used for drawing.
         setBackgroundColor(0);
         setLayerType(View.LAYER_TYPE_SOFTWARE, null);

         // HTML background colour used when the text is loaded
         setHtmlBackgroundColour(ColourUtil.INSTANCE.getColorAsString(R.color.full_alpha_black));
    }
}
