/*
 * Binds one book tile's data to its inflated child views. setData parses the footer click intent,
 * fills the quote, picks one of three footer layouts from the annotation counts, shows reading
 * progress, and wires the download state and download button. onFinishInflate must run before
 * setData, because setData and its helpers use the view fields looked up there. Download state is
 * applied from DownloadInfoCache at bind time and later through the observer returned by
 * getObserver; both paths go through setViewFromDownloadInfo.
 */
package com.garridex.readerlibrary.flow.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.download.DownloadInfoCache;
import com.garridex.readerlibrary.download.DownloadInfoObserverView;
import com.garridex.readerlibrary.flow.model.BaseFlowTile;
import com.garridex.readerlibrary.flow.ui.DownloadableStateManager;
import com.garridex.readerlibrary.util.DeviceUtil;
import com.garridex.readerlibrary.util.Log;
import com.garridex.readerlibrary.view.ProgressButton;
import com.garridex.readerlibrary.view.ProgressIndicatorBar;

/**
 * Displays a book flow tile.
 *
 * <p/>
 * Possible subtypes:
 * ---------------------
 * 0: No annotations.
 * The footer is hidden.
 * <p/>
 * 1: A single annotation type.
 * The count is shown with that type's icon across the footer.
 * <p/>
 * 2: Two or more annotation types.
 * Each type's count is shown in its own label.
 */
public class BookTileView extends TileViewWithImage implements DownloadInfoObserverView {
    /**
     * Values passed to setSubtype to choose which footer views are visible; they match the
     * numbering in the class comment.
     */
    public static final int SUBTYPE_NO_ANNOTATIONS = 0;
    public static final int SUBTYPE_ONE_ANNOTATION_TYPE = 1;
    public static final int SUBTYPE_MULTIPLE_ANNOTATION_TYPES = 2;

    private View mPreviewBadge;
    private TextView mQuoteText;
    private ProgressIndicatorBar mProgress;

    private View mExpandedBorder;
    private View mExpandedContainer;

    private TextView mFullAnnotation;

    private TextView mDogears;
    private TextView mHighlights;
    private TextView mNotes;

    private ProgressButton mDownloadButton;

    /**
     * Holds the download button and cover overlay given in onFinishInflate and updates them from
     * each DownloadInfo.
     */
    private DownloadableStateManager mStateManager;
    /**
     * Computed once in the constructor and read in onFinishInflate to choose the small or large
     * annotation margin.
     */
    private boolean mIsAtMostNormalHDPI;
    /**
     * Re-parsed on every setData; null when parsing fails, which leaves the footer container
     * without a click listener.
     */
    private Intent mFooterClickIntent;

    public BookTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultDrawable(context.getResources().getDrawable(R.drawable.arl__default_cover_img));
        mStateManager = new DownloadableStateManager();
        // Set here so the flag is ready when onFinishInflate reads it, which happens after
        // construction during inflation.
        mIsAtMostNormalHDPI = DeviceUtil.isAtMostNormalHDPI(context);
    }

    public BookTileView(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mQuoteText = (TextView) findViewById(R.id.quote);
        mPreviewBadge = findViewById(R.id.preview_badge);
        mProgress = (ProgressIndicatorBar) findViewById(R.id.progress);

        mExpandedBorder = findViewById(R.id.expanded_border);
        mExpandedContainer = findViewById(R.id.expanded_container);
        mFullAnnotation = (TextView) findViewById(R.id.full_annotation);
        mDogears = (TextView) findViewById(R.id.bookmarks);
        mHighlights = (TextView) findViewById(R.id.highlights);
        mNotes = (TextView) findViewById(R.id.notes);

        // Set margins on the subtype 2 annotation text views
        Resources res = getResources();
        // Only the dogear and highlight counters get this right margin; the notes counter keeps
        // its layout-defined margins.
        int annotationTextMargin = res.getDimensionPixelSize(mIsAtMostNormalHDPI ?
                R.dimen.arl__annotations_text_margin_small : R.dimen.arl__annotations_text_margin_large);

        // The cast requires the counters' parent to be a LinearLayout, otherwise a
        // ClassCastException is thrown here.
        LinearLayout.LayoutParams dogearLayoutParams = (LayoutParams) mDogears.getLayoutParams();
        dogearLayoutParams.rightMargin = annotationTextMargin;

        LinearLayout.LayoutParams highlightLayoutParams = (LayoutParams) mHighlights.getLayoutParams();
        highlightLayoutParams.rightMargin = annotationTextMargin;

        mDownloadButton = (ProgressButton)findViewById(R.id.download_progress);
        View coverDownloadOverlay = findViewById(R.id.content_cover_download_overlay);
        // Must happen before setData, which calls into the state manager with download info.
        mStateManager.setDownloadViews(mDownloadButton, coverDownloadOverlay);
    }

    @Override
    public void setData(final BaseFlowTile book) {
        super.setData(book);

        String footer = book.getFooterClickIntentUri();
        // Any Exception from parsing, including a null or malformed string, clears the intent and
        // is logged so the rest of the binding still runs.
        try
        {
            // Has to come before configureFooter, which reads mFooterClickIntent to decide whether
            // the footer is clickable.
            mFooterClickIntent = Intent.parseUri(footer, Intent.URI_INTENT_SCHEME);
        } catch(Exception e) {
            mFooterClickIntent = null;
            Log.e(getClass().getName(),"Could not parse the footer click intent uri",  e);
        }

        setTextField(mQuoteText, book.getQuoteText());

        int dogears = book.getNumDogears();
        int highlights = book.getNumHighlights();
        int notes = book.getNumNotes();
        configureFooter(dogears, highlights, notes);

        // A tile without progress hides the bar entirely; otherwise the progress value is narrowed
        // to float for the bar.
        if (!book.hasBookProgress()) {
            mProgress.setVisibility(View.GONE);
        } else {
            mProgress.setVisibility(View.VISIBLE);
            mProgress.setProgress((float) book.getBookProgress());
        }

        final String contentId = book.getDataId();
        final boolean isProgressiveDownload = book.isProgressiveDownload();

        mStateManager.setVolumeInfo(contentId, isProgressiveDownload);
        // The observer is pointed at the newly bound content id so later updates describe this
        // book rather than a previously bound one.
        mDownloadInfoObserver.setContentId(contentId);
        DownloadInfoCache.DownloadInfo info = DownloadInfoCache.getInstance().getInfo(contentId);
        // Applies the cached state right away, so the tile is correct without waiting for an
        // observer callback.
        setViewFromDownloadInfo(info);

        // Replaced on every bind and captures the current book, so a reused view broadcasts the id
        // and progressive flag of the tile it now shows.
        mDownloadButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.mirivio.android.tw.DownloadableItemClicked");
                intent.putExtra("ContentID", book.getDataId());
                intent.putExtra("DOWNLOAD_BUTTON_CLICKED_PARAM", true);
                intent.putExtra("IS_PROGRESS_DOWNLOAD", book.isProgressiveDownload());
                intent.putExtra("IS_FROM_LIBRARY", true);
                intent.putExtra("IS_FROM_FLOW", true);
                getContext().sendBroadcast(intent);
            }
        });
    }

    /**
     * downloadInfo must be non-null, since its downloadStatus field is read directly.
     */
    private void setViewFromDownloadInfo(DownloadInfoCache.DownloadInfo downloadInfo){
        mStateManager.updateDownloadStatus(downloadInfo);
        setPreviewBadgeVisibility(mTile.isPreview(), downloadInfo.downloadStatus);
    }

    /**
     * Show an overlay badge to indicate that the book is preview and downloaded.
     */
    private void setPreviewBadgeVisibility(boolean isPreview, DownloadStatus downloadStatus) {
        int visibility = View.GONE;
        // Both conditions are required: a preview that is still downloading, or a full book that
        // is complete, leaves the badge GONE.
        if (isPreview && downloadStatus == DownloadStatus.COMPLETE) {
            visibility = View.VISIBLE;
        }
        mPreviewBadge.setVisibility(visibility);
    }

    @Override
    protected void onImageKeyEmpty() {
        // An empty image key falls back to the default cover drawable set in the constructor.
        mImage.setImageDrawable(getDefaultDrawable());
    }

    private void configureFooter(int dogears, int highlights, int notes) {
        // The subtype comes from the sum. For counts 3, 0, 0 the total 3 equals dogears, so one
        // type is shown. For 2, 1, 0 the total 3 matches no single count, so all three labels are
        // used. A total of 0 hides the footer.
        int total = dogears + highlights + notes;

        if (total == 0) {
            setSubtype(SUBTYPE_NO_ANNOTATIONS);
        } else if (total == dogears || total == highlights || total == notes) {
            setSubtype(SUBTYPE_ONE_ANNOTATION_TYPE);

            CharSequence annotationText;
            int iconResId;
            if (total == dogears) {
                annotationText = getContext().getResources().getQuantityString(R.plurals.arl__dogear_count, dogears, dogears);
                iconResId = R.drawable.arl__icon_bookmark;
            } else if (total == highlights) {
                annotationText = getContext().getResources().getQuantityString(R.plurals.arl__highlight_count, highlights, highlights);
                iconResId = R.drawable.arl__icon_highlight;
            } else {
                annotationText = getContext().getResources().getQuantityString(R.plurals.arl__note_count, notes, notes);
                iconResId = R.drawable.arl__icon_note;
            }
            mFullAnnotation.setText(annotationText);
            mFullAnnotation.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        } else {
            setSubtype(SUBTYPE_MULTIPLE_ANNOTATION_TYPES);
            // A zero count passes null to setTextField instead of the string "0".
            if (dogears > 0) {
                setTextField(mDogears, Integer.toString(dogears));
            } else {
                setTextField(mDogears, null);
            }
            if (highlights > 0) {
                setTextField(mHighlights, Integer.toString(highlights));
            } else {
                setTextField(mHighlights, null);
            }
            if (notes > 0) {
                setTextField(mNotes, Integer.toString(notes));
            } else {
                setTextField(mNotes, null);
            }
        }

        // The listener is set or cleared even for subtype 0, where the container is GONE, so a
        // stale listener from an earlier bind never remains.
        if(mFooterClickIntent != null){
            mExpandedContainer.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The field is read at click time, so the click follows the intent from the
                    // latest setData.
                    getContext().startActivity(mFooterClickIntent);
                }
            });
        } else {
            mExpandedContainer.setOnClickListener(null);
        }
    }

    /**
     * Each switch is independent. Border and container show for subtypes 1 and 2, the full label
     * only for 1, and the three counters only for 2. Any other value behaves like subtype 1 except
     * that the full label stays hidden.
     */
    private void setSubtype(int subtype) {
        int expandedViewVisibility;
        switch (subtype) {
            case SUBTYPE_NO_ANNOTATIONS:
                expandedViewVisibility = View.GONE;
                break;
            default:
                expandedViewVisibility = View.VISIBLE;
                break;
        }
        int fullAnnotationVisibility;
        switch (subtype) {
            case SUBTYPE_ONE_ANNOTATION_TYPE:
                fullAnnotationVisibility = View.VISIBLE;
                break;
            default:
                fullAnnotationVisibility = View.GONE;
                break;
        }
        int multipleAnnotationVisibility;
        switch (subtype) {
            case SUBTYPE_MULTIPLE_ANNOTATION_TYPES:
                multipleAnnotationVisibility = View.VISIBLE;
                break;
            default:
                multipleAnnotationVisibility = View.GONE;
                break;
        }

        mExpandedBorder.setVisibility(expandedViewVisibility);
        mExpandedContainer.setVisibility(expandedViewVisibility);
        mFullAnnotation.setVisibility(fullAnnotationVisibility);
        mDogears.setVisibility(multipleAnnotationVisibility);
        mHighlights.setVisibility(multipleAnnotationVisibility);
        mNotes.setVisibility(multipleAnnotationVisibility);
    }

    /**
     * Created as a field initializer, so it exists before the constructor body runs. Updates take
     * the same path as setData.
     */
    private DownloadInfoCache.DownloadInfoObserver mDownloadInfoObserver = new DownloadInfoCache.DownloadInfoObserver()
    {
        @Override
        public void onUpdate(DownloadInfoCache.DownloadInfo downloadInfo) {
            BookTileView.this.setViewFromDownloadInfo(downloadInfo);
        }
    };

    /**
     * Returns the one observer instance created with this view; setData sets its content id on
     * each bind.
     */
    public DownloadInfoCache.DownloadInfoObserver getObserver(){
        return mDownloadInfoObserver;
    }
}
