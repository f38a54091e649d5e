/*
 * A FrameLayout that inflates a layout holding a TextView and an ImageView and forwards text,
 * image and background setters to those two children. Its foreground is a selector drawable. When
 * built from XML it reads android:background, android:text and android:drawable, falling back to a
 * default string, color and image.
 */
package com.mirivio.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivio.android.tw.R;

public class CompoundButton extends FrameLayout {
    private TextView mButtonTextView;
    private ImageView mButtonImageView;
    
    /**
     * With null attributes init applies no text, background or image, so the children keep what
     * the inflated layout gives them.
     */
    public CompoundButton(Context context) {
        super(context);
        init(null);
    }

    public CompoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CompoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    // API LEVEL 21+
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CompoundButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /*
     * we take the attributes android:text, android:background
     * and android:drawable (to ImageView.setImageResource())
     */
    private void init(AttributeSet attrs){
        // Set on the frame, so the selector covers both children.
        setForeground(getResources().getDrawable(R.drawable.grey_background_selector));
        View.inflate(getContext(), R.layout.compound_button, this);
        mButtonTextView = (TextView) findViewById(R.id.compound_button_text);
        mButtonImageView = (ImageView) findViewById(R.id.compound_button_image);

        if (attrs != null){
            // read some stuff from the passed attributes
            TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs,
                new int[] { android.R.attr.background,
                            android.R.attr.text,
                            android.R.attr.drawable});

            // Indexes refer to positions in the array above: 0 background, 1 text, 2 drawable.
            CharSequence text = typedArray.getText(1) != null ?
                                typedArray.getText(1) :
                                getResources().getString(R.string.button);
            mButtonTextView.setText(text);
            // dark_accent is the default background
            int backgroundResId = typedArray.getResourceId(0, R.color.dark_accent);
            // The background goes to both children rather than to the frame itself.
            mButtonTextView.setBackgroundResource(backgroundResId);
            mButtonImageView.setBackgroundResource(backgroundResId);


            // Without android:drawable the image defaults to the start-download drawable.
            int srcImage = typedArray.getResourceId(2, R.drawable.button_start_download);
            mButtonImageView.setImageResource(srcImage);
            typedArray.recycle();
        }
    }

    public void setText(CharSequence text) {
        mButtonTextView.setText(text);
    }

    public void setText(int stringResIid) {
        mButtonTextView.setText(stringResIid);
    }

    public void setImageDrawable(Drawable drawable) {
        mButtonImageView.setImageDrawable(drawable);
    }

    public void setImageResource(int resId) {
        mButtonImageView.setImageResource(resId);
    }

    @Override
    public void setBackground(Drawable background) {
        // Background calls made from the superclass constructor arrive before init has set the
        // children and are dropped, so the frame itself gets no background this way.
        if (mButtonTextView != null && mButtonImageView != null) {
            mButtonTextView.setBackground(background);
            mButtonImageView.setBackground(background);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        if (mButtonTextView != null && mButtonImageView != null) {
            mButtonTextView.setBackgroundColor(color);
            mButtonImageView.setBackgroundColor(color);
        }
    }

    @Override
    public void setBackgroundResource(int resId) {
        if (mButtonTextView != null && mButtonImageView != null) {
            mButtonTextView.setBackgroundResource(resId);
            mButtonImageView.setBackgroundResource(resId);
        }
    }
}
