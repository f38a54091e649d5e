/*
 * Holds a world size, speed limits and steering settings set through its setters, and moves an
 * array of MoveObjects one frame per update call. Each object is steered, has its speed clamped,
 * moves by its velocity and bounces off the walls. Pair collisions are checked after every object
 * has moved. Flee and follow share one target point, and fleeing takes precedence when both are
 * active.
 */
package com.mirivio.android.wallpaper.physics;

import android.graphics.PointF;

import java.util.Random;

/**
 * Moves badges in a rectangular world: they bounce off its edges, optionally off each other, and
 * run from or towards a touched point within a distance. Speeds stay between the minimum and
 * maximum magnitude.
 */
public class PhysicsEngine {

    private final Random random = new Random();

    private int worldWidth;
    private int worldHeight;
    /**
     * Speed limits in world units per frame; by default speeds are kept between 1 and 3.
     */
    private float minVelMag = 1F;
    private float maxVelMag = 3F;
    private boolean collide;
    private boolean flee;
    private boolean follow;
    private float fleeDistanceThreshold;
    private float followDistanceThreshold;
    /**
     * Shared by flee and follow, so setting either position moves the other's target too.
     */
    private final PointF target = new PointF();
    private boolean fleeTargetActive;
    private boolean followTargetActive;

    public void setWorldSize(int width, int height) {
        worldWidth = width;
        worldHeight = height;
    }

    public void setMinVelMag(float minVelMag) {
        this.minVelMag = minVelMag;
    }

    public void setMaxVelMag(float maxVelMag) {
        this.maxVelMag = maxVelMag;
    }

    public void setCollide(boolean collide) {
        this.collide = collide;
    }

    public void setFlee(boolean flee) {
        this.flee = flee;
    }

    public void setFollow(boolean follow) {
        this.follow = follow;
    }

    public void setFleeDistanceThreshold(float distance) {
        fleeDistanceThreshold = distance;
    }

    public void setFollowDistanceThreshold(float distance) {
        followDistanceThreshold = distance;
    }

    public void setPositionToFlee(float x, float y, boolean active) {
        target.set(x, y);
        fleeTargetActive = active;
    }

    public void setPositionToFollow(float x, float y, boolean active) {
        target.set(x, y);
        followTargetActive = active;
    }

    public void initObject(MoveObject obj) {
        randomizePosition(obj.pos);
        randomizeVelocity(obj.vel);
    }

    public void randomizePositions(MoveObject[] objs) {
        if (objs != null) {
            for (MoveObject obj : objs) {
                randomizePosition(obj.pos);
            }
        }
    }

    public void randomizeVelocities(MoveObject[] objs) {
        if (objs != null) {
            for (MoveObject obj : objs) {
                randomizeVelocity(obj.vel);
            }
        }
    }

    public void randomizePosition(PointF pos) {
        // Positions are uniform over the world rectangle, so setWorldSize must come first; with a
        // size of 0, every object lands at the origin.
        pos.set(random.nextFloat() * worldWidth, random.nextFloat() * worldHeight);
    }

    public void randomizeVelocity(PointF vel) {
        double angle = random.nextDouble() * 2 * Math.PI;
        // The magnitude is uniform in [min, max), and collapses to min if max is below it. With
        // min 1, max 3 and nextFloat 0.5, the magnitude is 2.
        float mag = minVelMag + random.nextFloat() * Math.max(0F, maxVelMag - minVelMag);
        vel.set((float) (Math.cos(angle) * mag), (float) (Math.sin(angle) * mag));
    }

    /**
     * Moves every object one frame.
     */
    public void update(MoveObject[] objs) {
        // A null array is ignored; an empty one simply does nothing.
        if (objs == null) {
            return;
        }
        for (MoveObject obj : objs) {
            // The clamp follows the steer so steered speeds stay within limits. The wall check
            // follows the move so it sees the new position.
            steer(obj);
            clampSpeed(obj.vel);
            obj.pos.offset(obj.vel.x, obj.vel.y);
            bounceOffWalls(obj);
        }
        // Each unordered pair is checked once, after all objects have moved.
        if (collide) {
            for (int i = 0; i < objs.length; i++) {
                for (int j = i + 1; j < objs.length; j++) {
                    collide(objs[i], objs[j]);
                }
            }
        }
    }

    private void steer(MoveObject obj) {
        boolean fleeing = flee && fleeTargetActive;
        boolean following = follow && followTargetActive;
        if (!fleeing && !following) {
            return;
        }
        float dx = target.x - obj.pos.x;
        float dy = target.y - obj.pos.y;
        float distance = (float) Math.hypot(dx, dy);
        float threshold = fleeing ? fleeDistanceThreshold : followDistanceThreshold;
        // Only objects strictly inside the threshold and not exactly on the target are steered; a
        // distance of 0 would divide by zero below.
        if (distance > 0F && distance < threshold) {
            // The velocity is aimed along the line to the target with length maxVelMag. For
            // example, dx 30 and dy 40 give distance 50, speed 3/50 and velocity (1.8, 2.4), whose
            // length is 3. Fleeing flips the sign.
            float speed = maxVelMag / distance;
            float sign = fleeing ? -1F : 1F;
            obj.vel.set(sign * dx * speed, sign * dy * speed);
        }
    }

    private void clampSpeed(PointF vel) {
        float mag = (float) Math.hypot(vel.x, vel.y);
        // A zero velocity has no direction to scale, so it is replaced with a random one.
        if (mag == 0F) {
            randomizeVelocity(vel);
        } else if (mag < minVelMag || mag > maxVelMag) {
            // Scales the velocity to the nearer limit and keeps its direction. With min 1 and max
            // 3, velocity (6, 8) has length 10, so the scale is 0.3, giving (1.8, 2.4).
            float scale = Math.max(minVelMag, Math.min(maxVelMag, mag)) / mag;
            vel.set(vel.x * scale, vel.y * scale);
        }
    }

    private void bounceOffWalls(MoveObject obj) {
        // A component flips only while it still points outward, so an object left past an edge is
        // not flipped back and forth on later frames. Positions are not pushed back inside.
        if (obj.pos.x < obj.radius && obj.vel.x < 0 || obj.pos.x > worldWidth - obj.radius && obj.vel.x > 0) {
            obj.vel.x = -obj.vel.x;
        }
        if (obj.pos.y < obj.radius && obj.vel.y < 0 || obj.pos.y > worldHeight - obj.radius && obj.vel.y > 0) {
            obj.vel.y = -obj.vel.y;
        }
    }

    /**
     * Two touching badges moving towards each other swap velocities (equal masses).
     */
    private void collide(MoveObject a, MoveObject b) {
        float dx = b.pos.x - a.pos.x;
        float dy = b.pos.y - a.pos.y;
        float minDistance = a.radius + b.radius;
        // A negative dot product of the relative velocity and the offset means the two are
        // closing. Overlapping pairs that are already separating are left alone, so they do not
        // swap back into each other.
        boolean approaching = (b.vel.x - a.vel.x) * dx + (b.vel.y - a.vel.y) * dy < 0;
        if (dx * dx + dy * dy < minDistance * minDistance && approaching) {
            float vx = a.vel.x;
            float vy = a.vel.y;
            a.vel.set(b.vel.x, b.vel.y);
            b.vel.set(vx, vy);
        }
    }
}
