package com.mirivio.android.btb.notes;

import com.mirivio.android.content.Comment;

import java.util.Comparator;

/**
 * Orders notes for the reader at a chapter and a percentage of it. Without spoilers the notes
 * nearest before that place come first; with spoilers the notes follow the book's order. Notes
 * at one place go newest first.
 */
public class CommentsComparator implements Comparator<Comment> {
    private final double position;
    private final boolean spoilerMode;

    public CommentsComparator(int chapterNumber, double percentage, boolean spoilerMode) {
        this.position = chapterNumber + percentage;
        this.spoilerMode = spoilerMode;
    }

    private static double place(Comment c) {
        return c.getChapterNumber() + c.getEndPercentage();
    }

    @Override
    public int compare(Comment a, Comment b) {
        double pa = place(a);
        double pb = place(b);
        int result;
        if (spoilerMode) {
            result = Double.compare(pa, pb);
        } else {
            boolean aAhead = pa > position;
            boolean bAhead = pb > position;
            result = aAhead != bAhead ? (aAhead ? 1 : -1) : Double.compare(Math.abs(position - pa), Math.abs(position - pb));
        }
        return result != 0 ? result : Long.compare(b.getDateCreated(), a.getDateCreated());
    }
}
