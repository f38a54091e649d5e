/*
 * Decodes a bitmap for a key in one of two ways. An android.resource URI is opened through the
 * application's content resolver and its stream is decoded. Any other key goes to
 * CoverImageContentResolver, which resolves it to a file path using the given priority, and that
 * file is decoded. The key must be non-null.
 */
package com.mirivio.android.screens.home;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.garridex.readerlibrary.external.CoverImageContentResolver;
import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;

class DefaultImageLoader {

    public Bitmap getBitmap(final String key, final ImageDownloadPriority priority) {
        Bitmap bitmap;
        // Only keys with this prefix are read as resource URIs; the priority plays no part on this
        // branch.
        if (key.startsWith("android.resource")) {
            try {
                ContentResolver contentResolver = Application.getContext().getContentResolver();
                Uri packageUri = Uri.parse(key);
                AssetFileDescriptor assetFileDescription = contentResolver.openAssetFileDescriptor(packageUri, "r");
                bitmap = BitmapFactory.decodeStream(assetFileDescription.createInputStream());
                assetFileDescription.close();
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Could not open image resource.", e);
                bitmap = null;
            }
        } else {
            CoverImageContentResolver contentResolver = new CoverImageContentResolver(Application.getContext());
            String path = contentResolver.getImagePath(key, priority);
            // BitmapFactory.decodeFile returns null when the file cannot be decoded, so callers
            // must handle a null bitmap.
            bitmap = BitmapFactory.decodeFile(path);
        }

        return bitmap;
    }

}
