package com.mirivio.android.wallpaper.physics;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * A round badge moving in the wallpaper world: its centre, velocity (per frame) and radius.
 */
public class MoveObject {
    public Bitmap bitmap;
    public float radius;
    public final PointF pos = new PointF();
    public final PointF vel = new PointF();
}
