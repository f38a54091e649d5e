/*
 * Shows a horizontal row holding a title and a checkbox image, inflated from a layout into this
 * view. The checked state is the view's own selected state. Click handling is set by callers, such
 * as the brightness panel, not by this class.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.android.tw.R;

public class CheckboxSettingView extends LinearLayout {
    private TextView titleView;
    private ImageView checkBox;
    
    public CheckboxSettingView(Context context) {
        super(context);
        setup(null);
    }
    
    public CheckboxSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }
    
    /**
     * When attributes are given, the title comes from sp_text. If that attribute is absent the
     * title is blanked, so the layout's own text never shows. The code-only constructor passes
     * null and keeps the layout's text.
     */
    private void setup(AttributeSet attrs) {
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.setting_checkbox, this);
        titleView = (TextView) findViewById(R.id.setting_checkbox_title);
        checkBox = (ImageView) findViewById(R.id.setting_checkbox_button);
        if(attrs != null) {
            TypedArray attr = getContext().obtainStyledAttributes(attrs,
                    com.mirivio.android.R.styleable.SettingsParameters);
            String rawTitle = attr.getString(com.mirivio.android.R.styleable.SettingsParameters_sp_text);
            if(rawTitle != null) {
                titleView.setText(rawTitle);
            } else {
                // Don't show the initial string
                titleView.setText("");
            }
            attr.recycle();
        }
    }
    
    /**
     * Used to swap the title at run time, for example for the reading-mode brightness label.
     */
    public void setTitle(int resId) {
        titleView.setText(resId);
    }
}
