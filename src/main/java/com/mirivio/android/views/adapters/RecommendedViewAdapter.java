/*
 * Shows recommended titles in a grid or list with an optional banner row at position 0, and keeps
 * a list of Recommendation objects next to the displayed content. The banner's text and buttons
 * depend on the thank-you flag, the continue flag and whether any items are loaded.
 * Recommendations are matched to rows by id, which drives the removal dialog and the rating count,
 * and by index when a row is removed.
 */
package com.mirivio.android.views.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.screens.StoreGridViewAdapter;
import com.mirivio.android.screens.TabViewType;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.CoverItemType;
import com.mirivio.android.ui.LibraryBookCoverItemView;
import com.mirivio.android.views.adapters.viewholder.GenericViewHolder;

import java.util.ArrayList;
import java.util.List;

public class RecommendedViewAdapter extends StoreGridViewAdapter {

	/**
	 * mShowHeader decides whether the banner row exists, mShowThankYouHeader picks which banner
	 * variant is bound, and mShowContinue only relabels the taste-profile button.
	 */
	private boolean				mShowHeader, mShowThankYouHeader,
			mShowContinue;
	/**
	 * remove(position) drops the entry at the same index as the data row, so entry i here is
	 * expected to belong to data item i.
	 */
	private List<Recommendation> mRecommendations = new ArrayList<Recommendation>();

	public RecommendedViewAdapter(Activity activity) {
		super(activity);
	}

	@Override
	public boolean useHeader() {
		return mShowHeader;
	}

	@Override
	public GenericViewHolder onCreateHeaderViewHolder(ViewGroup parent) {

		View v = mActivity.getLayoutInflater().inflate(
				R.layout.recommendations_banner, parent, false);
		return new GenericViewHolder<>(v);

	}

	@Override
	protected CoverItemType getCoverItemType(
			ContentHolderInterface<Content> content) {
		// Every item gets the REC cover type, whatever its content type, unlike the base rule that
		// maps magazines and everything else separately.
		return CoverItemType.REC;
	}

	@Override
	public void onBindHeader(GenericViewHolder holder) {
		View v = holder.getView();
		View dismissBanner = v.findViewById(R.id.dismiss);

		// The thank-you variant always hides the dismiss button, because its primary button
		// already leads away or closes the banner.
		if (mShowThankYouHeader) {
			// there is a chance that recs will be empty when the banner shows
			// to
			// the user, but
			// after re-syncing there will be valid results.

			TextView primary = (TextView) v
					.findViewById(R.id.launch_taste_profile);

			// With no items loaded, the primary button sends the user to the store instead of
			// closing the banner.
			if (getDataItemCount() == 0) {
				((TextView) v.findViewById(R.id.title_text))
						.setText(R.string.recommendations_banner_title_thanks_none_found);

				((TextView) v.findViewById(R.id.summary_text))
						.setText(R.string.recommendations_banner_summary_none_found);

				primary.setText(R.string.recommendations_banner_browse_store);

				primary.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NavigationHelper.INSTANCE.goToStore(mActivity);
					}
				});

			} else {
				((TextView) v.findViewById(R.id.title_text))
						.setText(R.string.recommendations_banner_thank_you_title);

				((TextView) v.findViewById(R.id.summary_text))
						.setText(R.string.recommendations_banner_thank_you_summary);

				primary.setText(R.string.close);
				primary.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setShowHeader(false);
					}
				});
			}

			dismissBanner.setVisibility(View.GONE);
		} else {
			// With no recommendations there is nothing to go back to, so the dismiss button is
			// hidden and only the taste-profile button remains.
			if (getDataItemCount() == 0) {
				((TextView) v.findViewById(R.id.title_text))
						.setText(R.string.recommendations_banner_get_personalized_title);

				((TextView) v.findViewById(R.id.summary_text))
						.setText(R.string.recommendations_banner_you_have_no_recs);

				dismissBanner.setVisibility(View.GONE);
			} else {
				((TextView) v.findViewById(R.id.title_text))
						.setText(R.string.recommendations_banner_title);

				((TextView) v.findViewById(R.id.summary_text))
						.setText(R.string.recommendations_taste_profile_banner_summary);

				dismissBanner.setVisibility(View.VISIBLE);
				dismissBanner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setShowHeader(false);
					}
				});
			}

			TextView launchTasteProfile = (TextView) v
					.findViewById(R.id.launch_taste_profile);

			// The continue flag changes only the label; the click below still opens the taste
			// profile.
			if (mShowContinue) {
				launchTasteProfile.setText(R.string.continue_text);
			}

			launchTasteProfile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					NavigationHelper.INSTANCE.goToTasteProfileQuestionActivity(mActivity);

					// A stored answer count above zero marks the user as returning; zero or less
					// is logged as starting.
					if (SettingsProvider.IntPrefs.SETTINGS_NUM_TASTE_PROFILE_QUESTIONS_ANSWERED
							.get() > 0) {
						Analytics
								.trackEvent(AnalyticsConstants.AnalyticEvent.TASTE_PROFILE_REMINDER_RETURNING);
					} else {
						Analytics
								.trackEvent(AnalyticsConstants.AnalyticEvent.TASTE_PROFILE_REMINDER_STARTING);
					}
				}
			});

		}
	}

	@Override
	public void onBindItem(final GenericViewHolder holder,
			final ContentHolderInterface<Content> item) {
		super.onBindItem(holder, item);

		LibraryBookCoverItemView view = (LibraryBookCoverItemView) holder
				.getView();

		// The remove control is null when the inflated layout has none, so no listener is set
		// then.
		if (view.getViewHolder().removeRecommendation != null) {
			view.getViewHolder().removeRecommendation
					.setOnClickListener(new View.OnClickListener() {
						// get the recommendation which matches the item, then
						// pop up
						// the dialog
						@Override
						public void onClick(View v) {

							Recommendation recommendationNeedingRemoval = null;
							// The scan has no break, so if several recommendations share the
							// item's id, the last one is chosen; with no match no dialog appears.
							for (Recommendation recommendation : mRecommendations) {
								if (TextUtils.equals(recommendation.getId(),
										item.getId())) {
									recommendationNeedingRemoval = recommendation;
								}
							}

							if (recommendationNeedingRemoval != null) {
								DialogFactory.getRemoveRecommendationsDialog(
										mActivity,
										recommendationNeedingRemoval).show(
										mActivity);
							}
						}
					});
		}

		// Here the first recommendation with the same id supplies the rating count; items with no
		// match keep whatever count the view already had.
		for (Recommendation recommendation : mRecommendations) {
			if (TextUtils.equals(recommendation.getId(), item.getId())) {
				view.setNumRatings(recommendation.getNumRatings());
				break;
			}
		}
	}

	@Override
	public void setViewType(TabViewType viewType) {
		mViewType = viewType;
		notifyDataSetChanged();
	}

	@Override
	public TabViewType getViewType() {
		return mViewType;
	}

	/**
	 * The flag is set before notifying so the item count already includes or excludes the banner;
	 * shouldAdjust is false because 0 is the banner's own row, not a data index.
	 */
	public void setShowHeader(boolean show) {
		mShowHeader = show;
		if (show) {
			notifyItemInserted(0, false);
		}
		else {
			notifyItemRemoved(0, false);
		}
	}

	public void setShowThankYouHeader(boolean showThankYouHeader) {
		mShowThankYouHeader = showThankYouHeader;
	}

	public void setShowContinue(boolean showContinue) {
		mShowContinue = showContinue;
		// Refreshes row 0 so a visible banner rebinds with the new label.
		notifyItemChanged(0, false);
	}

	@Override
	protected ContentHolderInterface<Content> remove(int position) {
		// Removing here first keeps both lists the same length, so later indices stay aligned.
		mRecommendations.remove(position);
		return super.remove(position);
	}

	@Override
	public void clear() {
		super.clear();
		mRecommendations.clear();
	}

	public void addAllRecs(List<Recommendation> recommendations) {

		// The caller's list becomes the adapter's own list, and each recommendation's content is
		// appended in order, so index i in both lists refers to the same title when the data
		// starts empty.
		mRecommendations = recommendations;

		for (Recommendation recommendation : recommendations) {
			add(recommendation.getContent());
		}

		notifyDataSetChanged();
	}

	@Override
	protected String getScreen() {
		// The screen name and origin are returned to the parent adapter to tag analytics for this
		// tab.
		return AnalyticsConstants.AnalyticPageView.LIBRARY_RECOMMENDED
				.getUrl();
	}

	@Override
	protected AnalyticsConstants.Origin getOrigin() {
		return AnalyticsConstants.Origin.Recommendations;
	}
}
