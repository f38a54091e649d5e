/*
 * Fills the home header carousel with items related to one chosen content. That content is set
 * through setRelatedToContent and must be set before populateContent or onMoreClick runs, since
 * both read its id. The subtitle reads "similar to" the content's title, or its publication name
 * for a magazine, with that name highlighted. Tapping a magazine opens a slide-out web store page,
 * and any other type opens an information page. 'More' opens RelatedReadsActivity with the content
 * id and the subtitle text.
 */
package com.mirivio.android.screens.home;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.ContentViewClickListener;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.RelatedReading;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.RelatedReadingProvider;
import com.mirivio.android.relatedreading.RelatedReadsActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.StringUtil;

import java.util.List;

public class RelatedReadsCarousel extends HeaderCarousel<RelatedReading> {

    private Content mRelatedToContent;

    public RelatedReadsCarousel(final Activity activity, final ViewGroup container) {
        super(activity, container);
    }

    @Override
    public boolean canShow() {
        // The related content is checked first, so a carousel with contents but no related content
        // still reports that it cannot be shown.
        return mRelatedToContent != null && super.canShow();
    }

    public void setRelatedToContent(final Content mRelatedToContent) {
        this.mRelatedToContent = mRelatedToContent;
    }

    @Override
    protected ContentViewClickListener createListItemClickListener(final Content content) {
        return new ContentViewClickListener(content) {
            @Override
            public void onContentViewClicked(final Content content, final View v) {
                // Magazines are cast to read their publication name and go to the slide-out web
                // store page instead of starting the information page intent.
                if (content.getType() == ContentType.Magazine) {
                    NavigationHelper.INSTANCE.launchSlideoutWebStoreInformationPage(mActivity, content.getId(), content.getType(), content.getSlug(),
                            ((Magazine)content).getPublicationName(), -1, AnalyticsConstants.AnalyticPageView.NEW_HOME.getUrl(), AnalyticsConstants.Origin.RelatedReads);
                } else {
                    final Intent intent = NavigationHelper.INSTANCE.createInformationPageIntent(mActivity,
                            content.getId(), content.getType(),
                            AnalyticsConstants.AnalyticPageView.NEW_HOME.getUrl(),
                            AnalyticsConstants.Origin.RelatedReads);
                    mActivity.startActivity(intent);
                }
            }
        };
    }

    @Override
    protected void setTitleText() {
        mTitle.setText(R.string.related_reads);
    }

    /**
     * Updates the subtitle with {@link #mRelatedToContent}'s properties.
     */
    @Override
    protected void setSubtitleText() {
        if (mRelatedToContent != null) {
            String title;

            if (mRelatedToContent instanceof Magazine) {
                title = ((Magazine) mRelatedToContent).getPublicationName();
            } else {
                title = mRelatedToContent.getTitle();
            }

            // A null or empty title leaves the subtitle text unchanged, so text from an earlier
            // call can remain.
            if (!TextUtils.isEmpty(title)) {
                String text = mSubtitle.getResources().getString(R.string.similar_to, title);

                SpannableString defaultSpannedText = new SpannableString(text);
                // The highlight parameters differ only by device language: 0 when Japanese, 2
                // otherwise.
                final StringUtil.HighlightTextParams defaultParams = new StringUtil.HighlightTextParams(DeviceUtil.isDeviceLanguageJapanese() ? 0 : 2);
                StringUtil.INSTANCE.highlightText(defaultSpannedText, new String[]{title}, defaultParams);

                mSubtitle.setText(defaultSpannedText);
            }
        }
    }

    @Override
    protected Content getContent(final RelatedReading relatedReading) {
        return relatedReading.getContent();
    }

    @Override
    protected void onMoreClick() {
        final Intent relatedReads = new Intent(mActivity, RelatedReadsActivity.class);
        relatedReads.putExtra("ContentID", mRelatedToContent.getId());
        // The "Title" extra is the subtitle as currently shown, that is, the whole "similar to"
        // sentence, not the bare content title.
        relatedReads.putExtra("Title", mSubtitle.getText().toString());
        mActivity.startActivity(relatedReads);
    }

    @Override
    protected void populateContent(CarouselContentsFilter<RelatedReading> filter) {
        // The request grows with the filter's size because filterContents may drop items. For
        // example, a filter of size 4 asks for 19 items, and no filter asks for 15.
        final int numToLoad = (filter != null ? filter.size() : 0) + 15; // getting more as some will be filtered out.
        List<RelatedReading> relatedReads = RelatedReadingProvider.getInstance().getRelatedReadingItems(mRelatedToContent.getId(),
                numToLoad, RelatedReadingProvider.ExpiryType.TYPE_7_DAYS, true);

        setCarouselContents(relatedReads);
        filterContents(filter);
    }

}
