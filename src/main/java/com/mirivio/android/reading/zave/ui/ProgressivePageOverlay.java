/*
 * Shows loading progress over a page and hides itself once the page's resources and layout
 * elements are ready. buildUI inflates the layout once and then checks whether the model's status
 * reports its resources as available. If they are not, it shows a pie progress button and
 * registers three listeners: one for resources progress, one for resources available and one for
 * load state. If they are, it registers the layout-elements-loaded listener and schedules the
 * indeterminate bar to hide after one second. setModel calls destroy and destroyListeners before
 * binding a new model, so the listeners are detached from the old page's status first.
 */
package com.mirivio.android.reading.zave.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.aquafadas.dp.reader.engine.navigation.overlay.AbsLayoutPagerPageOverlay;
import com.aquafadas.dp.reader.model.Page;
import com.aquafadas.dp.reader.model.PageStatus;
import com.aquafadas.dp.reader.model.Status;
import com.garridex.readerlibrary.util.Log;
import com.garridex.readerlibrary.view.ProgressButton;
import com.mirivio.android.tw.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ProgressivePageOverlay extends AbsLayoutPagerPageOverlay {
	private static final String TAG = "ProgressivePageOverlay";

	private ProgressBar progressIndeterminate;
	private ProgressButton progressPie;

    /**
     * Turns the event's loaded-element count into a fraction of the model's layout elements. For
     * example, 9 of 10 gives 0.9, which is above 0.8, so the indeterminate bar is hidden. buildUI
     * only registers this listener when the list is non-empty, so the divisor is never zero here.
     */
    PropertyChangeListener layoutElementsLoadedListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent pce) {
        	int nbElt = (Integer) pce.getNewValue();
        	// Multiplying by 1.0f forces float division; with integer division the result would
        	// stay 0 until every element had loaded.
        	float percent = nbElt / (1.0f*_model.getLayoutElements().size());
        	if(percent > 0.8){
	            setVisibility(progressIndeterminate, View.GONE);
        		_model.getStatus().removePropertyChangeListener(this);
        	}
        }
    };

    /**
     * Every reported value switches the overlay from the indeterminate bar to the pie. The pie is
     * null-checked because only the resources-not-available branch of buildUI looks it up.
     */
    PropertyChangeListener resourcesProgressListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent pce) {
            final int progress = (Integer) pce.getNewValue();
            Log.d(TAG, "current page progress: " + progress);
            if (null != progressPie) {
            	progressPie.setVisibility(VISIBLE);
                progressPie.setProgress(progress);
            }
			
			setVisibility(progressIndeterminate, View.GONE);
        }
    };

    /**
     * A false value is only logged. A true value hides the whole overlay and detaches all
     * listeners, so no further events reach it.
     */
    PropertyChangeListener resourcesAvailableListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent pce) {
            final boolean isAvailable = (Boolean) pce.getNewValue();
            Log.d(TAG, "current page is available: " + isAvailable);
            if (isAvailable) {
                ProgressivePageOverlay.this.setVisibility(GONE);
                destroyListeners();
            }
        }
    };

    /**
     * Calls that pass a view resolve to this null-safe helper. Calls with only a visibility
     * resolve to the overlay's own setVisibility.
     */
    private static void setVisibility(final View view, final int visibility) {
        if (null != view) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Loading shows the overlay and any other state hides it. The None state also resets the views
     * to the indeterminate bar, so a later Loading starts from the indeterminate display rather
     * than a stale pie.
     */
    PropertyChangeListener stateListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(final PropertyChangeEvent pce) {
            final Status.LoadState status = (Status.LoadState) pce.getNewValue();
            Log.d(TAG, "current page state: " + status);
            if (Status.LoadState.Loading == status) {
                ProgressivePageOverlay.this.setVisibility(VISIBLE);
            } else {
                if (status == Status.LoadState.None) {
                    setVisibility(progressPie, View.GONE);
                    setVisibility(progressIndeterminate, View.VISIBLE);
                }
                setVisibility(GONE);
            }
        }
    };
    
    // Hides the indeterminate progress bar after a delay.
    private Runnable hideProgressIndeterminate = new Runnable() {
        @Override
        public void run() {
            progressIndeterminate = (ProgressBar) findViewById(R.id.progressive_progress_indeterminate);
            setVisibility(progressIndeterminate, View.GONE);
        }
    };

    /**
     * Only this constructor builds the UI. The other constructors leave the overlay empty until
     * setModel supplies a page.
     */
    public ProgressivePageOverlay(final Context context, final Page model) {
        super(context, model);
        buildUI();
    }

    public ProgressivePageOverlay(final Context context) {
        super(context);
    }

    public ProgressivePageOverlay(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressivePageOverlay(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null model is ignored and the current one kept. The old listeners must be removed before
     * _model is replaced, because destroyListeners unregisters from whatever status _model holds
     * at that moment.
     */
    @Override
    public void setModel(final Page model) {
        if (null != model) {
            destroy();
            destroyListeners();
            this._model = model;
            buildUI();
        }
    }

    private void buildUI() {
		// Inflating only when the indeterminate bar is absent keeps repeated buildUI calls from
		// setModel from adding duplicate children.
		if (findViewById(R.id.progressive_progress_indeterminate) == null) {
			inflate(getContext(), R.layout.progressive_overlay, this);
		}

        if (_model == null || _model.getStatus() == null) {
        	// INVISIBLE rather than GONE keeps the overlay's layout space while there is nothing
        	// to show.
        	setVisibility(View.INVISIBLE);
			progressIndeterminate = (ProgressBar) findViewById(R.id.progressive_progress_indeterminate);
			setVisibility(progressIndeterminate, View.GONE);
        } else {
			if (!_model.getStatus().isResourcesAvailable()) {
				// The pie and bar are looked up only the first time, and the pie gets a 0 to 100
				// range.
				if (progressPie == null) {
					progressPie = (ProgressButton) findViewById(R.id.progressive_progress_pie);
					progressPie.setMax(100);
					progressPie.setLevel(1);
					progressIndeterminate = (ProgressBar) findViewById(R.id.progressive_progress_indeterminate);
				}

				this.setVisibility(VISIBLE);
				// If a download is already under way, for example at 40, the pie is shown at 40 at
				// once instead of waiting for the next progress event.
				if (_model.getStatus().getResourcesProgress() > 0) {
					progressPie.setProgress(_model.getStatus().getResourcesProgress());
					progressPie.setVisibility(VISIBLE);
					setVisibility(progressIndeterminate, View.GONE);
				}

				_model.getStatus()
						.addPropertyChangeListener(PageStatus.Properties.RESOURCESPROGRESS.toString(), resourcesProgressListener);

				_model.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(),
				    resourcesAvailableListener);
				_model.getStatus().addPropertyChangeListener(PageStatus.Properties.STATE.toString(), stateListener);
			} else {
				progressIndeterminate = (ProgressBar) findViewById(R.id.progressive_progress_indeterminate);

				if (_model.getLayoutElements().size() > 0) {
					_model.getStatus().addPropertyChangeListener(PageStatus.Properties.NBLELOADED.toString(), layoutElementsLoadedListener);
					// The one-second timer hides the bar even if the loaded fraction has not yet
					// passed 0.8.
					postDelayed(hideProgressIndeterminate, 1000);
				} else {
					setVisibility(progressIndeterminate, View.GONE);
				}

			}
		}
    }

    @Override
    public void destroy() {
        // Cancels a pending delayed hide so it does not run after the overlay has been torn down
        // or rebound.
        removeCallbacks(hideProgressIndeterminate);
        // The reset below only acts if buildUI took the resources-not-available branch, because
        // only that branch sets progressPie.
        if (null != progressPie) {
            progressPie.setProgress(0);
            progressPie.setVisibility(GONE);
            setVisibility(progressIndeterminate, View.VISIBLE);
            setVisibility(View.INVISIBLE);
            
            destroyListeners();
        }
    }

	/**
	 * Removes each of the four listeners by its property name, so it covers whichever buildUI
	 * branch registered them. It does nothing when there is no model or status.
	 */
	public void destroyListeners() {
		if(_model != null && _model.getStatus() != null){
		    _model.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESPROGRESS.toString(), resourcesProgressListener);
		    _model.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), resourcesAvailableListener);
	        _model.getStatus().removePropertyChangeListener(PageStatus.Properties.STATE.toString(), stateListener);
	        _model.getStatus().removePropertyChangeListener(PageStatus.Properties.NBLELOADED.toString(), layoutElementsLoadedListener);
		}
	}

}
