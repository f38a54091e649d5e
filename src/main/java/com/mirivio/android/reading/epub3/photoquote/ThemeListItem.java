/*
 * Defines the fixed set of quote themes as enum constants, each holding its own builder that
 * records a name, a thumbnail, a raw theme image, a quote box size and text styling. The
 * constructor arguments set the required values, and the chained setters replace defaults chosen
 * in the builder constructor, so any setting a theme skips keeps its default. The enum getters
 * read the builder's fields directly and are the only way these values leave the enum, since both
 * the builder class and the field holding it are private. Every value is fixed once the enum class
 * is initialized.
 */
package com.mirivio.android.reading.epub3.photoquote;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;

import com.mirivio.android.tw.R;
import com.mirivio.android.util.DeviceUtil;

/**
 * This is a static list of all the themes available for the user to choose when creating
 * an image quote.
 */
public enum ThemeListItem {
	/**
	 * The builder arguments are, in order, the display name, the thumbnail drawable, the raw theme
	 * image, and the quote box width and height (580 by 410 here); every theme gives its own box
	 * size.
	 */
	KOBO(
			new ThemeListItemBuilder("Kobo",
					R.drawable.thumbnail_kobo,
					R.raw.theme_kobo,
					580,
					410)
					.setQuoteMinFontSize(30f)
					.setQuoteMaxFontSize(99f)
					.setQuotePaddingBottom(20)
					.setQuotePaddingTop(60)
					.setQuoteGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT).setAuthorGravity(Gravity.LEFT)
					.setQuoteTypeface(Typeface.SANS_SERIF)
					.setQuoteTypefaceStyle(Typeface.BOLD)
	),
	/**
	 * Line spacing 1f repeats the builder default; the top padding of 135 is the largest after
	 * PURDY's 195.
	 */
	ALLENDE(
			new ThemeListItemBuilder("Allende",
					R.drawable.thumbnail_allende,
					R.raw.theme_allende,
					490,
					365)
					.setQuoteMinFontSize(31f)
					.setQuoteMaxFontSize(84f)
					.setQuoteLineSpacing(1f)
					.setQuotePaddingTop(135)
					.setQuotePaddingBottom(30)
					.setQuoteGravity(Gravity.CENTER).setAuthorGravity(Gravity.CENTER_HORIZONTAL)
					.setQuoteTypeface(Typeface.SANS_SERIF)
					.setQuoteTypefaceStyle(Typeface.BOLD)
	),
	/**
	 * One of two themes that change the font color from the default white to black; it sets a
	 * serif face and keeps the default NORMAL style.
	 */
	ASIMOV(
			new ThemeListItemBuilder("Asimov",
					R.drawable.thumbnail_asimov,
					R.raw.theme_asimov,
					580,
					380)
					.setQuoteMinFontSize(28f)
					.setQuoteMaxFontSize(90f)
					.setQuoteLineSpacing(1.2f)
					.setQuotePaddingTop(120)
					.setQuotePaddingBottom(35)
					.setQuoteGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT).setAuthorGravity(Gravity.LEFT)
					.setQuoteTypeface(Typeface.SERIF)
					.setFontColor(Color.BLACK)
	),
	/**
	 * BLACK and MELVILLE share face, style, gravity, caps and font range (29 to 68), and differ
	 * only in box height and top padding.
	 */
	BLACK(
			new ThemeListItemBuilder("Black",
					R.drawable.thumbnail_black,
					R.raw.theme_black,
					520,
					375)
					.setQuoteMinFontSize(29f)
					.setQuoteMaxFontSize(68f)
					.setQuotePaddingTop(90)
					.setQuotePaddingBottom(20)
					.setQuoteGravity(Gravity.CENTER).setAuthorGravity(Gravity.CENTER_HORIZONTAL)
					.setQuoteTypeface(Typeface.SANS_SERIF)
					.setQuoteTypefaceStyle(Typeface.BOLD)
					.setAllCaps(true)
	),
	/**
	 * The device-language check runs once, when the enum class is initialized, so a later language
	 * change in the same process does not alter this style; PURDY uses the same rule.
	 */
	BRONTE(
			new ThemeListItemBuilder("Bronte",
					R.drawable.thumbnail_bronte,
					R.raw.theme_bronte,
					580,
					390)
					.setQuoteMinFontSize(29f)
					.setQuoteMaxFontSize(95f)
					.setQuotePaddingTop(100)
					.setQuotePaddingBottom(65)
					.setQuoteGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT).setAuthorGravity(Gravity.LEFT)
					.setQuoteTypeface(Typeface.SERIF)
					.setQuoteTypefaceStyle(DeviceUtil.isDeviceLanguageJapanese() ? Typeface.NORMAL : Typeface.ITALIC)
	),
	/**
	 * This theme has the widest box and the largest maximum font size in the list, 615 and 105.
	 */
	CONRAD(
			new ThemeListItemBuilder("Conrad",
					R.drawable.thumbnail_conrad,
					R.raw.theme_conrad,
					615,
					410)
					.setQuoteMinFontSize(30f)
					.setQuoteMaxFontSize(105f)
					.setQuotePaddingTop(40)
					.setQuotePaddingBottom(15)
					.setQuoteGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT).setAuthorGravity(Gravity.LEFT)
					.setQuoteTypeface(Typeface.SANS_SERIF)
					.setQuoteTypefaceStyle(Typeface.BOLD)
	),
	/**
	 * A serif face is set but no style, so the builder default NORMAL applies.
	 */
	FINDLEY(
			new ThemeListItemBuilder("Findley",
					R.drawable.thumbnail_findley,
					R.raw.theme_findley,
					520,
					400)
					.setQuoteMinFontSize(29f)
					.setQuoteMaxFontSize(83f)
					.setQuotePaddingTop(90)
					.setQuotePaddingBottom(40)
					.setQuoteGravity(Gravity.CENTER).setAuthorGravity(Gravity.CENTER_HORIZONTAL)
					.setQuoteTypeface(Typeface.SERIF)
	),
	/**
	 * No setQuoteTypeface call follows, so the face created from the family name is kept, and the
	 * style stays at the default NORMAL.
	 */
	GIBSON(
			new ThemeListItemBuilder("Gibson",
					R.drawable.thumbnail_gibson,
					R.raw.theme_gibson,
					530,
					395)
					.setQuoteMinFontSize(30f)
					.setQuoteMaxFontSize(90f)
					.setQuoteLineSpacing(1.5f)
					.setQuotePaddingTop(85)
					.setQuotePaddingBottom(35)
					.setQuoteGravity(Gravity.CENTER).setAuthorGravity(Gravity.CENTER_HORIZONTAL)
                    .setCustomFontStyle("sans-serif-light")
	),
	MELVILLE(
			new ThemeListItemBuilder("Melville",
					R.drawable.thumbnail_melville,
					R.raw.theme_melville,
					520,
					435)
					.setQuoteMinFontSize(29f)
					.setQuoteMaxFontSize(68f)
					.setQuotePaddingTop(60)
					.setQuotePaddingBottom(20)
					.setQuoteGravity(Gravity.CENTER).setAuthorGravity(Gravity.CENTER_HORIZONTAL)
					.setQuoteTypeface(Typeface.SANS_SERIF)
					.setQuoteTypefaceStyle(Typeface.BOLD)
					.setAllCaps(true)
	),
	/**
	 * Line spacing of 0.88 is below 1, and the right padding of 150 replaces the not-set marker.
	 */
	MUNRO(
			new ThemeListItemBuilder("Munro",
					R.drawable.thumbnail_munro,
					R.raw.theme_munro,
					490,
					435)
					.setQuoteMinFontSize(29f)
					.setQuoteMaxFontSize(66f)
					.setQuoteLineSpacing(0.88f)
					.setQuotePaddingTop(50)
					.setQuotePaddingBottom(20)
					.setQuotePaddingRight(150)
					.setQuoteGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT).setAuthorGravity(Gravity.LEFT)
                    .setCustomFontStyle("sans-serif-light")
					.setAllCaps(true)

	),
	/**
	 * This is the only theme with right author gravity; its top padding of 195 on a box 285 high
	 * gives the largest padding and the smallest height in the list.
	 */
	PURDY(
			new ThemeListItemBuilder("Purdy",
					R.drawable.thumbnail_purdy,
					R.raw.theme_purdy,
					610,
					285)
					.setQuoteMinFontSize(29f)
					.setQuoteMaxFontSize(100f)
					.setQuoteLineSpacing(0.9f)
					.setQuotePaddingTop(195)
					.setQuotePaddingBottom(30)
					.setQuoteGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT).setAuthorGravity(Gravity.RIGHT)
					.setQuoteTypeface(Typeface.SERIF)
					.setQuoteTypefaceStyle(DeviceUtil.isDeviceLanguageJapanese() ? Typeface.NORMAL : Typeface.ITALIC)
	),
	/**
	 * The only theme that replaces the default logo resource, which it does alongside black text.
	 */
	WHITE(
			new ThemeListItemBuilder("White",
					R.drawable.thumbnail_white,
					R.raw.theme_white,
					505,
					460)
					.setQuoteMinFontSize(30f)
					.setQuoteMaxFontSize(80f)
					.setQuoteLineSpacing(1.1f)
					.setQuotePaddingTop(30)
					.setQuotePaddingBottom(50)
					.setQuotePaddingRight(165)
					.setQuoteGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT).setAuthorGravity(Gravity.LEFT)
					.setQuoteTypeface(Typeface.SERIF)
					.setFontColor(Color.BLACK)
					.setKoboLogoIcon(R.raw.photo_quote_kobo_logo_black)
	);


    /**
     * Each constant keeps its builder for the life of the process; the getters below can read its
     * private fields because the nested class is a member of this enum.
     */
    ThemeListItem(ThemeListItemBuilder builder) {
        mBuilder = builder;
    }

    /**
     * Marks a theme with no right padding. As a compile-time constant it already holds -1 when the
     * builder constructor reads it during constant creation; a non-constant static field would
     * still read 0 at that point.
     */
    public static final int QUOTE_PADDING_RIGHT_NOT_SET = -1;

	private ThemeListItemBuilder mBuilder;


	/**
	 * Each getter returns the builder field as it stood after class initialization; the adapter
	 * shows this name and the thumbnail, while getImageId gives the raw theme image.
	 */
	public String getThemeName() { return mBuilder.mThemeName; }

	public int getThumbnailImageId() { return mBuilder.mThumbnailId; }

	public int getImageId() { return mBuilder.mImageId; }

	public float getMinQuoteTextSize() { return mBuilder.mQuoteMinFontSize; }

	public float getMaxQuoteTextSize() { return mBuilder.mQuoteMaxFontSize; }

	/**
	 * Width and height come only from the constructor arguments, and no setter changes them.
	 */
	public int getQuoteTextWidth() { return mBuilder.mQuoteWidth; }

	public int getQuoteTextHeight() { return mBuilder.mQuoteHeight; }

	public int getQuotePaddingTop() { return mBuilder.mQuotePaddingTop; }

	public int getQuotePaddingBottom() { return mBuilder.mQuotePaddingBottom; }

	/**
	 * Returns QUOTE_PADDING_RIGHT_NOT_SET (-1) for every theme except MUNRO (150) and WHITE (165).
	 */
	public int getQuotePaddingRight() { return mBuilder.mQuotePaddingRight; }

	public int getFontColor() { return mBuilder.mFontColor; }

	public int getQuoteGravity() { return mBuilder.mQuoteGravity; }

	public Typeface getQuoteTypeface() { return mBuilder.mQuoteTypeface; }

	/**
	 * A style constant such as Typeface.BOLD, kept apart from the face returned by
	 * getQuoteTypeface and not applied to it here.
	 */
	public int getTypefaceStyle() { return mBuilder.mQuoteTypefaceStyle; }

	public int getKoboLogoId(){ return mBuilder.mKoboLogoId; }

    public int getAuthorGravity(){ return mBuilder.mAuthorGravity; }

	public boolean getAllCaps(){ return mBuilder.mAllCaps; }

	public float getLineSpacing(){return mBuilder.mQuoteLineSpacing; }

	/**
	 * A mutable holder whose setters return this for chaining; being private, it is configured
	 * only by the constants above.
	 */
	private static class ThemeListItemBuilder{

		private String mThemeName;
		private int mThumbnailId;
		private int mImageId;
		private int mQuoteWidth;
		private int mQuoteHeight;
		private int mQuotePaddingTop;
		private int mQuotePaddingBottom;
		private int mQuotePaddingRight;
		private int mQuoteGravity, mAuthorGravity;
		private Typeface mQuoteTypeface;
		private int mQuoteTypefaceStyle;
		private boolean mAllCaps;
		private float mQuoteMinFontSize;
		private float mQuoteMaxFontSize;
		private int mFontColor;
		private float mQuoteLineSpacing;
        private int mKoboLogoId;

		/**
		 * Only the name, the resources and the box size are required; each other field starts from
		 * a value that a setter may replace.
		 */
		public ThemeListItemBuilder(String themeName, int thumbnailId, int imageId, int quoteWidth, int quoteHeight) {
			mThemeName = themeName;

			mThumbnailId = thumbnailId;
			mImageId = imageId;

			mQuoteWidth = quoteWidth;
			mQuoteHeight = quoteHeight;

            // Set default values and make QuoteTypeface always have a value
            this.mQuotePaddingTop = 0;
            this.mQuotePaddingBottom = 0;
            // The -1 marker tells a theme without right padding apart from one that asks for 0.
            this.mQuotePaddingRight = QUOTE_PADDING_RIGHT_NOT_SET;
            this.mQuoteGravity = Gravity.LEFT;
            this.mAuthorGravity = Gravity.LEFT;
            this.mQuoteTypeface = Typeface.SANS_SERIF;
            this.mQuoteTypefaceStyle = Typeface.NORMAL;
			this.mAllCaps = false;

            // Default min and max font size
            this.mQuoteMinFontSize = 30f;
            // Every theme above sets both the minimum and the maximum, so these defaults apply
            // only to a constant that skips those setters.
            this.mQuoteMaxFontSize = 45f;

            // ASIMOV and WHITE are the only themes that replace this white.
            this.mFontColor = Color.WHITE;

            // Line spacing
            mQuoteLineSpacing = 1f;
            mKoboLogoId = R.raw.photo_quote_kobo_logo;
		}

		public ThemeListItemBuilder setQuotePaddingTop(int quotePaddingTop) {
			mQuotePaddingTop = quotePaddingTop;
			return this;
		}

		public ThemeListItemBuilder setQuotePaddingBottom(int quotePaddingBottom) {
			mQuotePaddingBottom = quotePaddingBottom;
			return this;
		}

		public ThemeListItemBuilder setQuotePaddingRight(int quotePaddingRight) {
			mQuotePaddingRight = quotePaddingRight;
			return this;
		}

		public ThemeListItemBuilder setQuoteGravity(int quoteGravity) {
			mQuoteGravity= quoteGravity;
			return this;
		}

		public ThemeListItemBuilder setAuthorGravity(int authorGravity) {
			mAuthorGravity = authorGravity;
			return this;
		}

		public ThemeListItemBuilder setFontColor(int fontColor) {
			mFontColor = fontColor;
			return this;
		}

		/**
		 * Nothing checks that the minimum stays at or below the maximum; each theme above passes a
		 * smaller minimum, for example 30 and 99 for KOBO.
		 */
		public ThemeListItemBuilder setQuoteMinFontSize(float minQuoteFontSize) {
			mQuoteMinFontSize = minQuoteFontSize;
			return this;
		}

		public ThemeListItemBuilder setQuoteMaxFontSize(float maxQuoteFontSize) {
			mQuoteMaxFontSize = maxQuoteFontSize;
			return this;
		}

		public ThemeListItemBuilder setQuoteLineSpacing(float quoteLineSpacing){
			mQuoteLineSpacing = quoteLineSpacing;
			return this;
		}

		public ThemeListItemBuilder setAllCaps(boolean allCaps){
			mAllCaps = allCaps;
			return this;
		}

		/**
		 * setCustomFontStyle writes the same field, so whichever of the two runs last decides the
		 * face.
		 */
		public ThemeListItemBuilder setQuoteTypeface(Typeface quoteTypeface) {
			mQuoteTypeface = quoteTypeface;
			return this;
		}

		public ThemeListItemBuilder setQuoteTypefaceStyle(int quoteTypefaceStyle) {
            this.mQuoteTypefaceStyle = quoteTypefaceStyle;
			return this;
		}

        /**
         * The created face always uses NORMAL; bold or italic comes only from the separate style
         * field, which GIBSON and MUNRO leave at NORMAL.
         */
        public ThemeListItemBuilder setCustomFontStyle(String fontToLoad){
            Typeface customTypeface = Typeface.create(fontToLoad, Typeface.NORMAL);

            // if no such font existed, fail silently and revert to Sans
            if(customTypeface == null)
                customTypeface = Typeface.SANS_SERIF;

            this.mQuoteTypeface = customTypeface;
            return this;
        }

        /**
         * Only WHITE calls this; every other theme keeps the logo set in the constructor.
         */
        public ThemeListItemBuilder setKoboLogoIcon(int resourceId){
            mKoboLogoId = resourceId;
            return this;
        }
    }
}
