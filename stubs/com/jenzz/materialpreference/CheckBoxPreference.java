/*
 * Stand-in for com.jenzz.materialpreference.CheckBoxPreference (a material-styled preference
 * library that is not served here): hands everything on to android.preference.CheckBoxPreference.
 */
package com.jenzz.materialpreference;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context) {
        super(context);
    }
}
