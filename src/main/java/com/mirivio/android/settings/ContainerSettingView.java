/*
 * Shows a vertical container whose first child is a title TextView inflated from a layout, with
 * child settings views placed below it. XML attributes set the title's text, color, size, font,
 * gravity and bottom gap. The title is made visible only when non-empty text is given.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.android.tw.R;

public class ContainerSettingView extends LinearLayout {
    private TextView titleView;

    public ContainerSettingView(Context context) {
        this(context, null);
    }
    
    public ContainerSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.container_setting_view, this);
        titleView = (TextView) findViewById(R.id.container_setting_view_title);
        
        if (attrs != null) {
            TypedArray attr = context.obtainStyledAttributes(attrs,
                    com.mirivio.android.R.styleable.ContainerSettingView);
            CharSequence title = attr.getText(com.mirivio.android.R.styleable.ContainerSettingView_sp_text);
            
            // Defaults to the setting_item_small_gap dimension and is applied only when a title is
            // shown.
            int bottomMargin =  attr.getDimensionPixelSize(
                    com.mirivio.android.R.styleable.ContainerSettingView_sp_bottomMargin,
                    context.getResources().getDimensionPixelSize(R.dimen.setting_item_small_gap));

            // -1 means the attribute is absent. Otherwise the resource id is turned into a color.
            int titleColor = attr.getResourceId(com.mirivio.android.R.styleable.ContainerSettingView_sp_textColor, -1);
            if (titleColor != -1) {
                titleView.setTextColor(getResources().getColor(titleColor));
            }
            
            // The size comes back in pixels, so it is applied with COMPLEX_UNIT_PX to keep it
            // unscaled.
            int titleSize = attr.getDimensionPixelSize(com.mirivio.android.R.styleable.ContainerSettingView_sp_textSize, -1);
            if (titleSize != -1) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            }
            
            // Values 1, 2 and 3 choose sans serif, serif and monospace. Any other set value falls
            // back to Typeface.DEFAULT.
            int titleFont = attr.getInt(com.mirivio.android.R.styleable.ContainerSettingView_sp_font, -1);
            if (titleFont != -1) {
                Typeface font = Typeface.DEFAULT;
                switch (titleFont) {
                case 1:
                    font = Typeface.SANS_SERIF;
                    break;
                case 2:
                    font = Typeface.SERIF;
                    break;
                case 3:
                    font = Typeface.MONOSPACE;
                    break;
                }
                titleView.setTypeface(font);
            }
            
            int titleGravity = attr.getInt(com.mirivio.android.R.styleable.ContainerSettingView_sp_gravity, -1);
            if (titleGravity != -1) {
                titleView.setGravity(titleGravity);
            }
            
            // An empty title leaves the visibility from the layout as it is. The margin is written
            // into the existing layout params before the title is shown.
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
                LayoutParams params = (LayoutParams) titleView.getLayoutParams();
                params.bottomMargin = bottomMargin;
                titleView.setVisibility(VISIBLE);
            }
            
            attr.recycle();
        }
    }
    
    /**
     * Changes only the text. Visibility stays as set by the constructor or by setTitleVisibility.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }
    
    public void setTitleVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }
}
