/*
 * Shows one image full screen in a zoomable view and loads it off the main thread. When the intent
 * carries an image id and a placeholder type, onCreate first decodes the saved placeholder and
 * shows it. It then passes the placeholder's load state and size to BitmapTask and submits that
 * task. BitmapTask takes its source from the intent, either a URI or an id and type, and falls
 * back to lower quality types until one decodes. Its result, or the placeholder, goes into the
 * ZoomView and is optionally scaled to fit the screen. A single tap leaves the activity, and
 * failed downloads reported to ImageLoadingHandler raise error dialogs.
 */
package com.mirivio.android.reading.epub3;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.Gravity;
import android.widget.ImageView;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;
import com.mirivio.android.views.ZoomView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

public class ImageViewer extends Activity {
    private ZoomView zoomView;
    private ImageView imageView;
    /**
     * Created in onCreate but attached to zoomView only in BitmapTask.onPostExecute, so taps do
     * nothing while the loading layout is showing.
     */
    private ZoomView.OnTapListener onTapListener;
    private ImageView placeholderImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // zoomView and imageView are built in code and stay off screen until
        // BitmapTask.onPostExecute swaps the content view to zoomView.
        zoomView = new ZoomView(this);
        zoomView.setGravity(Gravity.CENTER);

        imageView = new ImageView(this);
        imageView.setAdjustViewBounds(true);

        // Has an effect only on Lollipop and later, where View.setTransitionName exists.
        setTransitionName();

        // The handler and the task reach the activity only through weak references, so a queued
        // message or a running task does not keep a finished activity reachable. Each one checks
        // for null before using it.
        final ImageLoadingHandler handler = new ImageLoadingHandler(new WeakReference<>(this));
        final BitmapTask bitmapTask = new BitmapTask(this, handler);

        // Must come before findViewById below, because the placeholder view belongs to this
        // loading layout.
        setContentView(R.layout.imageviewer_loading_screen);
        onTapListener = new ZoomView.OnTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                // ActivityCompat runs the reverse shared-element transition where the platform
                // supports it, and otherwise simply finishes.
                ActivityCompat.finishAfterTransition(ImageViewer.this);
            }
        };

        placeholderImageView = (ImageView) findViewById(R.id.placeholder_image);

        final String imageId = getIntent().getStringExtra("INTENT_PARAM_IMAGE_ID");
        final ImageType imageType = (ImageType)getIntent().getSerializableExtra("INTENT_PARAM_PLACEHOLDER_IMAGE_TYPE");
        // Both extras are needed for a placeholder. If either is missing, BitmapTask runs with
        // placeholderBitmapLoaded false, so a failed main load ends in an error dialog.
        if (imageId != null && imageType != null) {
            new AsyncResultTask<Bitmap>() {
                @Override
                protected Bitmap createResult() {
                    ImageConfig imageConfig = new ImageConfig(imageId, imageType);
                    String imagePath = ImageHelper.INSTANCE.getImageSavePath(imageConfig);
                    // BitmapFactory.decodeFile returns null when the file is missing or cannot be
                    // decoded.
                    return BitmapFactory.decodeFile(imagePath);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    placeholderImageView.setImageBitmap(bitmap);
                    imageView.setImageBitmap(bitmap);
                    // Set before submit so that BitmapTask knows whether an image is already on
                    // screen. The stored size lets scale-to-fit work even when BitmapTask returns
                    // null.
                    bitmapTask.setDidPlaceholderLoad(bitmap != null);
                    if (bitmap != null) {
                        bitmapTask.setBitmapDimensions(bitmap.getWidth(), bitmap.getHeight());
                    }
                    // The main task starts only after this one finishes, so the full image always
                    // replaces the placeholder, never the reverse.
                    bitmapTask.submit();
                }
            }.submit();
        } else {
            bitmapTask.submit();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setTransitionName() {
        if (DeviceFactory.INSTANCE.isLollipopOrLater()) {
            imageView.setTransitionName(getString(R.string.transition_name_cover_image));
        }
    }

    private static class BitmapTask extends AsyncResultTask<Bitmap> {
        private final WeakReference<ImageViewer> imageViewerRef;
        private final ImageLoadingHandler handler;
        /**
         * When true, a null result keeps the placeholder on screen instead of showing the error
         * dialog.
         */
        private boolean placeholderBitmapLoaded;
        /**
         * Starts with the placeholder's size and is overwritten by the full bitmap's size.
         * onPostExecute uses it for scale-to-fit.
         */
        private int bitmapWidth;
        private int bitmapHeight;

        private BitmapTask(ImageViewer imageViewer, ImageLoadingHandler handler) {
            imageViewerRef = new WeakReference<>(imageViewer);
            this.handler = handler;
        }

        public void setDidPlaceholderLoad(boolean didLoad) {
            this.placeholderBitmapLoaded = didLoad;
        }

        private void setBitmapDimensions(int bitmapWidth, int bitmapHeight) {
            this.bitmapWidth = bitmapWidth;
            this.bitmapHeight = bitmapHeight;
        }

        @Override
        protected Bitmap createResult() {
            Bitmap bitmap = null;
            ImageViewer imageViewer = imageViewerRef.get();

            if (imageViewer != null) {
                Intent intent = imageViewer.getIntent();
                try {
                    // A URI in the intent takes precedence over the image id and type extras.
                    Uri data = intent.getData();
                    if (data != null) {
                        Log.d(ImageView.class.getSimpleName(), "Image URL: " + data.toString());
                        String uriString = data.toString();
                        // The "http" prefix also matches "https". Those bytes come from the
                        // repository, and any other URI string is opened as a local file path.
                        if (uriString.startsWith("http")) {
                            byte[] imageData = LiveContentRepository.getInstance().makeImageRequest(data.toString(), true, false);
                            bitmap = getImage(imageData);
                        } else {
                            bitmap = getImage(data.toString());
                        }
                    } else {
                        // If the type extra is missing, equals throws here, the catch below logs
                        // it, and the result is null.
                        ImageType imageType = (ImageType)intent.getSerializableExtra("INTENT_PARAM_IMAGE_TYPE");
                        boolean isPlaceholderImageAndImageTypeSame =
                                imageType.equals(intent.getSerializableExtra("INTENT_PARAM_PLACEHOLDER_IMAGE_TYPE"));
                        // The requested type is already showing as the placeholder, so null is
                        // returned and onPostExecute keeps the placeholder.
                        if (isPlaceholderImageAndImageTypeSame) {
                            return null;
                        }

                        String imageId = intent.getStringExtra("INTENT_PARAM_IMAGE_ID");
                        // Each pass downloads the image if needed and then decodes it. On failure
                        // the type steps down through getLowerQuality. When that returns null, the
                        // loop ends with a null bitmap.
                        do {
                            ImageConfig imageConfig = new ImageConfig(imageId, imageType);
                            ImageHelper.INSTANCE.downloadImageIfNecessary(imageConfig, handler);
                            String imagePath = ImageHelper.INSTANCE.getImageSavePath(imageConfig);
                            bitmap = getImage(imagePath);
                            if (bitmap != null) {
                                break;
                            } else {
                                imageType = imageType.getLowerQuality();
                            }
                        } while(imageType != null);
                    }
                } catch (Exception e) {
                    // Any failure, whether network, missing file or a missing extra, leaves the
                    // result null.
                    Log.e(getClass().getName(), "Cannot open image file in image viewer.", e);
                }
            }
            return bitmap;
        }

        /**
         * Reads the file twice. The first stream is used only to work out a sample size that keeps
         * both dimensions under the max texture size, and a fresh stream is then decoded with that
         * size because the first has been consumed.
         */
        private Bitmap getImage(String path) throws FileNotFoundException {
            int maxImageSize = ImageHelper.INSTANCE.getGLMaxTextureSize();
            File file = new File(path);
            FileInputStream boundsInputStream = new FileInputStream(file);
            int sampleSize = ImageHelper.INSTANCE.getSampleSizeToFitUnderMax(boundsInputStream, maxImageSize, maxImageSize);
            FileUtil.INSTANCE.closeStream(boundsInputStream);
            FileInputStream imageInputStream = new FileInputStream(new File(path));
            Bitmap bitmap = ImageHelper.INSTANCE.resizeImage(imageInputStream, sampleSize);
            FileUtil.INSTANCE.closeStream(imageInputStream);
            return bitmap;
        }

        /**
         * Same sizing as the file version. The byte array can be read twice, so no second stream
         * is needed.
         */
        private Bitmap getImage(byte[] bytes) {
            int maxImageSize = ImageHelper.INSTANCE.getGLMaxTextureSize();
            int sampleSize = ImageHelper.INSTANCE.getSampleSizeToFitUnderMax(bytes, maxImageSize, maxImageSize);
            return ImageHelper.INSTANCE.resizeImage(bytes, sampleSize);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // There are three outcomes. A new bitmap replaces the placeholder. A null result with
            // a placeholder keeps it. A null result with no placeholder shows an error.
            ImageViewer imageViewer = imageViewerRef.get();
            if (imageViewer != null) {
                if (bitmap != null) {
                    bitmapWidth = bitmap.getWidth();
                    bitmapHeight = bitmap.getHeight();
                    imageViewer.imageView.setImageBitmap(bitmap);
                } else if (!placeholderBitmapLoaded) {
                    DialogFactory.getGenericErrorDialog(imageViewer, true)
                            .show(imageViewer);
                    // Returning here leaves the loading layout in place, and zoomView is never
                    // shown.
                    return;
                }

                imageViewer.zoomView.setContentView(imageViewer.imageView);
                imageViewer.zoomView.setOnTapListener(imageViewer.onTapListener);

                Intent intent = imageViewer.getIntent();
                boolean shouldScaleToFit = intent.getBooleanExtra("INTENT_PARAM_SCALE_TO_FIT", false);

                if (shouldScaleToFit) {
                    Display display = imageViewer.getWindowManager().getDefaultDisplay();
                    Point screenDimensions = new Point();
                    display.getSize(screenDimensions);

                    float scaleToFit = ImageHelper.INSTANCE.getScaleToFit(
                            bitmapWidth,
                            bitmapHeight,
                            screenDimensions.x,
                            screenDimensions.y
                    );
                    // For example, a scaleToFit of 0.4 becomes 1, while 2.5 is used as is.
                    float scale = Math.max(1, scaleToFit);// also guarantees no scaling down
                    imageViewer.zoomView.setScaleFromCenter(scale, bitmapWidth, bitmapHeight);
                }
                // Replaces the loading layout, so the placeholder view is dropped from the screen.
                imageViewer.setContentView(imageViewer.zoomView);
            }
        }
    }

    private static class ImageLoadingHandler extends Handler {
        private final WeakReference<ImageViewer> imageViewer;

        public ImageLoadingHandler(WeakReference<ImageViewer> imageViewer) {
            this.imageViewer = imageViewer;
        }

        @Override
        public void handleMessage(Message msg) {
            // Success messages are ignored, as is any message that arrives after the activity is
            // gone. When offline, the connection dialog is shown instead of the generic one.
            if (!msg.getData().getBoolean("DOWNLOAD_SUCCESSFUL") && imageViewer.get() != null) {
                if (!LiveContentRepository.getInstance().isConnected()) {
                    DialogFactory.getConnectionErrorDialog(imageViewer.get(), null, true)
                            .show(imageViewer.get());
                } else {
                    DialogFactory.getGenericErrorDialog(imageViewer.get(), true)
                            .show(imageViewer.get());
                }
            }
        }
    }
}
