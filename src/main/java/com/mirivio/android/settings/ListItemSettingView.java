/*
 * A settings list row that inflates its own layout and then styles it from the SettingsParameters
 * XML attributes: icon, text, colour, size, typeface, gravity, minimum height and side margins.
 * Rows created in code skip the attribute step and get no icon, empty text and no accessory. A
 * right-side accessory can be inflated once from a ViewStub. Subclasses can swap the layout
 * through getLayoutID but must keep the ids that initViews looks up.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.android.R;

public class ListItemSettingView extends LinearLayout {
    private View iconView;
    private TextView textView;
    private ViewStub leftStubView;
    private ViewStub rightStubView;
    private View accessory;

    public ListItemSettingView(Context ctx) {
        super(ctx);
        init(ctx, null);
    }

    public ListItemSettingView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx, attrs);
    }

    private void init(Context ctx, AttributeSet attrs) {
        // Inflation comes first because initViews finds the children in the inflated layout.
        inflate(ctx, getLayoutID(), this);
        initViews();
        int icon = 0;
        String text = null;
        int rightAccessory = 0;
        if (attrs != null) {
            TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.SettingsParameters);
            icon = a.getResourceId(R.styleable.SettingsParameters_sp_icon, 0);
            text = a.getString(R.styleable.SettingsParameters_sp_text);

            rightAccessory = a.getResourceId(R.styleable.SettingsParameters_sp_rightAccessory, 0);

            // Here and below, -1 marks an absent attribute, so the layout's own value is kept.
            int textColorID = a.getResourceId(R.styleable.SettingsParameters_sp_textColor, -1);
            if(textColorID != -1){
                textView.setTextColor(getResources().getColor(textColorID));
            }

            int textSize = a.getDimensionPixelSize(R.styleable.SettingsParameters_sp_textSize, -1);
            if(textSize != -1){
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            int textStyle = a.getInt(R.styleable.SettingsParameters_sp_font, -1);
            if(textStyle != -1){
                Typeface typeface = Typeface.DEFAULT;
                // Values 1, 2 and 3 pick sans-serif, serif and monospace, and any other value
                // keeps Typeface.DEFAULT.
                switch(textStyle){
                    case 1:
                        typeface = Typeface.SANS_SERIF;
                        break;
                    case 2:
                        typeface = Typeface.SERIF;
                        break;
                    case 3:
                        typeface = Typeface.MONOSPACE;
                        break;
                }
                textView.setTypeface(typeface);
            }

            int gravity = a.getInt(R.styleable.SettingsParameters_sp_gravity, -1);
            if(gravity != -1){
                // The raw gravity flags from XML are passed straight to the TextView.
                textView.setGravity(gravity);
            }


            View container = findViewById(com.mirivio.android.tw.R.id.setting_list_item_container);
            if(container != null) {
                // The cast assumes the container sits in a LinearLayout, and the margins are
                // edited in place on its existing params.
                LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) container.getLayoutParams();
                int minHeight = a.getDimensionPixelSize(15, -1);
                if(minHeight != -1){
                    container.setMinimumHeight(minHeight);
                }

                int leftMargin = a.getDimensionPixelSize(16, -1);
                if(leftMargin != -1){
                    containerParams.leftMargin = leftMargin;
                }

                int rightMargin = a.getDimensionPixelSize(17, -1);
                if(rightMargin != -1){
                    containerParams.rightMargin = rightMargin;
                }
            }
            // Recycled only after every attribute has been read.
            a.recycle();
        }
        // These calls run even without attrs, so icon 0 hides the icon and null text clears the
        // label.
        setIcon(icon);
        getTextView().setText(text);
        setRightAccessoryLayout(rightAccessory);
    }

    protected void initViews() {
        iconView = findViewById(com.mirivio.android.tw.R.id.setting_list_item_icon);
        textView = (TextView) findViewById(com.mirivio.android.tw.R.id.setting_list_item_text);
        rightStubView = (ViewStub) findViewById(com.mirivio.android.tw.R.id.setting_list_item_accessory_right_stub);
        leftStubView = (ViewStub) findViewById(com.mirivio.android.tw.R.id.setting_list_item_accessory_left_stub);
    }

    protected int getLayoutID() {
        return com.mirivio.android.tw.R.layout.setting_list_item;
    }

    public void setIcon(int icon) {
        ImageView img = (ImageView)iconView;
        img.setImageResource(icon);
        // Resource 0 means no icon, so the view is made GONE and takes no space.
        img.setVisibility(icon != 0 ? VISIBLE : GONE);
    }

    public TextView getTextView() {
        return textView;
    }

    public View getAccessory() {
        return accessory;
    }

    /**
     * A ViewStub can inflate only once, so the stub is dropped after use. Later calls, or resource
     * 0, return null and leave any existing accessory, which getAccessory still returns.
     */
    public View setRightAccessoryLayout(int layoutResource) {
        View accessory = null;
        if (rightStubView != null && layoutResource != 0) {
            rightStubView.setLayoutResource(layoutResource);
            this.accessory = rightStubView.inflate();
            this.rightStubView = null;
            accessory = getAccessory();
        }
        return accessory;
    }
}
