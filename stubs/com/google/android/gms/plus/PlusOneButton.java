// Stand-in for the Google Play services class of the same name (not served at the version called): plain, no Google services.
// A plain view that does nothing when clicked.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {
    public static final int SIZE_STANDARD = 3;
    public static final int ANNOTATION_NONE = 0;
    public static final int ANNOTATION_BUBBLE = 1;

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String url, int activityRequestCode) {
    }

    public void setSize(int size) {
    }

    public void setAnnotation(int annotation) {
    }

    public void plusOneClick() {
    }
}
