/*
 * Robolectric test of a triple cover tile given only two image keys. It builds the tile from JSON,
 * has the tile make its view, and gives the view a stub image loader that answers at once. It then
 * measures and lays the view out at 400 pixels wide and counts the visible children of the covers
 * group.
 */
package com.garridex.readerlibrary.flow;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.external.TileDataContentContract;
import com.garridex.readerlibrary.flow.model.BaseFlowTile;
import com.garridex.readerlibrary.flow.model.FlowTileType;
import com.garridex.readerlibrary.flow.views.AbstractTileView;
import com.garridex.readerlibrary.util.CachingImageLoader;
import com.garridex.readerlibrary.util.ImageDownloadPriority;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FlowRulesTest {

    /** A merch list of two books: two covers, both inside the tile. */
    @Test
    public void tripleCoverTileShowsOnlyTheCoversItHas() throws Exception {
        JSONObject json = new JSONObject();
        // Only image keys one and two are set, so the third cover has no key.
        json.put(TileDataContentContract.TILE_DATA_IMAGE_KEY_1_PARAM, "cover-1");
        json.put(TileDataContentContract.TILE_DATA_IMAGE_KEY_2_PARAM, "cover-2");
        BaseFlowTile tile = new BaseFlowTile(FlowTileType.TRIPLE_COVER, TileDataContentContract.TILE_DATA_TYPE_MERCH_LIST, "list",
                0, TileDataContentContract.SORT_CLASS_BY_DATE, -1, new Intent(), 0, json);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        AbstractTileView view = tile.generateView(parent.getContext(), parent);
        view.setImageLoader(new CachingImageLoader() {
            public boolean getImage(String key, Callback callback, ImageDownloadPriority priority) {
                // A missing key is refused, so that cover gets no bitmap.
                if (key == null) {
                    return false;
                }
                // Every other key gets a 100 by 150 bitmap synchronously, before getImage returns.
                callback.onBitmapLoaded(key, Bitmap.createBitmap(100, 150, Bitmap.Config.ARGB_8888));
                return true;
            }
        });
        view.setModel(tile);
        // The width is exactly 400 and the height is left unspecified, so the tile chooses its
        // own.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 400, view.getMeasuredHeight());

        ViewGroup covers = (ViewGroup) view.findViewById(R.id.covers);
        int shown = 0;
        for (int i = 0; i < covers.getChildCount(); i++) {
            View cover = covers.getChildAt(i);
            if (cover.getVisibility() == View.VISIBLE) {
                shown++;
                // Each shown cover must have a positive width and lie horizontally inside the
                // covers group.
                assertTrue(cover.getLeft() >= 0 && cover.getRight() <= covers.getWidth() && cover.getWidth() > 0);
            }
        }
        // Exactly two covers may be visible, so the slot without a key must not be shown.
        assertEquals(2, shown);
    }
}
