/*
 * Builds a letter-and-gradient author icon for one content item. create picks the first letter of
 * the author name, using the inverted name when the shelf sorts by last name, and picks a palette
 * pair from the hash of the plain author name. populateIcon later writes both into a TextView
 * whose background must be a GradientDrawable. The colour depends only on getAuthor, so an author
 * keeps the same colours whichever sort is active.
 */
package com.mirivio.android.views.cards;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.widget.TextView;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.SortType;
import com.mirivio.android.views.prism.Palette;
import com.mirivio.android.views.prism.PalettePair;

public final class AuthorNameIconColorizer {

    private final String mIconCharacter;
    private final PalettePair mGradientColors;

    public static AuthorNameIconColorizer create(Content content, SortType shelfSortType) {
        String iconCharacter = getIconCharacter(content, shelfSortType);
        PalettePair colorValue = getColorValue(content);
        return new AuthorNameIconColorizer(iconCharacter, colorValue);
    }

    private static String getIconCharacter(Content content, SortType shelfSortType) {
        String author = (shelfSortType == SortType.BY_LAST_NAME)
                ? content.getInvertedAuthor()
                : content.getAuthor();
        // A null or empty author gives an empty icon; otherwise only the first character is kept
        // and uppercased.
        return TextUtils.isEmpty(author) ? "" : author.substring(0, 1).toUpperCase();
    }

    private static PalettePair getColorValue(Content content) {
        // The index depends only on the author string, so every item by the same author maps to
        // the same palette entry.
        int colorIndex = Math.abs(content.getAuthor().hashCode()) % Palette.PALETTE_COUNT;
        return Palette.PALETTE.get(colorIndex);
    }

    private AuthorNameIconColorizer(String iconCharacter, PalettePair gradientColors) {
        mIconCharacter = iconCharacter;
        mGradientColors = gradientColors;
    }

    void populateIcon(TextView authorNameIcon) {
        authorNameIcon.setText(mIconCharacter);
        // mutate gives this view its own copy of the drawable state, so recolouring one icon does
        // not recolour other views sharing the background resource.
        GradientDrawable gradientBackground = (GradientDrawable) authorNameIcon.getBackground().mutate();
        gradientBackground.setColors(new int[]{ mGradientColors.getLight(), mGradientColors.getDark() });
    }

}
