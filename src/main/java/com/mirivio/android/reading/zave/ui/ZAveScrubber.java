/*
 * A seekbar whose progress value is an article index. While the user drags, it keeps an optional
 * thumbnail toast scrolled to the current position and tells the delegate when the toast turns on
 * and off. On release it reports the chosen article to the delegate. setToPage moves the bar
 * programmatically using the page reference's chapter.
 */
package com.mirivio.android.reading.zave.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.mirivio.android.reading.common.PageReference;
import com.mirivio.android.reading.common.Scrubber;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.AbstractSeekbar;
import com.mirivio.android.views.CustomSeekbar;

public class ZAveScrubber extends CustomSeekbar implements Scrubber {

    public interface ZAveScrubberDelegate {
        void onScrubbedToArticle(int article);
        void onToastActivity(boolean active);
    };

    private ZAveScrubberToast toast;
    private ZAveScrubberDelegate delegate;

    public ZAveScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        setThumb(R.drawable.scrubber_handle_zave);
        setTrack(R.drawable.scrubber_track_zave);
        setOnAbstractSeekbarChangeListener(new OnAbstractSeekbarChangeAdapter() {
            @Override
            public void onProgressChanged(AbstractSeekbar seekbar, int progress, boolean fromUser) {
                // Progress only scrolls the toast while a drag has it active. Changes made through
                // setToPage happen while the toast is inactive, so the toast ignores them.
                if (toast != null && toast.isActive()) {
                    toast.setToArticle(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(AbstractSeekbar seekbar) {
            	// The toast is scrolled to the starting position before it fades in, so it does
            	// not show a stale article. The delegate hears about activity only when a toast
            	// exists.
            	if (toast != null) {
            		toast.setToArticle(seekbar.getProgress());
            		toast.setActive(true);
            		if (delegate != null) {
            			delegate.onToastActivity(true);
            		}
            	}
            }

            @Override
            public void onStopTrackingTouch(AbstractSeekbar seekbar) {
            	if (toast != null) {
            		toast.setActive(false);
        			if (delegate != null) {
        				delegate.onToastActivity(false);
        			}
            	}
                // This sits outside the toast check, so the delegate receives the final article
                // even when no toast was set.
                if (delegate != null) {
                	delegate.onScrubbedToArticle(seekbar.getProgress());
                }
            }
        });
    }

    public ZAveScrubber(Context context) {
        this(context, null);
    }

    public void setToast(ZAveScrubberToast toast) {
        this.toast = toast;
    }

    public void setDelegate(ZAveScrubberDelegate delegate) {
        this.delegate = delegate;
    }

	@Override
	public void setToPage(PageReference pageReference) {
		// The chapter number becomes the progress, so chapters and the articles reported on
		// release share one index range.
		setProgress(pageReference.chapter);
	}

}
