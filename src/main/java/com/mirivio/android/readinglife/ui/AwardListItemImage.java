/*
 * Renders an award badge whose lower band is in full colour and whose upper band is greyscale,
 * with the colour band's height proportional to the award's progress. setAward either builds the
 * bitmap in a StatelessAsyncTask and sets it in onPostExecute, or builds it on the calling thread
 * and posts setImageBitmap through a Handler. createBadge checks ReadingLifeImageCache first and
 * draws and stores a new bitmap only on a miss.
 */
package com.mirivio.android.readinglife.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.readinglife.ReadingLifeImageCache;
import com.mirivio.android.readinglife.awardsengine.awards.Award;

/**
 * A widget that renders an image for an award. As the award progresses, it becomes more
 * colored in.
 */
public class AwardListItemImage extends ImageView {

    /**
     * Bound to the thread that constructs the view, so the synchronous path still sets the image
     * on that thread when setAward is called from a background task.
     */
    private Handler handler = new Handler();

    public AwardListItemImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAward(final Award award, final int width, final int height, boolean doAsynchronously) {
        // Rejected up front because Bitmap.createBitmap needs positive dimensions.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException(String.format("Cannot render an award image with size (%d, %d)", width, height));
        }

        // A null badge from the async path leaves the current image unchanged.
        if (doAsynchronously) {
            new StatelessAsyncTask() {

                private Bitmap badge;

                @Override
                protected void doTask() {
                    badge = createBadge(award, width, height);
                }

                @Override
                protected void onPostExecute() {
                    if (badge != null) {
                        setImageBitmap(badge);
                    }
                }
            }.submit();
        } else {
            final Bitmap badge = createBadge(award, width, height);
            handler.post(() -> setImageBitmap(badge));
        }
    }

    private Bitmap createBadge(Award award, int width, int height) {
        // Progress is formatted with %f, so a change in progress or size gets its own entry; for
        // example, progress 0.5 at 100x120 gives "<id>_0.500000_100_120".
        String key = String.format("%d_%f_%d_%d", award.getLargeImageId(), award.getProgress(), width, height);
        Bitmap badge = ReadingLifeImageCache.INSTANCE.get(key);
        if (badge == null) {
            // First, decode the full badge image
            Bitmap newBadge = BitmapFactory.decodeResource(getContext().getResources(), award.getLargeImageId());

            // Draw black and white at the top and color at the bottom,
            // with the colored part proportional to the progress amount
            double progress = Math.min(1, award.getProgress());

            // Progress is clamped to 1, so for height 120: progress 0.25 gives cHeight 30 and
            // bwHeight 90, and progress 1.4 gives cHeight 120 and bwHeight 0.
            int cHeight = (int) (height * progress);
            int bwHeight = height - cHeight;

            ColorMatrix bwColorMatrix = new ColorMatrix();
            bwColorMatrix.setSaturation(0f);
            ColorFilter desaturate = new ColorMatrixColorFilter(bwColorMatrix);

            Matrix matrix = new Matrix();
            // The scale comes from width alone and applies to both axes, keeping the aspect ratio;
            // a 200-wide source drawn at width 100 scales by 0.5.
            float scaleFactor = width / (float) newBadge.getWidth();
            matrix.setScale(scaleFactor, scaleFactor);

            badge = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(badge);
            // save and restore undo the first clip, so the second clip starts from the whole
            // canvas instead of intersecting the top band.
            canvas.save();
            canvas.clipRect(new Rect(0, 0, width, bwHeight));
            Paint bwPaint = createPaint();
            bwPaint.setColorFilter(desaturate);
            canvas.drawBitmap(newBadge, matrix, bwPaint);
            canvas.restore();
            // cHeight + bwHeight equals height, so the unfiltered pass fills the rest of the
            // bitmap.
            canvas.clipRect(new Rect(0, bwHeight, width, cHeight + bwHeight));
            Paint paint = createPaint();
            canvas.drawBitmap(newBadge, matrix, paint);
            newBadge.recycle();

            key = String.format("%d_%f_%d_%d", award.getLargeImageId(), award.getProgress(), width, height);
            ReadingLifeImageCache.INSTANCE.put(key, badge);
        }

        return badge;
    }

    private Paint createPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        return paint;
    }


}
