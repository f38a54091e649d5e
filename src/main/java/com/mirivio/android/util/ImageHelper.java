/*
 * Gathers image work behind one shared instance. It builds save paths and URLs from an image id
 * and type, and maintains the images folder: renaming suffixes, deleting downloaded files on a
 * refresh schedule, and clearing temporary imports. It decodes bytes or streams into bitmaps with
 * power-of-two sampling, blurs them, and fills image views. Saved files are named "<id>.<type>",
 * so the id is recovered by cutting at the first dot. Filling a view walks down the type's quality
 * chain on each failure until one type loads or none is left.
 */
package com.mirivio.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.garridex.readerlibrary.util.ImageViewFiller;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.UserProfile;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.screens.home.DefaultCachingImageLoader;
import com.mirivio.android.ui.AvatarImageHandler;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Images of the app: where each (id, type) is saved ("&lt;images dir&gt;&lt;id&gt;.&lt;type&gt;",
 * temporary ones below "temp/"), decoding and scaling, filling image views (stepping down to a
 * lower quality when an image can't be had), and keeping the saved images fresh.
 */
public class ImageHelper {

    public static final ImageHelper INSTANCE = new ImageHelper();

    private static final String TAG = ImageHelper.class.getSimpleName();
    /**
     * Temporary images sit in a subfolder of the images directory. The trailing separator lets
     * file names be appended directly.
     */
    private static final String TEMP_DIR = "temp" + File.separator;
    // Every OpenGL ES 2 device takes textures at least this large.
    private static final int GL_MIN_MAX_TEXTURE_SIZE = 2048;
    /**
     * 4 MiB. With the size check on, encoded data longer than this is refused before decoding.
     */
    private static final int REMOTE_IMAGE_SIZE_LIMIT = 4 * 1024 * 1024;

    private ImageHelper() {
    }

    // ----- paths

    public String getImageSavePath(ImageConfig config) {
        // This is plain concatenation, so the file lands inside the folder only if IMAGES_DIR ends
        // in a separator.
        return Application.IMAGES_DIR + getFileName(config);
    }

    public String getImageSavePath(String imageId, ImageType type) {
        return getImageSavePath(new ImageConfig(imageId, type));
    }

    public String getTempImageSavePath(ImageConfig config) {
        return Application.IMAGES_DIR + TEMP_DIR + getFileName(config);
    }

    private String getFileName(ImageConfig config) {
        return config.getImageId() + "." + config.getType().getImageTypeString();
    }

    public String getImageIdFromFileName(String fileName) {
        // Cuts at the first dot, so "abc.x" and "abc.x.y" both yield "abc". A name without a dot
        // is returned whole.
        int dot = fileName.indexOf('.');
        return dot >= 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * The saved image as a file Uri, or null when it is not saved.
     */
    public Uri getImageUri(ImageConfig config) {
        File file = new File(getImageSavePath(config));
        return file.exists() ? Uri.fromFile(file) : null;
    }

    public String getImageUrl(String imageId, ImageType type) {
        return new ImageConfig(imageId, type).getImageRequestURL();
    }

    // ----- keeping saved images fresh

    public void downloadImageIfNecessary(ImageConfig config, Handler handler) {
        // Only a missing file triggers a download. An existing file is left as it is until
        // forceUpdateImages deletes it.
        if (!new File(getImageSavePath(config)).exists()) {
            ImageDownloader.INSTANCE.getImage(new ImageDownloadTask(config, true, null, handler, false), true);
        }
    }

    /**
     * Renames saved images from old type suffixes (".OldType") to new ones.
     */
    public void renameImageTypeSuffixes(Map<String, String> oldToNewSuffixes) {
        for (File file : listImageFiles()) {
            String name = file.getName();
            for (Map.Entry<String, String> suffix : oldToNewSuffixes.entrySet()) {
                // Suffixes are tried in the map's iteration order, and the break makes the first
                // match win. A failed rename is only logged, and the file keeps its old name.
                if (name.endsWith(suffix.getKey())) {
                    String newName = name.substring(0, name.length() - suffix.getKey().length()) + suffix.getValue();
                    if (!file.renameTo(new File(file.getParentFile(), newName))) {
                        Log.w(TAG, "Could not rename image " + name);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Deletes the downloaded images (not the side-loaded ones, which can't be fetched again) so
     * that they are downloaded anew.
     */
    public void forceUpdateImages() {
        for (File file : listImageFiles()) {
            // Deletion is decided by shouldGetRemoteImage for the file's id, so files for which it
            // is false stay on disk.
            if (new ImageConfig(getImageIdFromFileName(file.getName()), ImageType.Default).shouldGetRemoteImage()) {
                FileUtil.INSTANCE.deleteFile(file);
            }
        }
        // The cover cache is cleared along with the files. The refresh time is then stamped, so
        // checkImageExpiration measures the next interval from now.
        Cache.clearCovers();
        SettingsProvider.LongPrefs.SETTINGS_IMAGES_LAST_REFRESHED.put(System.currentTimeMillis());
    }

    /**
     * Side-loaded covers saved under a type that is no longer used are renamed to the cover type.
     */
    public void renameSideLoadedImagesForAspect() {
        String coverSuffix = ImageType.Cover.getImageTypeString();
        for (File file : listImageFiles()) {
            String name = file.getName();
            String imageId = getImageIdFromFileName(name);
            // Remote images are skipped, as are files whose text after the first dot already names
            // a type. A file "<id>.<x>" is renamed only when getValue finds no type for x.
            if (new ImageConfig(imageId, ImageType.Cover).shouldGetRemoteImage() || ImageType.getValue(name.substring(imageId.length() + 1)) != null) {
                continue;
            }
            File renamed = new File(file.getParentFile(), imageId + "." + coverSuffix);
            // If a cover file already exists, it is kept and the old file stays in place instead
            // of overwriting it.
            if (!renamed.exists() && !file.renameTo(renamed)) {
                Log.w(TAG, "Could not rename image " + name);
            }
        }
    }

    /**
     * Refreshes the downloaded images once the refresh interval has passed.
     */
    public void checkImageExpiration() {
        long lastRefreshed = SettingsProvider.LongPrefs.SETTINGS_IMAGES_LAST_REFRESHED.get();
        long interval = SettingsProvider.LongPrefs.SETTINGS_IMAGE_REFRESH_INTERVAL.get();
        // A stored zero is treated as never refreshed: the clock starts now instead of forcing an
        // immediate refresh.
        if (lastRefreshed == 0) {
            SettingsProvider.LongPrefs.SETTINGS_IMAGES_LAST_REFRESHED.put(System.currentTimeMillis());
        } else if (System.currentTimeMillis() - lastRefreshed > interval) {
            forceUpdateImages();
        }
    }

    /**
     * Deletes the temporary images of an import; with all, the whole temporary folder.
     */
    public void cleanupTempImages(boolean all) {
        File tempDir = new File(Application.IMAGES_DIR + TEMP_DIR);
        File[] files = tempDir.listFiles();
        // listFiles returns null when the folder is missing or unreadable, and that is treated as
        // nothing to clean.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Without all, only plain files are deleted, so subfolders survive. With all,
            // subfolders are passed to deleteFile as well.
            if (all || file.isFile()) {
                FileUtil.INSTANCE.deleteFile(file);
            }
        }
    }

    private File[] listImageFiles() {
        File[] files = new File(Application.IMAGES_DIR).listFiles();
        if (files == null) {
            return new File[0];
        }
        // Qualifying files are compacted to the front of the listing array in place, then copied
        // into an array of exactly that length. Folders and names without a dot are dropped.
        int count = 0;
        for (File file : files) {
            if (file.isFile() && file.getName().contains(".")) {
                files[count++] = file;
            }
        }
        File[] result = new File[count];
        System.arraycopy(files, 0, result, 0, count);
        return result;
    }

    // ----- decoding and scaling

    public Bitmap getBitmap(byte[] data) {
        return getBitmap(data, false);
    }

    /**
     * @param checkSizeLimit refuse (null) images larger than remote images may be
     */
    public Bitmap getBitmap(byte[] data, boolean checkSizeLimit) {
        return getBitmap(data, checkSizeLimit, null);
    }

    public Bitmap getBitmap(byte[] data, boolean checkSizeLimit, BitmapFactory.Options options) {
        // Null data, or data over the limit when the check is on, gives null without any decode.
        if (data == null || (checkSizeLimit && data.length > REMOTE_IMAGE_SIZE_LIMIT)) {
            return null;
        }
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory decoding an image", e);
            return null;
        }
    }

    public byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not affect the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public int[] getImageDimensions(byte[] data) {
        // Bounds-only options make the decode allocate no pixels and only fill outWidth and
        // outHeight. Unreadable data leaves them at -1.
        BitmapFactory.Options options = boundsOptions();
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Reads only the image's bounds; a stream that supports mark is reset afterwards.
     */
    public int[] getImageDimensions(InputStream in) {
        BitmapFactory.Options options = boundsOptions();
        // Marking before and resetting after lets the same stream be read again for the full
        // decode. A stream without mark support is left consumed.
        decodeAndReset(in, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * The power-of-two sample size that brings the image down to about the wanted size.
     */
    public int getImageScaling(byte[] data, int wantedWidth, int wantedHeight) {
        int[] dims = getImageDimensions(data);
        return sampleSizeFor(dims[0], dims[1], wantedWidth, wantedHeight, false);
    }

    public int getImageScaling(InputStream in, int wantedWidth, int wantedHeight) {
        int[] dims = getImageDimensions(in);
        return sampleSizeFor(dims[0], dims[1], wantedWidth, wantedHeight, false);
    }

    /**
     * The smallest power-of-two sample size with which the image fits within the maximum.
     */
    public int getSampleSizeToFitUnderMax(byte[] data, int maxWidth, int maxHeight) {
        int[] dims = getImageDimensions(data);
        return sampleSizeFor(dims[0], dims[1], maxWidth, maxHeight, true);
    }

    public int getSampleSizeToFitUnderMax(InputStream in, int maxWidth, int maxHeight) {
        int[] dims = getImageDimensions(in);
        return sampleSizeFor(dims[0], dims[1], maxWidth, maxHeight, true);
    }

    /**
     * Non-positive sizes, such as the -1 from an unreadable image, give a sample size of 1,
     * meaning no sampling.
     */
    private int sampleSizeFor(int width, int height, int wantedWidth, int wantedHeight, boolean mustFit) {
        int sampleSize = 1;
        if (width <= 0 || height <= 0 || wantedWidth <= 0 || wantedHeight <= 0) {
            return sampleSize;
        }
        if (mustFit) {
            // Fit mode doubles until both sides are within bounds. For 3000x2000 into 1024x1024,
            // it tries 1 (3000), then 2 (1500), then 4 (750x500), and returns 4.
            while (width / sampleSize > wantedWidth || height / sampleSize > wantedHeight) {
                sampleSize *= 2;
            }
        } else {
            // Approximate mode doubles only while the next step still leaves both sides at least
            // the wanted size. For 3000x2000 wanting 1024x1024, it stays at 1 because 2000/2 =
            // 1000 < 1024, so the result is never smaller than wanted.
            while (width / (sampleSize * 2) >= wantedWidth && height / (sampleSize * 2) >= wantedHeight) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    public Bitmap resizeImage(byte[] data, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sample sizes below 1 are raised to 1, meaning full size.
        options.inSampleSize = Math.max(1, sampleSize);
        return getBitmap(data, false, options);
    }

    public Bitmap resizeImage(InputStream in, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        return decodeAndReset(in, options);
    }

    private BitmapFactory.Options boundsOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        return options;
    }

    private Bitmap decodeAndReset(InputStream in, BitmapFactory.Options options) {
        try {
            if (in.markSupported()) {
                // Integer.MAX_VALUE as the read limit keeps the mark valid however many bytes the
                // decoder reads.
                in.mark(Integer.MAX_VALUE);
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (in.markSupported()) {
                in.reset();
            }
            return bitmap;
        } catch (IOException | OutOfMemoryError e) {
            Log.e(TAG, "Could not decode an image", e);
            return null;
        }
    }

    /**
     * The largest size with the ideal size's proportions that fits in the available size.
     */
    public int[] getScaledDimensions(int availableWidth, int availableHeight, int idealWidth, int idealHeight) {
        if (idealWidth <= 0 || idealHeight <= 0) {
            // Without a usable ideal size, the whole available area is returned unchanged.
            return new int[]{availableWidth, availableHeight};
        }
        float scale = getScaleToFit(idealWidth, idealHeight, availableWidth, availableHeight);
        // An ideal size of 600x900 in 1080x1920 gives scale min(1.8, 2.13) = 1.8, and so a result
        // of 1080x1620.
        return new int[]{Math.round(idealWidth * scale), Math.round(idealHeight * scale)};
    }

    /**
     * The factor that makes the image just fit in the available size.
     */
    public float getScaleToFit(int imageWidth, int imageHeight, int availableWidth, int availableHeight) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return 1f;
        }
        // The smaller of the two ratios is used so that neither side overflows. It exceeds 1 when
        // the image is smaller than the space.
        return Math.min((float) availableWidth / imageWidth, (float) availableHeight / imageHeight);
    }

    public int getGLMaxTextureSize() {
        // Returns the constant floor instead of querying the GL driver, so no GL context is
        // needed.
        return GL_MIN_MAX_TEXTURE_SIZE;
    }

    /**
     * A blurred copy of the bitmap (a box blur of the given radius, run twice).
     */
    public Bitmap fastBlur(Bitmap source, int radius) {
        // Working on a mutable ARGB_8888 copy leaves the source bitmap untouched, and that copy is
        // also what comes back when the radius is below 1.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs rows from pixels into buffer, then columns from buffer back into pixels.
        // After both passes the result is therefore in pixels again.
        int[] buffer = new int[w * h];
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clamped at the line's ends, so edge pixels average fewer
                // neighbours. With radius 2, index 0 averages indexes 0 to 2, so count is 3.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = in[horizontal ? line * w + k : k * w + line];
                    // The unsigned shift keeps the alpha byte positive. The other channels are
                    // masked to their 8 bits.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                // Integer division truncates each channel's average, and the four channels are
                // packed back as ARGB.
                out[horizontal ? line * w + i : i * w + line] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }

    // ----- image views

    public void fillOrFallBackToLowerQuality(ImageView imageView, ImageConfig config, ImageViewFiller.LoadingBitmapCallback callback) {
        fillOrFallBackToLowerQuality(imageView, config, callback, 0);
    }

    /**
     * Fills the view with the image; when it can't be had, tries the next lower quality type.
     *
     * @param placeholderRes shown while the image loads (0: none)
     */
    public void fillOrFallBackToLowerQuality(final ImageView imageView, final ImageConfig config,
                                             final ImageViewFiller.LoadingBitmapCallback callback, final int placeholderRes) {
        // A placeholder resource of 0 means no placeholder drawable is loaded.
        Drawable placeholder = placeholderRes != 0 ? imageView.getResources().getDrawable(placeholderRes) : null;
        new ImageViewFiller(DefaultCachingImageLoader.getDefaultInstance(), ImageDownloadPriority.HIGHEST).fillImageView(
                imageView, Cache.getImageConfigCacheKey(config), new ImageViewFiller.LoadingBitmapCallback() {
                    @Override
                    public boolean onBitmapAvailable(ImageView view, Bitmap bitmap) {
                        // With no callback every bitmap is accepted (true); otherwise the caller
                        // decides.
                        return callback == null || callback.onBitmapAvailable(view, bitmap);
                    }

                    @Override
                    public void onLoadFailure() {
                        // Each failure retries recursively with the next lower-quality type until
                        // getLowerQuality returns null. Only then is the caller's failure callback
                        // run, and only once.
                        ImageType lower = config.getType().getLowerQuality();
                        if (lower != null) {
                            fillOrFallBackToLowerQuality(imageView, new ImageConfig(config.getImageId(), lower), callback, placeholderRes);
                        } else if (callback != null) {
                            callback.onLoadFailure();
                        }
                    }
                }, placeholder);
    }

    /**
     * Shows the bitmap (blurred when asked) with the prism drawable laid over it.
     */
    public void fillWithPrismGradient(ImageView imageView, Bitmap bitmap, int prismDrawableRes, boolean blur) {
        if (bitmap == null) {
            return;
        }
        // The blur runs with radius 20 on a copy, so the caller's bitmap is not changed.
        Drawable picture = new BitmapDrawable(imageView.getResources(), blur ? fastBlur(bitmap, 20) : bitmap);
        Drawable prism = imageView.getResources().getDrawable(prismDrawableRes);
        // The prism is the second layer, so it is drawn over the picture.
        imageView.setImageDrawable(new LayerDrawable(new Drawable[]{picture, prism}));
    }

    /**
     * Shows the user's avatar if it is cached (or asks for it, to be shown when it arrives).
     *
     * @return whether the avatar is shown now
     */
    public boolean setFacebookAvatar(ImageView imageView, UserProfile userProfile) {
        if (userProfile == null || !userProfile.isValid()) {
            return false;
        }
        // Only an avatar available now is shown. A null result leaves the view as it was and makes
        // the method return false.
        Bitmap avatar = new AvatarImageHandler(imageView, userProfile).getAvatarBitmapForUser();
        if (avatar != null) {
            imageView.setImageBitmap(avatar);
        }
        return avatar != null;
    }

    /**
     * A drawable that shows the pressed image while pressed and the normal one otherwise.
     */
    public Drawable getVectorSelector(Context context, int normalRes, int pressedRes) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(pressedRes));
        // The empty state set matches every state, and StateListDrawable uses the first matching
        // entry. This entry must therefore come after the pressed one.
        selector.addState(new int[]{}, context.getResources().getDrawable(normalRes));
        return selector;
    }

    /**
     * Saves the picture in the shared Pictures folder and has the media scanner add it.
     */
    public void saveBitmapToPublicPicturesDir(Context context, Bitmap bitmap, MediaScannerConnection.OnScanCompletedListener callback) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Could not create " + dir);
            return;
        }
        // The millisecond timestamp in the name keeps successive saves from overwriting each
        // other, unless two happen in the same millisecond.
        File file = new File(dir, "quote_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "Could not save " + file, e);
            // A failure to open the file returns before the scan. The finally block still closes
            // any stream that was opened.
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
        // The scanner gets the path and JPEG MIME type so the picture is added to the media store.
        // The callback runs when scanning ends.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, callback);
    }
}
