/*
 * Holds a quote to share from a volume: either a free text selection with its chapter title or a
 * saved Highlight, plus a flag choosing between a direct Facebook post and the generic share
 * chooser. share() makes sure the Volume is present, loading it by id through
 * SaxLiveContentProvider when it is missing. innerShare then picks the Facebook path or the
 * ShareHelper path and records analytics. The object is Parcelable, but only the volume id is
 * written, so a restored instance has no Volume until share() loads it.
 */
package com.mirivio.android.share;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.social.facebook.FacebookHelper;

public class ShareableQuote implements Parcelable {
	private boolean mShareToFacebook;
	private String mSelectionText;
	private Highlight mHighlight;
	/**
	 * Kept apart from mVolume because parceling writes only the id, so it is all a restored
	 * instance has to find its volume.
	 */
	private String mVolumeId;
	private Volume mVolume;
	private String mChapterTitle;
	
	/**
	 * Selection form: mHighlight stays null, which makes getBasicTextToShare and both share paths
	 * use mSelectionText.
	 */
	public ShareableQuote(Volume volume, String chapterTitle, String selectionText, boolean shareToFacebook) {
		setVolume(volume);
		mSelectionText = selectionText;
		mShareToFacebook = shareToFacebook;
		mChapterTitle = chapterTitle;
	}

	/**
	 * Highlight form: mSelectionText and mChapterTitle stay null.
	 */
	public ShareableQuote(Volume volume, Highlight highlight, boolean shareToFacebook) {
		setVolume(volume);
		mHighlight = highlight;
		mShareToFacebook = shareToFacebook;
	}

	/**
	 * The volume must be non-null, because its id is read at once.
	 */
	private void setVolume(Volume volume) {
		mVolume = volume;
		mVolumeId = volume.getId();
	}
	
	public void share(final Activity activity) {
		// Both public constructors set mVolume through setVolume, so it is null here only for an
		// instance rebuilt from a Parcel.
		if (mVolume == null) {
			new AsyncResultTask<Volume>() {
				@Override
				protected Volume createResult() {
					return (Volume) SaxLiveContentProvider.getInstance().getLocalContent(mVolumeId);
				}
				
				@Override
				protected void onPostExecute(Volume result) {
					mVolume = result;
					innerShare(activity);
				};
			}.submit();
		} else {
			innerShare(activity);
		}
	}
	
	public String getBasicTextToShare() {
		// A set highlight takes priority over the selection text.
		return mHighlight != null ? mHighlight.getHighlightText() : mSelectionText;
	}
	
	/**
	 * Will not cause a DB hit, can return null.
	 */
	public Volume getVolumeIfSet() {
		return mVolume;
	}
	
	public String getVolumeId() {
		return mVolumeId;
	}

	public boolean getShareToFacebook() {
		return mShareToFacebook;
	}

	private void innerShare(Activity activity) {
		if (mShareToFacebook) {
			shareToFacebook(activity);
		} else {
			shareThroughIntent(activity);
		}
	}
	
	private void shareToFacebook(Activity activity) {
		if (mHighlight != null) {
			FacebookHelper.postHighlightToWall(activity, mVolume, mHighlight);
			Analytics.trackTextQuoteShare(mVolume, "FacebookDirectShare");
		} else {
			FacebookHelper.postHighlightToWall(activity, mVolume, mSelectionText);
			Analytics.trackTextQuoteShare(mVolume, "FacebookDirectShare");
		}
	}

	private void shareThroughIntent(Activity activity) {
		if (mHighlight != null) {
			ShareHelper.INSTANCE.shareHighlight(activity, mVolume, mHighlight);
			Analytics.trackTextQuoteShare(mVolume, "GenericShare");
		} else {
			ShareHelper.INSTANCE.shareSelection(activity, mVolume, mSelectionText, mChapterTitle);
			Analytics.trackTextQuoteShare(mVolume, "GenericShare");
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in the Parcel constructor. The boolean is
		// stored as 1 or 0, and the Volume object itself is not written.
		out.writeInt(mShareToFacebook ? 1 : 0);
		out.writeString(mSelectionText);
		out.writeSerializable(mHighlight);
		out.writeString(mVolumeId);
		out.writeString(mChapterTitle);
	}

	public static final Parcelable.Creator<ShareableQuote> CREATOR = new Parcelable.Creator<ShareableQuote>() {
		@Override
		public ShareableQuote createFromParcel(Parcel in) {
			return new ShareableQuote(in);
		}

		@Override
		public ShareableQuote[] newArray(int size) {
			return new ShareableQuote[size];
		}
	};

	private ShareableQuote(Parcel in) {
		// Reads the fields back in the order writeToParcel wrote them, leaving mVolume null so
		// that share() loads it by id.
		mShareToFacebook = in.readInt() == 1;
		mSelectionText = in.readString();
		mHighlight = (Highlight) in.readSerializable();
		mVolumeId = in.readString();
		mChapterTitle = in.readString();
	}
}
