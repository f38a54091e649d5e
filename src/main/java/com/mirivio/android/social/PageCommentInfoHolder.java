/*
 * Holds the volume, chapter, page and percentage range of the page being commented on, as a single
 * shared instance. set fills these fields and opens the holder. reset only marks it closed and
 * keeps the fields, so getCommentsForPage returns null and removeComment does nothing until set is
 * called again. createNewComment, sortComments and cleanComments still use the last stored values.
 * Comments are read from and cleaned in CommentPageMap's per-page cache through
 * SocialContentProvider.
 */
package com.mirivio.android.social;

import android.content.Intent;

import com.mirivio.android.Application;
import com.mirivio.android.btb.notes.CommentsComparator;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.reading.data.ChapterSocialReadingDataUpdateHandler;
import com.mirivio.android.reading.data.CommentPageMap;
import com.mirivio.android.util.EPubUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PageCommentInfoHolder {
	public static final PageCommentInfoHolder INSTANCE = new PageCommentInfoHolder();

	/**
	 * Starts false, so before the first set the holder reads page 0 with a null volume.
	 */
	private boolean closed;

	private Volume volume;
	private int chapterNumber;
	private int pageNumber;
	private double startPercentage;
	private double endPercentage;

	private PageCommentInfoHolder() {

	}

	public void set(Volume volume, int chapterNumber, int pageNumber, double startPercentage, double endPercentage) {
		this.volume = volume;
		this.chapterNumber = chapterNumber;
		this.pageNumber = pageNumber;
		this.startPercentage = startPercentage;
		this.endPercentage = endPercentage;
		closed = false;
	}

	public void reset() {
		closed = true;
	}

	public Map<String, Comment> getCommentsForPage() {
		return closed ? null : CommentPageMap.INSTANCE.getCommentsForPage(pageNumber);
	}

	public Comment createNewComment(String commentText) {
		// A null parent comment makes this a top-level comment rather than a reply.
		return SocialContentProvider.getInstance().createComment(commentText, null, volume, chapterNumber, startPercentage, endPercentage);
	}

	public void removeComment(Comment comment) {
		if (!closed) {
			Map<String, Comment> cachedComments = CommentPageMap.INSTANCE.getCommentsForPage(pageNumber);
			// The update broadcast is sent only when clean-up reports a positive count.
			if (SocialContentProvider.getInstance().cleanUpComments(cachedComments, comment.getVolumeID(), comment.getChapterPath()) > 0) {
				// Alert views that social data updated
				Intent intent = new Intent(ChapterSocialReadingDataUpdateHandler.SOCIAL_DATA_UPDATED_ACTION);
				// Restricting the package keeps the broadcast inside this app.
				intent.setPackage(Application.getContext().getPackageName());
				Application.getContext().sendBroadcast(intent);
			}
		}
	}

	public void sortComments(List<Comment> comments) {
		Collections.sort(comments, new CommentsComparator(chapterNumber, startPercentage, true));
	}

	public int cleanComments(Map<String, Comment> cachedComments) {
		// Needs set to have been called first; chapterNumber indexes the chapters in reading
		// order.
		String fullPath = volume.getEPubInfo().getEPubItems().getChaptersInReadingOrder().getEPubItem(chapterNumber).getFullPath();
		String chapterPath = EPubUtil.getInstance().getChapterContentPathFromFullPath(fullPath, volume.getId());
		return SocialContentProvider.getInstance().cleanUpComments(cachedComments, volume.getId(), chapterPath);
	}

}
