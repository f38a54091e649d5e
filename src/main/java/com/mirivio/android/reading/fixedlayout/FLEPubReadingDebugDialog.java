/*
 * Adds fixed-layout details to the reading debug text. These are the content paths of the current
 * spread's left and right pages and the volume's SMIL and media flags, appended after the base
 * class's text.
 */
package com.mirivio.android.reading.fixedlayout;

import com.mirivio.android.content.Volume;
import com.mirivio.android.reading.common.AbstractReadingDebugDialog;
import com.mirivio.android.util.EPubUtil;

public class FLEPubReadingDebugDialog extends AbstractReadingDebugDialog {

    private AbstractFLEPubViewer viewer;

    public FLEPubReadingDebugDialog(AbstractFLEPubViewer viewer, Volume volume) {
        super(viewer, volume);
        this.viewer = viewer;
    }

    @Override
    protected void appendDebugText(StringBuilder builder) {
        super.appendDebugText(builder);

        int spreadNumber = viewer.getCurrentSpreadNumber();
        String leftChapterExternal =  viewer.getChapterPath(spreadNumber, false);
        String leftChapter;
        // If turning the full path into a content path throws StringIndexOutOfBoundsException, the
        // full path is shown unchanged. The same is done for the right page.
        try {
            leftChapter = EPubUtil.getInstance().getChapterContentPathFromFullPath(leftChapterExternal,volume.getId());
        } catch (StringIndexOutOfBoundsException e) {
            leftChapter = leftChapterExternal;
        }
        String rightChapterExternal =  viewer.getChapterPath(spreadNumber, true);
        String rightChapter;
        try {
            rightChapter = EPubUtil.getInstance().getChapterContentPathFromFullPath(rightChapterExternal,volume.getId());
        } catch (StringIndexOutOfBoundsException e) {
            rightChapter = rightChapterExternal;
        }

        // The left page is labeled as the current page and the right page as the next one.
        builder.append("CurrentPageFileName: ").append(leftChapter).append("\n");
        builder.append("NextPageFileName: ").append(rightChapter).append("\n");
        builder.append("hasSMILContent: ").append(volume.getEPubInfo().hasSMILData()).append("\n");
        builder.append("hasMediaContent: ").append(volume.getEPubInfo().hasMediaContent()).append("\n");
        builder.append("\n");
    }
}
