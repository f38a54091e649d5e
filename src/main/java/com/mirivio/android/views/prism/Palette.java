/*
 * Builds a read-only list of seven light and dark color pairs, plus its size, when the class first
 * loads. The colors are read from app resources through the application context, so that context
 * must exist before anything touches this class.
 */
package com.mirivio.android.views.prism;

import android.content.res.Resources;

import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Palette {
    public static final List<PalettePair> PALETTE;
    public static final int PALETTE_COUNT;

    static {
        Resources res = Application.getContext().getResources();
        PALETTE = Collections.unmodifiableList(Arrays.asList(
                new PalettePair(res.getColor(R.color.prism_blue_light), res.getColor(R.color.prism_blue_dark)),
                new PalettePair(res.getColor(R.color.prism_red_light), res.getColor(R.color.prism_red_dark)),
                new PalettePair(res.getColor(R.color.prism_pink_light), res.getColor(R.color.prism_pink_dark)),
                new PalettePair(res.getColor(R.color.prism_green_light), res.getColor(R.color.prism_green_dark)),
                new PalettePair(res.getColor(R.color.prism_turquoise_light), res.getColor(R.color.prism_turquoise_dark)),
                new PalettePair(res.getColor(R.color.prism_purple_light), res.getColor(R.color.prism_purple_dark)),
                new PalettePair(res.getColor(R.color.prism_orange_light), res.getColor(R.color.prism_orange_dark))
        ));
        // The cached size is 7 for the entries above.
        PALETTE_COUNT = PALETTE.size();
    }
}
