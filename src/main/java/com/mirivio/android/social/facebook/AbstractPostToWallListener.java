package com.mirivio.android.social.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;

/**
 * An abstract class to support listening for the result of posting a status update
 * to the Facebook profile wall.
 */
public abstract class AbstractPostToWallListener implements WebDialog.OnCompleteListener {
    /**
     * activity that is posting a wall post to facebook
     */
    protected Activity activity;

    public AbstractPostToWallListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Bundle values, FacebookException error) {
        // A non-null bundle means the dialog finished; only a post_id confirms a post, so closing
        // it without posting shows nothing.
        if (values != null) {
            if (values.containsKey("post_id")) {
                UIHelper.INSTANCE.showMessageToastOnUIThread(activity, R.string.post_to_wall_complete, Toast.LENGTH_LONG);
                fireSharedContentToFacebookEvent();
            }
        } else if (error != null && !(error instanceof FacebookOperationCanceledException)) {
            Log.e(getClass().getSimpleName(), "Failed To Post To Wall", error);
            // The dialog shown depends on connectivity: a generic error when online, and a titled
            // offline message otherwise.
            if (LiveContentRepository.getInstance().isConnected()) {
                DialogFactory.getErrorDialog(activity, activity.getString(R.string.error_connecting_to_facebook)).show(activity);
            } else {
                DialogFactory.getMessageDialog(activity, activity.getString(R.string.facebook_offline_logout_title), activity.getString(R.string.error_connecting_to_facebook)).show(activity);
            }
        }
    }

    /**
     * Called when the user successfully posts a status update
     * to their Facebook account wall
     */
    public abstract void fireSharedContentToFacebookEvent();
}
