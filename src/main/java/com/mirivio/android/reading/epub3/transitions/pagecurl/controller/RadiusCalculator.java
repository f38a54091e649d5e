package com.mirivio.android.reading.epub3.transitions.pagecurl.controller;

import android.graphics.PointF;

import com.mirivio.android.reading.epub3.transitions.pagecurl.model.CurledPage;
import com.mirivio.android.reading.epub3.transitions.pagecurl.view.Viewport;

/**
 * Turns the x position of the page's free corner (the handle) into the curl radius: the fold lies
 * half way between the corner's resting place and where it is now.
 */
public class RadiusCalculator {
    protected CurledPage mCurledPage;
    protected Viewport mViewport;
    protected PointF mHandle = new PointF();
    private float minRadius;

    public RadiusCalculator(CurledPage curledPage, Viewport viewport) {
        this.mCurledPage = curledPage;
        this.mViewport = viewport;
    }

    public void setViewport(Viewport viewport) {
        this.mViewport = viewport;
    }

    /** Puts the handle on the page's free edge at the given height. */
    public void setHandle(float y) {
        mHandle.set(mViewport.getWidth(), y);
    }

    public void getHandle(PointF out) {
        out.set(mHandle);
    }

    public void setMinRadius(float minRadius) {
        this.minRadius = minRadius;
    }

    public float getRadius(float x) {
        return Math.max(minRadius, (x + mHandle.x) / 2f);
    }
}
