package com.mirivio.android.social.facebook;

import android.app.Activity;
import android.graphics.Bitmap;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.util.Collections;

/**
 * Shares through the native Facebook share dialog where the Facebook app can present it.
 */
public class FacebookOpenGraphHelper {

    /**
     * Returns false when the dialog can't be presented, so the caller shares through the API instead.
     * The dialog takes the picture only; the text is typed by the user there.
     */
    public static boolean launchFacebookPictureQuoteShareDialog(Activity activity, UiLifecycleHelper uiHelper, Bitmap image, String text) {
        if (image == null || !FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.PHOTOS)) {
            return false;
        }
        FacebookDialog dialog = new FacebookDialog.PhotoShareDialogBuilder(activity).addPhotos(Collections.singletonList(image)).build();
        uiHelper.trackPendingDialogCall(dialog.present());
        return true;
    }
}
