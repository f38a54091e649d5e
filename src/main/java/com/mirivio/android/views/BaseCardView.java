/*
 * Abstract card that shows one Content item with a cover, title, author line and two buttons, and
 * leaves the click actions to subclasses. The constructor inflates the layout into the card and
 * keeps its child views. setData then binds a Content: it attaches the listeners, formats the
 * author and loads the cover through the image filler, falling back to a default cover bitmap.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.garridex.readerlibrary.util.ImageViewFiller;
import com.mirivio.android.content.Content;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.screens.home.DefaultCachingImageLoader;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

public abstract class BaseCardView extends FrameLayout {
    public Content mContent;
    protected ImageView mImageView;
    protected TextView mTitleView;
    protected TextView mAuthorView;
    protected TextView mPostiveButton;
    protected TextView mNegativeButton;
    protected View mButtonDivider;
    /**
     * Loads covers through the default caching image loader at the highest download priority.
     */
    protected ImageViewFiller mImageFiller;


    public BaseCardView(Context context) {
        super(context);

        inflate(getContext(), R.layout.next_read_card, this);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mImageView = (ImageView) findViewById(R.id.next_read_bookcoverIcon);
        mTitleView = (TextView) findViewById(R.id.next_read_title);
        mAuthorView = (TextView) findViewById(R.id.next_read_author);
        mPostiveButton = (TextView) findViewById(R.id.next_read_start_reading);
        mNegativeButton = (TextView) findViewById(R.id.next_read_read_later);
        // Replaces whatever text the layout gives the negative button, so subclasses start with
        // this label.
        mNegativeButton.setText(R.string.add);
        mButtonDivider = findViewById(R.id.button_divider);
        mImageFiller = new ImageViewFiller(DefaultCachingImageLoader.getDefaultInstance(), ImageDownloadPriority.HIGHEST);
    }

    abstract protected OnClickListener getCoverClickListener();

    abstract protected OnClickListener getPositiveButtonClickListener();

    abstract protected OnClickListener getNegativeButtonClickListener();

    /**
     * The author, cover image and title all use the cover listener. Its getter is called once per
     * view, so a subclass that returns a new listener on each call gives each view its own
     * instance.
     */
    protected void setClickListeners() {
        mAuthorView.setOnClickListener(getCoverClickListener());
        mImageView.setOnClickListener(getCoverClickListener());
        mTitleView.setOnClickListener(getCoverClickListener());
        mPostiveButton.setOnClickListener(getPositiveButtonClickListener());
        mNegativeButton.setOnClickListener(getNegativeButtonClickListener());

    }

    public boolean setData(Content content) {
        // Null content returns false and leaves every view and mContent unchanged.
        if (content == null) {
            return false;
        }
        // Listeners are set again on every bind, which replaces those left from a previous
        // Content.
        setClickListeners();
        setTag(content.getId());
        mContent = content;
        mTitleView.setText(content.getDisplayTitle());
        String author = content.getAuthor();
        // With an empty author, the author view is cleared.
        if (!TextUtils.isEmpty(author)) {
            // The author is inserted into a localized format string, and then that author text is
            // highlighted in serif, italic unless the device language is Japanese.
            SpannableString text = new SpannableString(getContext().getString(R.string.information_page_overview_by, author));
            StringUtil.HighlightTextParams params = new StringUtil.HighlightTextParams(
                    DeviceUtil.isDeviceLanguageJapanese() ? Typeface.NORMAL : Typeface.ITALIC)
                    .font("serif");
            StringUtil.INSTANCE.highlightText(text, new String[]{author}, params);
            mAuthorView.setText(text);
        } else {
            mAuthorView.setText("");
        }
        String coverUrl = mContent.getImageId();
        if (coverUrl != null) {
            // The image ID is wrapped as a Cover-type config only to build the cache key for the
            // filler.
            ImageConfig config = new ImageConfig(coverUrl, ImageType.Cover);
            boolean loaded = mImageFiller.fillImageView(mImageView, Cache.getImageConfigCacheKey(config), null);
            if (!loaded) {
                // This is the same fallback used for content that has no image ID.
                mImageView.setImageBitmap(Cache.getDefaultCoverImage(getContext()));
            }
        } else {
            mImageView.setImageBitmap(Cache.getDefaultCoverImage(getContext()));
        }

        // Returns true only when non-null content was bound.
        return true;
    }


}
