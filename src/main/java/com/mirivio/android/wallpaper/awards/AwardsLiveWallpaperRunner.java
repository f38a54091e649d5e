/*
 * Runs a live wallpaper that draws award badge bitmaps moving under a PhysicsEngine onto a
 * SurfaceHolder. The constructor loads preference values into the engine and builds the object
 * array. Preference changes and award updates either rebuild that array or retune the engine.
 * Surface and offset callbacks set the world size, which can span all home screens, and shift the
 * view by the scroll offset. drawFrame steps the engine, paints every object and reposts itself on
 * the Handler every 25 ms while visible; onDestroy stops that loop and recycles the bitmaps.
 */
package com.mirivio.android.wallpaper.awards;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.readinglife.awardsengine.AwardType;
import com.mirivio.android.readinglife.awardsengine.AwardsEngine;
import com.mirivio.android.readinglife.awardsengine.AwardsEngineListener;
import com.mirivio.android.readinglife.awardsengine.awards.Award;
import com.mirivio.android.wallpaper.physics.MoveObject;
import com.mirivio.android.wallpaper.physics.PhysicsEngine;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AwardsLiveWallpaperRunner implements SharedPreferences.OnSharedPreferenceChangeListener, AwardsEngineListener {


    //////////////////////////////////////////
    // member fields
    //////////////////////////////////////////

    private final Handler mHandler = new Handler();
    private Context mContext;
    private SurfaceHolder mSurfaceHolder;
    private int mSurfaceWidth = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    private boolean mVisible;
    private AwardsLiveWallpaperPrefs mPrefs;
    private MoveObject[] objs;
    private PhysicsEngine mEngine;
    private int mBgColor = 0xff222222;
    private float mXOffset;
    private float mXOffsetStep;
    private int mTotalWidth;
    private float mTranslateX;
    private float mActualTranslateX;
    private boolean mDestroyed;

    /**
     * One shared Runnable instance, so it can be removed from the handler before being reposted,
     * which keeps at most one frame pending.
     */
    private final Runnable mDrawFrame = () -> drawFrame();



    //////////////////////////////////////////
    // static fields
    //////////////////////////////////////////

    static Paint bitmapPaint;
    static {
        // SRC_ATOP with black at alpha 102 darkens badge pixels only where the badge is opaque,
        // leaving transparent areas transparent.
        int color = Color.argb(102, 0, 0, 0);
        ColorFilter fade = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        bitmapPaint = new Paint();
        bitmapPaint.setColorFilter(fade);
    }



    //////////////////////////////////////////
    // constructor / destructor
    //////////////////////////////////////////

    public AwardsLiveWallpaperRunner(Context context, SurfaceHolder surfaceHolder) {
        mContext = context;
        mSurfaceHolder = surfaceHolder;
        mPrefs = new AwardsLiveWallpaperPrefs(context, this);
        mEngine = new PhysicsEngine();
        mEngine.setFleeDistanceThreshold(545F);
        mEngine.setFollowDistanceThreshold(316F);
        // The engine is configured from preferences before any objects are built, because
        // createMoveObject passes each new object to mEngine.initObject.
        mPrefs.setEngineCollide(mEngine);
        mPrefs.setEngineFleeFollow(mEngine);
        mPrefs.setEngineVelRange(mEngine);
        initObjectArray();
    }

    public void onDestroy() {
        // Set first so that an award-update runnable already posted to the handler skips its
        // rebuild.
        mDestroyed = true;
        AwardsEngine.instance().removeListener(this);
        removeCallbacks();
        recycleAllBitmaps();
        mPrefs.unregisterOnSharedPreferenceChangeListener();
    }



    //////////////////////////////////////////
    // SharedPreferenceChangeListener
    //////////////////////////////////////////

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to the award source or count rebuilds every object, recycling the old bitmaps.
        if(key.equals(mPrefs.USER_AWARDS_KEY) || key.equals(mPrefs.NUM_AWARDS_KEY)) {
            initObjectArray();
        }
        else if(key.equals(mPrefs.COLLIDE_AWARDS_KEY)) {
            mPrefs.setEngineCollide(mEngine);
        }
        else if(key.equals(mPrefs.TOUCH_ACTION_KEY)) {
            mPrefs.setEngineFleeFollow(mEngine);
        }
        else if(key.equals(mPrefs.ALL_SCREENS_KEY)) {
            // Switches between a world that spans all pages and one that is a single surface wide,
            // then re-randomizes positions so objects fall inside the new bounds.
            if(mPrefs.isUseAllScreens()) {
                mWidth = mTotalWidth;
                mTranslateX = mActualTranslateX;
            }
            else {
                mWidth = mSurfaceWidth;
                mTranslateX = 0F;
            }
            mEngine.setWorldSize(mWidth, mHeight);
            mEngine.randomizePositions(objs);
        }
        else if(key.equals(mPrefs.AWARD_SPEED_MEAN_KEY)) {
            mPrefs.setEngineVelRange(mEngine);
            mEngine.randomizeVelocities(objs);
        }
    }


    //////////////////////////////////////////
    // methods
    //////////////////////////////////////////

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void removeCallbacks() {
        mHandler.removeCallbacks(mDrawFrame);
    }

    public void onSurfaceChanged(int width, int height) {
        // Reacts only to a real size change; a repeat call with the same size neither resets
        // objects nor draws.
        if(width != mSurfaceWidth || height != mHeight) {
            mSurfaceWidth = width;
            mWidth = width;
            mHeight = height;
            if(mPrefs.isUseAllScreens()) {
                // Recomputed here because the total width depends on the surface width that was
                // just stored.
                calculateTotalWidth();
                mWidth = mTotalWidth;
                mTranslateX = mActualTranslateX;
            }
            else {
                mTranslateX = 0F;
            }
            mEngine.setWorldSize(mWidth, mHeight);
            for(int i=0; i < objs.length; i++) {
                mEngine.randomizePosition(objs[i].pos);
                mEngine.randomizeVelocity(objs[i].vel);
            }
            // Draws at once, which also starts the repost loop if the wallpaper is visible.
            drawFrame();
        }
    }

    public void onOffsetsChanged(float xOffset, float xOffsetStep) {
        mXOffset = xOffset;
        mXOffsetStep = xOffsetStep;
        calculateTotalWidth();
        if(mPrefs.isUseAllScreens()) {
            // Checked before mWidth is overwritten, so positions reset only when the world width
            // changes; plain scrolling only moves mTranslateX.
            boolean changed = mWidth != mTotalWidth;
            mWidth = mTotalWidth;
            mTranslateX = mActualTranslateX;
            mEngine.setWorldSize(mWidth, mHeight);
            if(changed) {
                mEngine.randomizePositions(objs);
            }
        }

    }

    private void calculateTotalWidth() {
        // n is the number of pages after the first. An xOffsetStep of 0.25 gives n = 4, so on a
        // 1080 px surface mTotalWidth is 5400 and an xOffset of 0.5 gives 0.5 * 1080 * 4 = 2160. A
        // step of 0 gives n = 0, the surface width, and no shift.
        int n = mXOffsetStep > 0F ? (int)(1F / mXOffsetStep) : 0;
        mTotalWidth = mSurfaceWidth * (n + 1);
        mActualTranslateX = mXOffset * mSurfaceWidth * n;
    }

    public void setTouchPosition(float x, float y) {
        switch(mPrefs.getTouchAction()) {
            case FLEE:
                // The touch x is in screen coordinates, so it is shifted by mTranslateX into world
                // coordinates; any other touch action is ignored.
                mEngine.setPositionToFlee(mTranslateX+x, y, true);
                break;
            case FOLLOW:
                mEngine.setPositionToFollow(mTranslateX+x, y, true);
                break;
        }
    }

    @Override
    public void onAwardsUpdated(Set<Award> awards, int newlyCompleted) {
        // Just update the list if awards have been added.
        Log.d("AwardsLiveWallpaperRunner", "onAwardsUpdated - newlyCompleted: " + newlyCompleted);
        // Only newly completed awards trigger a rebuild, and it runs on the handler's thread, the
        // same one that runs drawFrame.
        if(newlyCompleted > 0) {
            mHandler.post(() -> {
                // Checked when the runnable runs, since the runner may be destroyed or the
                // preference switched after the post.
                if (!mDestroyed && mPrefs.isUseUserAwards()) {
                    initObjectArray();
                }
            });
        }
    }


    private void initObjectArray() {
        if(objs != null) {
            recycleAllBitmaps();
        }

        AwardType[] awards;

        // With user awards, the array is sized by the completed count and filled with completed
        // awards in iteration order, and this runner listens for further updates; otherwise every
        // AwardType is used and the listener is removed.
        if(mPrefs.isUseUserAwards()) {
            Set<Award> allAwards = AwardsEngine.instance().getAllAwards();
            awards = new AwardType[AwardsEngine.instance().getCompletedAwardCount()];
            if (awards.length > 0) {
                Iterator<Award> iter = allAwards.iterator();
                for (int i = 0; i < awards.length; i++) {
                    Award a;
                    do {
                        // Skips incomplete awards and stops at the set's last element.
                        a = iter.next();
                    } while (!a.isComplete() && iter.hasNext());
                    if (a != null) {
                        awards[i] = a.getType();
                    }
                }
            }
            AwardsEngine.instance().addListener(this);
        }
        else {
            AwardsEngine.instance().removeListener(this);
            awards = AwardType.values();
        }

        // The retry loop rejects indices already taken. Since objs is never longer than awards,
        // each pick still has an unused index left, so every slot gets a distinct award.
        HashSet<Integer> used = new HashSet<>();
        objs = new MoveObject[Math.min(awards.length, mPrefs.getMaxAwardsToShow())];

        for(int i=0; i < objs.length; i++) {
            int awardIndex;

            do {
                awardIndex = (int)(Math.random() * awards.length);
            } while(used.contains(awardIndex) && used.size() < awards.length);

            used.add(awardIndex);
            objs[i] = createMoveObject(awards[awardIndex].getSmallImageId());
        }
    }

    private MoveObject createMoveObject(int imageId) {
        MoveObject obj = new MoveObject();
        obj.bitmap = createBitmap(imageId);
        // The radius is half the larger side, so an 80×60 badge gives 40.
        obj.radius = obj.bitmap == null ? 0F : Math.max(obj.bitmap.getWidth()/2, obj.bitmap.getHeight()/2);
        mEngine.initObject(obj);
        return obj;
    }

    private Bitmap createBitmap(int imageId) {
        Bitmap badge = BitmapFactory.decodeResource(mContext.getResources(), imageId);
        // The decoded badge is copied into a new ARGB_8888 bitmap through the darkening paint, and
        // the decoded source is recycled once copied.
        Bitmap result = Bitmap.createBitmap(badge.getWidth(), badge.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(badge, 0f, 0f, bitmapPaint);
        badge.recycle();

        return result;
    }

    private void recycleAllBitmaps() {
        if(objs != null) {
            for(int i=0; i < objs.length; i++) {
                objs[i].bitmap.recycle();
            }
        }
    }



    void drawFrame() {
        Canvas c = null;
        try {
            // The engine steps even when no canvas is available.
            mEngine.update(objs);
            c = mSurfaceHolder.lockCanvas();
            if (c != null) {
                c.drawColor(mBgColor);

                for(int i=0; i < objs.length; i++) {
                    drawObject(c, objs[i]);
                }
            }
        } finally {
            // Unlocking in finally releases the surface even if drawing throws.
            if (c != null) {
                mSurfaceHolder.unlockCanvasAndPost(c);
            }
        }

        // Dropping any pending frame first stops a direct call, such as from onSurfaceChanged,
        // from starting a second loop; 25 ms gives about 40 frames per second.
        mHandler.removeCallbacks(mDrawFrame);
        if (mVisible) {
            mHandler.postDelayed(mDrawFrame, 25);
        }
    }

    private void drawObject(Canvas c, MoveObject obj) {
        // Skips bitmaps that have already been recycled, for example after onDestroy or a rebuild.
        if(obj.bitmap == null || obj.bitmap.isRecycled()) {
            return;
        }

        // Centres the bitmap on pos, then shifts it left by mTranslateX so the current page of a
        // wide world is shown.
        float left = (obj.pos.x - (obj.bitmap.getWidth()/2)) - mTranslateX;
        float top = obj.pos.y - (obj.bitmap.getHeight()/2);
        c.drawBitmap(obj.bitmap, left, top, null);

    }
}
