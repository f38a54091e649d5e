/*
 * Renders HTML text in a WebView whose body margins come from layout attributes or setters, and
 * caps the view's measured height. The constructor reads four margin attributes, and loadText then
 * builds a body style rule from them ahead of the shared CSS override and loads the page. A margin
 * of -1, the default for bottom, left and right, leaves that side out of the style rule. Top
 * margin is stored in the parent's marginTop field, defaults to 0 and is always written.
 */
package com.mirivio.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.mirivio.android.R;
import com.mirivio.android.reading.CSSOverride;

public class StyledPositionedTextWebView extends StyledTextWebView {

    /**
     * Bottom, left and right margins in pixels; a negative value means no rule is emitted for that
     * side.
     */
    private int marginBottom;
    private int marginLeft;
    private int marginRight;

    public StyledPositionedTextWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.StyledTextWebViewParameters);
        // Sets the inherited marginTop, so this value replaces whatever the parent constructor
        // left there.
        marginTop = attrArray.getDimensionPixelSize(R.styleable.StyledTextWebViewParameters_stw_marginTop, 0);
        marginBottom = attrArray.getDimensionPixelSize(R.styleable.StyledTextWebViewParameters_stw_marginBottom, -1);
        marginLeft = attrArray.getDimensionPixelSize(R.styleable.StyledTextWebViewParameters_stw_marginLeft, -1);
        marginRight = attrArray.getDimensionPixelSize(R.styleable.StyledTextWebViewParameters_stw_marginRight, -1);
        // The TypedArray must be recycled once all values are read.
        attrArray.recycle();
    }

    @Override
    public void loadText(String text, boolean useDefaultCss) {

        String cssText;
        if (!useDefaultCss) {
            // Custom CSS uses the colours, font and size set on the parent; the default branch
            // uses only the font category.
            cssText = CSSOverride.getCSSOverride(textColor, backgroundColor, getFontCategory(), fontSpec, fontSize, usePixels);
        } else {
            cssText = CSSOverride.getCSSOverride(getFontCategory());
        }

        StringBuilder borderBuilder = new StringBuilder();
        // Starts with the top value, which completes the "margin-top:" already in the format
        // string below, so the other sides follow as further declarations in the same body rule.
        borderBuilder.append(marginTop).append("px;");
        if (marginLeft >= 0) {
            borderBuilder.append("margin-left: ").append(marginLeft).append("px; ");
        }
        if (marginRight >= 0) {
            borderBuilder.append("margin-right: ").append(marginRight).append("px; ");
        }
        if (marginBottom >= 0) {
            borderBuilder.append("margin-bottom: ").append(marginBottom).append("px; ");
        }
        // With marginTop 10, marginLeft 5 and the others -1, the rule becomes "body { margin-top:
        // 10px;margin-left: 5px;  }", followed by the CSS override and then the text.
        String renderText = String.format("<html><head><style>body { margin-top: %s } %s</style></head><body>%s</body></html>", borderBuilder.toString(), cssText, text);
        // A null base URL and history URL; the page is loaded as UTF-8 HTML.
        loadDataWithBaseURL(null, renderText, "text/html", "UTF-8", null);
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Lets the WebView measure itself, then caps the measured height at 900 pixels and keeps
        // the measured width.
        if (this.getMeasuredHeight() > 900) {
            this.setMeasuredDimension(this.getMeasuredWidth(), 900);
        }
    }
}
