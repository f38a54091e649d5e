/*
 * Builds display strings around the subscription name, which is read from a string resource.
 */
package com.mirivio.android.providers.subscriptions;

import android.text.TextUtils;

import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

public final class SubscriptionUtils {
    public static String appendSubNameInNewLine(String str) {
        String subName = getSubName();
        // A null or empty str yields just the name; otherwise the name goes on a new line after
        // str.
        if (!TextUtils.isEmpty(str)) {
            subName = str + "\n" + subName;
        }
        return subName;
    }

    public static String getSubName() {
        return Application.getContext().getString(R.string.kobo_plus);
    }

    public static String getStringWithSubName(int resId) {
        return Application.getContext().getString(resId, getSubName());
    }
}
