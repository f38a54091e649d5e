// Stand-in for the appanalyzerseed install-referrer sender (not served): sends nothing.
package com.appanalyzerseed;

import android.content.Context;

public class ReferrerSender {
    public ReferrerSender(Context context) {
    }

    public void start() {
    }
}
