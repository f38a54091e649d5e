/*
 * Extends the reading debug text with the current chapter's file name, page start and end
 * percentages, and extra chapter details when the viewer is an EPub3Viewer. It also lists the
 * current page's top-level comments, each followed by its replies. The chapter number from the
 * viewer's location delegate is used as an index into the volume's reading-order chapter list.
 * That list is built from the spine or NCX the first time it is requested.
 */
package com.mirivio.android.reading;

import com.mirivio.android.content.Comment;
import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.common.AbstractReadingDebugDialog;
import com.mirivio.android.reading.common.CurrentChapterLocationDelegate;
import com.mirivio.android.reading.data.CommentPageMap;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.util.EPubUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class EPubReadingDebugDialog extends AbstractReadingDebugDialog {

    public EPubReadingDebugDialog(AbstractContentViewer epubViewer, Volume volume) {
        super(epubViewer, volume);
    }

    @Override
    protected void appendDebugText(StringBuilder sb) {
        // The base text is written first, so these lines follow it.
        super.appendDebugText(sb);

        CurrentChapterLocationDelegate chapterLocationDelegate = viewer.getCurrentChapterLocationDelegate();
        // The delegate's chapter number is taken as a position in reading order, so it must lie
        // within the reading-order list's bounds.
        String currentChapterFullPath = volume.getEPubInfo().getEPubItems().getChaptersInReadingOrder().getEPubItem(chapterLocationDelegate.getChapterNumber()).getFullPath();
        String currentChapterFileName = EPubUtil.getInstance().getChapterContentPathFromFullPath(currentChapterFullPath, volume.getId());
        sb.append("ChapterFileName: ").append(currentChapterFileName).append("\n");
        sb.append("Page Start Percentage: ").append(chapterLocationDelegate.getCurrentPageStartPercentage()).append("\n");
        sb.append("Page End Percentage: ").append(chapterLocationDelegate.getCurrentPageEndPercentage()).append("\n");

        // Only EPub3Viewer exposes the webview writing mode and the current chapter item.
        if (viewer instanceof EPub3Viewer) {
            EPub3Viewer epub3Viewer = (EPub3Viewer) viewer;

            sb.append("Chapter Writing Mode: ").append(epub3Viewer.getWebviewController().getWritingMode()).append("\n");

            sb.append("media-type: ").append(epub3Viewer.getCurrentChapterEPubItem().getMediaType()).append("\n");
            sb.append("is Image?: ").append(epub3Viewer.getCurrentChapterEPubItem().isImage(false)).append("\n");
            sb.append("is SVG?: ").append(epub3Viewer.getCurrentChapterEPubItem().isSVG(false)).append("\n");
            sb.append("is Image/SVG wrapped in Xhtml chapter?: ").append(epub3Viewer.getCurrentChapterEPubItem().isImageWrappedInXhtmlChapter()).append("\n");
        }

        sb.append("\n");

        // A null map means the page has no comment entry, and the whole comment section is
        // skipped.
        Map<String, Comment> comments = CommentPageMap.INSTANCE.getCommentsForPage(chapterLocationDelegate.getCurrentPageNumber());
        if (comments != null) {
            sb.append("Top Level Comments: ").append(comments.size()).append("\n");
            
            for (Map.Entry<String, Comment> entry : comments.entrySet()) {
                Comment comment = entry.getValue();
                sb.append("Comment: ").append(comment.getCloudId()).append(":").append(comment.getText()).append("\n");
                
                SocialContentProvider social = SocialContentProvider.getInstance();
                // Makes one provider call per top-level comment; -1L and 1 are passed as given,
                // and each reply is written indented under its parent.
                LinkedHashMap<String,Comment> result = social.getRepliesToComment(comment.getVolumeID(), comment.getChapterPath(),
                        comment.getLocalId(), -1L, 1);
                for(Comment reply : result.values()){
                    sb.append("\t").append("Reply: ").append(reply.getCloudId()).append(":").append(reply.getText()).append("\n");
                }
            }
        }

    }
}
