/*
 * Supplies the avatar bitmap of one UserProfile for one ImageView: a cached image is returned at
 * once, otherwise a download is queued with this handler as receiver. The view's tag is set to the
 * profile's image id on each request, and handleMessage applies a downloaded image only when the
 * message reports success for that id and the tag still holds it. The bitmap is then read from
 * local storage through SaxLiveContentProvider.
 */
package com.mirivio.android.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.mirivio.android.content.UserProfile;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ImageDownloadTask;
import com.mirivio.android.util.ImageDownloader;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

public class AvatarImageHandler extends Handler {
    
    private UserProfile avatarProfile;
    private ImageView avatarImageView;
    
    public AvatarImageHandler(ImageView avatarImageView, UserProfile avatarProfile) {
        this.avatarImageView = avatarImageView; 
        this.avatarProfile = avatarProfile;
    }
    
    /**
     * Returns null when the image is not cached; the view is then filled later by handleMessage.
     */
    public Bitmap getAvatarBitmapForUser() {
        ImageConfig config = createAvatarImageConfig(avatarProfile);
        Bitmap avatarBitmap = Cache.getImage(config);
        // The tag is set before any download starts, so the result check in handleMessage can
        // match it.
        avatarImageView.setTag(avatarProfile.getImageId());
        if (avatarBitmap == null) {
            ImageDownloadTask imageDownloadTask = new ImageDownloadTask(config, false, null, this, false);
            ImageDownloader.INSTANCE.getImage(imageDownloadTask);
        }
        return avatarBitmap;
    }

    private ImageConfig createAvatarImageConfig(UserProfile profile) {
        return new ImageConfig(profile.getImageId(), ImageType.Avatar, profile.getAvatarURI());
    }
    
    @Override
    public void handleMessage (Message msg) {
        // Any other message is passed to the base Handler.
        if (msg.what == R.id.image_download_result) {
            Bundle data = msg.getData();
            boolean successful = data.getBoolean("DOWNLOAD_SUCCESSFUL");
            String imageId = data.getString("IMAGE_ID");
            // The tag check drops results when the view was given another image id after the
            // request.
            if (successful &&
                    avatarProfile != null &&
                    avatarProfile.getImageId() != null && avatarProfile.getImageId().equals(imageId) &&
                    avatarProfile.getImageId().equals(avatarImageView.getTag())) {
                ImageConfig config  = createAvatarImageConfig(avatarProfile);
                Bitmap bitmap =  SaxLiveContentProvider.getInstance().getLocalImage(config, true);
                avatarImageView.setImageBitmap(bitmap);
            }
        } else {
            super.handleMessage(msg);
        }
    }

}
