/*
 * Binds a tile to a TripleImageView: setData collects the tile's three cover keys, drops null or
 * empty ones, and hands the rest, in order, to the covers view together with the medium-priority
 * filler built in setImageLoader.
 */
package com.garridex.readerlibrary.flow.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.flow.model.BaseFlowTile;
import com.garridex.readerlibrary.util.CachingImageLoader;
import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.garridex.readerlibrary.util.ImageViewFiller;

import java.util.ArrayList;
import java.util.List;

/**
 * A tile for displaying up to 3 book covers.
 *
 */
public class TripleCoverLayout extends TileView {

    private TripleImageView mCovers;
    private ImageViewFiller mImageFiller;

    public TripleCoverLayout(Context context) {
        this(context, null);
    }

    public TripleCoverLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCovers = (TripleImageView) findViewById(R.id.covers);
    }

    @Override
    public void setData(BaseFlowTile data) {
        super.setData(data);

        // Only the keys the tile holds are passed, so a list of two covers shows two, centred.
        List<String> keys = new ArrayList<String>();
        // Order is kept: keys "a", "", "c" become ["a", "c"], so the third cover fills the second
        // slot.
        for (String key : new String[] {data.getImageKey1(), data.getImageKey2(), data.getImageKey3()}) {
            if (!TextUtils.isEmpty(key)) {
                keys.add(key);
            }
        }
        // With no keys the filler is never used and all three covers are hidden.
        mCovers.loadImages(mImageFiller, keys.toArray(new String[keys.size()]));
    }

    @Override
    public void setImageLoader(CachingImageLoader loader) {
        // Must be called before setData with any non-empty key, because loadImages uses this
        // filler.
        mImageFiller =  new ImageViewFiller(loader, ImageDownloadPriority.MEDIUM);
    }

}
