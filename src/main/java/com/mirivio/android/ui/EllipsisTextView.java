/*
 * TextView that shortens one chosen span of its text, putting "…" where words were removed, so the
 * whole text fits the view's height and maxLines. The text before and after the span stays intact.
 * The setTextAndEllipsize overloads locate the span and store it with the original text.
 * runEllipsizeAlgorithm then measures at the current width, drops a trailing word or character
 * from the span, and measures again until the text fits. It runs again on every size change,
 * because it needs a nonzero width and height. The public setEllipsize is disabled, so only the
 * algorithm's fallback can turn on platform truncation, through super.
 */
package com.mirivio.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EllipsisTextView extends TextView {

    /**
     * These two fields are character indices into originalText that bound the shrinkable span,
     * begin inclusive and end exclusive.
     */
    private int beginEllipsize;
    private int endEllipsize;
    /**
     * Null means no ellipsizing is pending; onSizeChanged checks this.
     */
    private CharSequence originalText;

    /**
     * Stays -1 when the maxLines attribute is absent, and then only the view's height limits the
     * text.
     */
    private int maxLines;

    public EllipsisTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.maxLines});
        // Index 0 refers to the single attribute in the array passed above.
        maxLines = typedArray.getInt(0, -1);
        typedArray.recycle();
    }

    public void setTextAndEllipsize(CharSequence text, String textToEllipsize) {
        if (TextUtils.isEmpty(text)) {
            setText(text);
            originalText = null;
        } else {
            String string = text.toString();
            // The span is the first occurrence of the given text: "Hello big world" with "big"
            // gives start 6 and end 9.
            int start = string.indexOf(textToEllipsize);
            int end = start + textToEllipsize.length();
            setTextAndEllipsize(text, start, end);
        }
    }

    public void setTextAndEllipsize(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            setText(text);
            originalText = null;
        } else {
            // The whole text is the span, so the prefix and suffix are empty.
            setTextAndEllipsize(text, 0, text.length());
        }
    }

    public void setTextAndEllipsize(CharSequence text, int beginEllipsize, int endEllipsize) {
        if (TextUtils.isEmpty(text)) {
            originalText = null;
            setText(text);
        } else {
            this.beginEllipsize = beginEllipsize;
            this.endEllipsize = endEllipsize;
            originalText = text;
            runEllipsizeAlgorithm();
        }
    }

    private void runEllipsizeAlgorithm() {
        // Restores the full text on every run, so a larger size can show more than the previous
        // shortened result.
        setText(originalText);

        CharSequence textToEllipsize = originalText.subSequence(beginEllipsize, endEllipsize);
        CharSequence prefix = originalText.subSequence(0, beginEllipsize);
        CharSequence suffix = originalText.subSequence(endEllipsize, originalText.length());

        int maxWidth = getWidth();
        int maxHeight = getHeight();
        // Before layout, width and height are 0, so the full text stays and onSizeChanged runs the
        // algorithm again later.
        if(maxWidth <= 0 || maxHeight <= 0) {
            return;
        }
        boolean didLimitSize = false;
        Matcher regex = null;
        // An exact width with an unbounded height makes the measured height show how tall the
        // current text really is.
        measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Keeps trimming while the text is too tall or has too many lines, but a single line is
        // left as it is.
        while ((getMeasuredHeight() > maxHeight || (maxLines > 0 && getLineCount() > maxLines)) && getLineCount() > 1) {
            // limit the size of text we will check for
            if(!didLimitSize) {
                Layout layout = getLayout();
                if (layout != null) {
                    // With maxLines 3, line index 2 is the last line allowed.
                    int line = maxLines-1;
                    if (line < 0) {
                        // Without maxLines, takes the line at the height limit and steps back one
                        // line if its bottom overflows.
                        line = layout.getLineForVertical(maxHeight);
                        if (line > 1) {
                            int y = layout.getLineBottom(line);
                            if (y > maxHeight) {
                                line--;
                            }
                        }
                    } else if (line >= layout.getLineCount()){
                        line = layout.getLineCount() - 1;
                    }
                    if(line > 0) {
                        int lineEnd = layout.getLineEnd(line);
                        if(lineEnd > 0 && lineEnd < originalText.length()) {
                            // Clamps the cut point into the range from begin to end, so the span
                            // never grows past its original bounds.
                            lineEnd = Math.max(beginEllipsize, Math.min(lineEnd, endEllipsize));
                            textToEllipsize = originalText.subSequence(beginEllipsize, lineEnd);
                        }
                    }
                }
                didLimitSize = true;
            }

            String string = textToEllipsize.toString();

            // trim off words at a time to get the text to fit.
            if (regex == null) {
                // Matches whitespace, then the last word, then any trailing spaces; start() is the
                // position before that whitespace, so "one two three" becomes "one two".
                regex = Pattern.compile("\\s+\\S+\\s*$", 0).matcher(string);
            } else {
                regex.reset(string);
            }
            if (regex.find()) {
                // get the sub sequence or string matched
                // but discard the white space in the match adding the ellipsize
                CharSequence result;
                int end = regex.start();
                textToEllipsize = textToEllipsize.subSequence(0, end);
                // Rebuilds the text as prefix + shortened span + "…" + suffix.
                result = TextUtils.concat(prefix, textToEllipsize, "\u2026", suffix);
                setText(result);
                measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            } else if (textToEllipsize.length() > 0) {
                // sometimes the string might be a single word, so if we don't find
                // any whitespace then start truncating individual characters
                textToEllipsize = textToEllipsize.subSequence(0, textToEllipsize.length() - 1);
                CharSequence result = TextUtils.concat(prefix, textToEllipsize, "\u2026", suffix);
                setText(result);
                measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            } else {
                // we didn't find any text to add the ellipsize to
                boolean useEndEllipsis = true;
                // Once the span is empty, checks whether the last allowed line already ends with
                // "…"; if it does not, platform END truncation is turned on.
                Layout layout = getLayout();
                if (maxLines > 0 && maxLines <= layout.getLineCount()) {
                    int lineEnd = layout.getLineEnd(maxLines - 1);
                    if (lineEnd >= "\u2026".length()) {
                        CharSequence lineTail = layout.getText().subSequence(lineEnd - "\u2026".length(), lineEnd);
                        if (lineTail.toString().equals("\u2026")) {
                            useEndEllipsis = false;
                        }
                    }
                }
                if (useEndEllipsis) {
                    // Calls super because this class's own setEllipsize does nothing.
                    super.setEllipsize(TextUtils.TruncateAt.END);
                }
                return;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (originalText != null) {
            runEllipsizeAlgorithm();
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        // Keeps a local copy, because the algorithm reads maxLines.
        this.maxLines = maxLines;
    }

    /**
     * Ignores outside calls, so platform truncation cannot clash with the manually inserted
     * ellipsis.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // no-op
    }
}
