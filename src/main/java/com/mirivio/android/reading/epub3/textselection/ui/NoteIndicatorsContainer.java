/*
 * Places one note-indicator image per note in a full-width strip, stacking them so that no two
 * overlap vertically. setShownNotes replaces every child with one ImageView per (Highlight, Rect)
 * pair, in list order, and requests a layout. onLayout maps each rect's top-left corner to view
 * coordinates through the viewer's web view controller, then getNextAvailableRect pushes each
 * child down past the indicators already placed. Child i always corresponds to note i. Tapping an
 * indicator reloads its highlight by id and opens the annotation.
 */
package com.mirivio.android.reading.epub3.textselection.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.tw.R;

import java.util.ArrayList;
import java.util.List;

public class NoteIndicatorsContainer extends ViewGroup {
    private static final String LOG_TAG = NoteIndicatorsContainer.class.getSimpleName();
    private EPub3Viewer viewer;
    /**
     * Kept sorted by top edge and rebuilt from scratch on every layout pass.
     */
    private List<Rect> occupiedRects;
    private int noteIndicatorPadding;
    private List<Pair<Highlight, Rect>> notes = new ArrayList<>();

    public NoteIndicatorsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The constructor requires the inflating context to be the EPub3Viewer; any other context
        // throws ClassCastException.
        this.viewer = (EPub3Viewer)context;
        this.occupiedRects = new ArrayList<>();
        this.noteIndicatorPadding = context.getResources().getDimensionPixelSize(R.dimen.note_indicator_padding);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int widthWithoutPadding = getWidth() - getPaddingLeft() - getPaddingRight();
        Rect rect;
        View view;

        this.occupiedRects.clear();
        for (int i = 0; i < this.getChildCount(); i++) {
            // Indexing notes by the child index holds because setShownNotes removes all views and
            // then adds one child per note in list order.
            rect = this.notes.get(i).second;
            Point convertedPointTopLeft = viewer.getWebviewController().getViewCoordinates(rect.left, rect.top, true, true);

            view = this.getChildAt(i);

            // Shifting up by the indicator's own top padding aligns the visible image, not the
            // padded view, with the top of the text rect.
            int adjustedY = convertedPointTopLeft.y - noteIndicatorPadding;
            rect = createRect(view, adjustedY, widthWithoutPadding);
            // The rect is moved in place, and the shifted position is what the child gets laid out
            // at.
            getNextAvailableRect(rect);
            view.layout(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    private Rect createRect(View view, int adjustedY, int widthWithoutPadding) {
        return new Rect(0, adjustedY, widthWithoutPadding, view.getMeasuredHeight() + adjustedY);
    }

    /**
     * Walks the sorted rects, moving myRect just below whichever neighbour it overlaps, then
     * inserts it at the gap found. For example, with [0..20] and [40..60] taken, a rect at 15..25
     * overlaps [0..20] and moves to 21..31. It then fits before [40..60] and is inserted at index
     * 1. Rects only ever move down, and each keeps its height.
     */
    private void getNextAvailableRect(Rect myRect) {
        Rect previousRect = null;
        Rect nextRect = null;

        int i = 0;
        for (; i < this.occupiedRects.size(); ) {
            nextRect = this.occupiedRects.get(i);

            if ((null == previousRect || myRect.top > previousRect.bottom) &&
                (null == nextRect || myRect.bottom < nextRect.top)) {
                break;
            } else {
                if (null != previousRect && myRect.top <= previousRect.bottom) {
                    myRect.offsetTo(myRect.left, previousRect.bottom + 1);
                } else if (null != nextRect && myRect.bottom >= nextRect.top && myRect.top <= nextRect.bottom) {
                    myRect.offsetTo(myRect.left, nextRect.bottom + 1);
                } else {
                    previousRect = nextRect;
                    i++;
                }
            }
        }

        if (i >= this.occupiedRects.size()) {
            this.occupiedRects.add(myRect);
        } else {
            this.occupiedRects.add(i, myRect);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        int count = getChildCount();

        // Each child may be as wide as the container but has unconstrained height, so its measured
        // height is its natural height plus its padding. The container takes the spec sizes as
        // given.
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(specWidthSize, MeasureSpec.AT_MOST);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        View child;
        for (int i = 0; i < count; i++) {
            child = this.getChildAt(i);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }

        setMeasuredDimension(specWidthSize, specHeightSize);
    }

    public void setShownNotes(List<Pair<Highlight, Rect>> notes) {
        boolean isNightMode = SettingsHelper.getInstance().isNightModeOn();
        // The list itself is stored and later indexed by onLayout, so it has to keep matching the
        // children.
        this.notes = notes;

        this.removeAllViews();

        for (int i = 0; i < this.notes.size(); i++) {
            final Highlight note = this.notes.get(i).first;

            ImageView noteIndicator = new ImageView(this.getContext());
            noteIndicator.setImageResource(getDrawableForColor(note.getHighlightColor(), isNightMode));
            noteIndicator.setScaleType(ImageView.ScaleType.CENTER);
            noteIndicator.setPadding(0, noteIndicatorPadding, 0, noteIndicatorPadding);
            // Tagging with the note id lets updateNoteIndicator find this view through
            // findViewWithTag.
            noteIndicator.setTag(note.getId());
            noteIndicator.setOnClickListener(view -> {
                viewer.removeSelectionOverlaysIfShowing();

                // The highlight is fetched by id when tapped rather than taken from the captured
                // instance, so later edits are seen. If the id is gone, it is only logged.
                final Highlight currentNote = viewer.getAnnotationsController().getHighlight(note.getId());
                if (currentNote != null) {
                    NavigationHelper.INSTANCE.launchTextAnnotation(viewer, currentNote,
                            true);
                } else {
                    Log.e(LOG_TAG, "can't find note for id: " + note.getId());
                }
            });
            // The view is appended after the existing children.
            this.addView(noteIndicator, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        this.requestLayout();
    }

    public void updateNoteIndicator(Highlight note) {
        // Only recolours the indicator. Nothing happens when no child carries this note's id.
        ImageView noteIndicator = (ImageView)findViewWithTag(note.getId());
        if (null != noteIndicator) {
            boolean isNightMode = SettingsHelper.getInstance().isNightModeOn();
            noteIndicator.setImageResource(getDrawableForColor(note.getHighlightColor(), isNightMode));
        }
    }

    /**
     * YELLOW, PINK and GREEN have their own drawables, with PINK using the magenta set. Every
     * other colour falls back to cyan, and each choice has a night-mode variant.
     */
    private int getDrawableForColor(Highlight.HighlightColor color, boolean isNightMode) {
        int drawable;
        switch (color) {
            case YELLOW:
                drawable = isNightMode ? R.drawable.note_indicator_yellow_selector_night : R.drawable.note_indicator_yellow_selector;
                break;
            case PINK:
                drawable = isNightMode ? R.drawable.note_indicator_magenta_selector_night : R.drawable.note_indicator_magenta_selector;
                break;
            case GREEN:
                drawable = isNightMode ? R.drawable.note_indicator_green_selector_night : R.drawable.note_indicator_green_selector;
                break;
            default:
                drawable = isNightMode ? R.drawable.note_indicator_cyan_selector_night : R.drawable.note_indicator_cyan_selector;
                break;
        }

        return drawable;
    }
}
