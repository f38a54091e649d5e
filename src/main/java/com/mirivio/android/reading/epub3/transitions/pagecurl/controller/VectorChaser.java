package com.mirivio.android.reading.epub3.transitions.pagecurl.controller;

import android.graphics.PointF;

/**
 * A point that chases a target: it speeds up by a fixed force per millisecond up to a top speed
 * and stops on the target.
 */
public class VectorChaser {
    private final PointF chaser = new PointF();
    private final PointF target = new PointF();
    private float acceleration;
    private float maxSpeed;
    private float speed;
    private float correlatedWidth = 1f;

    /**
     * @param forceWhenMoving speed gained per millisecond, in pixels per millisecond
     * @param maxForce top speed, in pixels per millisecond
     * @param correlatedWidth the width the speeds were scaled to
     */
    public synchronized void setSpeeds(float forceWhenMoving, float maxForce, float correlatedWidth) {
        this.acceleration = forceWhenMoving;
        this.maxSpeed = maxForce;
        this.correlatedWidth = Math.max(1f, correlatedWidth);
        this.speed = 0f;
    }

    public synchronized void setSpeed(float maxForce) {
        this.maxSpeed = maxForce;
        if (acceleration == 0f) {
            acceleration = maxForce / 10f;
        }
    }

    public synchronized void setChaser(PointF point) {
        chaser.set(point);
    }

    public synchronized void setTarget(PointF point) {
        target.set(point);
    }

    public synchronized void getChaser(PointF out) {
        out.set(chaser);
    }

    public synchronized boolean hasReachedTarget() {
        return chaser.equals(target.x, target.y);
    }

    public synchronized void evolve(long millis) {
        float dx = target.x - chaser.x;
        float dy = target.y - chaser.y;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        // Within a hundredth of the width of the target, the chaser lands on it.
        if (distance <= correlatedWidth / 100f) {
            chaser.set(target);
            speed = 0f;
            return;
        }
        speed = Math.min(maxSpeed, speed + acceleration * millis);
        float step = Math.min(distance, speed * millis);
        chaser.offset(dx / distance * step, dy / distance * step);
    }
}
