package com.mirivio.android.btb.notes;

import com.garridex.readerlibrary.tasks.BaseAsyncTask;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.SocialContentProvider;

import java.util.List;

/**
 * Loads the first page of a book's notes (25) from the local store, for a chapter and a range
 * of it. pageOffset is the number of notes read, before clean-up, for the next [More] load.
 */
public abstract class LoadPulseCommentsTask extends BaseAsyncTask<Void, Void, List<Comment>> {
    private final Volume volume;
    private final double startPercentage;
    private final double endPercentage;
    private final int chapterNumber;
    private final boolean spoilers;
    protected int pageOffset;

    public LoadPulseCommentsTask(Volume volume, double startPercentage, double endPercentage, int chapterNumber,
            boolean spoilers) {
        this.volume = volume;
        this.startPercentage = startPercentage;
        this.endPercentage = endPercentage;
        this.chapterNumber = chapterNumber;
        this.spoilers = spoilers;
    }

    @Override
    protected List<Comment> doInBackground(Void... params) {
        List<Comment> comments = SocialContentProvider.getInstance().getBookCommentsForPulse(volume.getId(), "",
                startPercentage, endPercentage, chapterNumber, 25, 0, spoilers);
        pageOffset = comments.size();
        SocialContentProvider.getInstance().cleanUpComments(comments, volume.getId(), "");
        return comments;
    }

    @Override
    protected abstract void onPostExecute(List<Comment> data);
}
