/*
 * Shows a subclass-chosen layout in a focusable PopupWindow dropped below an anchor view held only
 * weakly, so the popup never keeps the anchor alive. The layout is inflated once and reused by
 * each show. dismiss closes the current window, and the window's dismissal calls the onDismiss
 * hook.
 */
package com.mirivio.android.ui;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

public abstract class AnchoredPopup {
    private final WeakReference<View> mAnchorViewRef;
    protected final View mContentContainerView;
    private PopupWindow mPopupWindow;

    protected AnchoredPopup(View anchorView) {
        mAnchorViewRef = new WeakReference<>(anchorView);
        // getContentLayoutId runs during construction, before subclass fields are set, so it must
        // not depend on them.
        mContentContainerView = LayoutInflater.from(anchorView.getContext()).inflate(getContentLayoutId(), null);
    }

    public void show() {
        View anchorView = mAnchorViewRef.get();
        if (anchorView != null) {
            mPopupWindow = new PopupWindow(mContentContainerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOnDismissListener(this::onDismiss);
            // Consuming every touch on the content keeps taps from reaching what lies beneath the
            // full-size popup.
            mContentContainerView.setOnTouchListener((view, event) -> true);
            mPopupWindow.showAsDropDown(anchorView);
        }
    }

    public View getAnchorView() {
        return mAnchorViewRef.get();
    }

    protected abstract int getContentLayoutId();

    protected void onDismiss() {
    }

    public void dismiss() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }
}
