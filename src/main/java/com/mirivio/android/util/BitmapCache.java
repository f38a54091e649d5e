/*
 * Keeps a bounded, most-recently-used set of decoded bitmaps keyed by path, loads misses on a
 * background task and tells a listener when a bitmap is ready or being dropped. asyncLoadImage is
 * the entry point. Under the shared lock it either moves a hit to the front of the order list, or
 * creates an unloaded entry, evicts one old entry if the list is full, and hands that entry's
 * bitmap to a LoadingTask as a spare to decode into. The task decodes without holding the lock,
 * and store then records the result unless the entry was deleted in the meantime. A path
 * containing semicolons names several images drawn side by side into one bitmap.
 */
package com.mirivio.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.TextUtils;

import com.aquafadas.utils.crypto.InputStreamFactory;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class BitmapCache {

	/**
	 * onImageReady receives bitmaps, either at once from asyncLoadImage on a loaded hit or later
	 * from a finished load. onImageRecycle reports a loaded bitmap being evicted just before it
	 * becomes the spare for another load.
	 */
	public interface ImageReadyListener {
		void onImageReady(String path, Bitmap bitmap);
		void onImageRecycle(String path, Bitmap bitmap);

		/**
		 * freeUpSpace asks this for each candidate, starting from the least recently used end; if
		 * it returns true for every path, nothing is evicted.
		 */
		boolean isPathStillRequired(String path);
	}

    /**
     * Two bytes per pixel with no alpha. Used for downsampled, concatenated and reused decodes; a
     * single image decoded at sample size 1 gets the decoder's default config instead.
     */
    private static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.RGB_565;

    /**
     * Number of entries in the order list at which eviction starts; also used as the initial
     * capacity of the map.
     */
    private final int maxSize;
    /**
     * Together with maxHeight, the target bounds used by sampleSize; a value of 0 or less leaves
     * that axis unconstrained.
     */
    private final int maxWidth;
    private final int maxHeight;
    /**
     * When true, an evicted bitmap is decoded into again if its dimensions match exactly, and
     * ratios from 1.2 to 1.8 are not downsampled.
     */
    private final boolean canReuseBitmaps;
    /**
     * Entries by path; order holds the same keys, most recent first. Both are changed only while
     * lock is held, and entry states are read under it by needsToRun and store.
     */
    private final Map<String, CachedImage> images;
    private final LinkedList<String> order;
    private final ReentrantLock lock;
    /**
     * Not guarded by the lock; each reader copies it into a local first, so a concurrent change
     * cannot make it null between the check and the call.
     */
    private ImageReadyListener imageReadyListener;

    public BitmapCache(int maxSize, int maxWidth, int maxHeight, boolean canReuseBitmaps) {
        super();
        this.maxSize = maxSize;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.lock = new ReentrantLock();
        this.images = new HashMap<String, CachedImage>(maxSize);
        this.order = new LinkedList<String>();
        this.canReuseBitmaps = canReuseBitmaps;
    }

    public void setImageReadyListener(ImageReadyListener listener) {
        this.imageReadyListener = listener;
    }

	/**
	 * Returns true only for an already loaded entry, and then notifies the listener on the
	 * caller's thread after unlocking, so the lock is not held while listener code runs. It
	 * returns false when a load is started or is still in progress; the task notifies later in
	 * that case.
	 */
	public boolean asyncLoadImage(String path) {
        Bitmap currentBitmap;
        lock.lock();
        try {
            CachedImage image = images.get(path);
            if (image == null) {

        	    Bitmap spare = null;
                // Evicts whenever the order list is full or over. If freeUpSpace finds nothing to
                // drop, the new entry is still added, so the cache can hold more than maxSize
                // entries.
                if (order.size() >= maxSize) {
                    String removedKey = freeUpSpace();
                    // Deletes the cached image.
                    // An event is fired immediately in order to recycle the bitmap accordingly.
                    if (removedKey!=null) {
                        // freeUpSpace already took the key out of order, so removing it from the
                        // map keeps the two collections in step.
                        CachedImage rmImage = images.remove(removedKey);
                        if (rmImage!=null) {
                        	// Only loaded entries fire the event. An entry still loading has no
                        	// bitmap, and its task will find it deleted and skip decoding or
                        	// storing.
                        	if (rmImage.isLoaded())
                        		notifyRecycleEvent(removedKey, rmImage.bitmap);
	                        // delete marks the entry deleted and returns its bitmap, which becomes
	                        // the spare the new load may decode into; the listener hears of it
	                        // before that reuse.
	                        spare = rmImage.delete();
                        }
                    }
                }

                // Creates and stores the cached image with a loading task.
                image = new CachedImage();
                // The entry is stored before the task is submitted, so later calls for the same
                // path find it and return false instead of starting a second load.
                images.put(path, image);
                order.addFirst(path);
                
                LoadingTask task = new LoadingTask(image, path, spare);
                task.submit();
                return false;
            }
            // A hit moves to the front; with a single entry it is already there. The remove is a
            // linear scan of the list.
            if (order.size() > 1) {
                order.remove(path);
                order.addFirst(path);
            }
            // An entry still loading counts as used for ordering, but the caller gets false and
            // waits for the task's notification.
            if (!image.isLoaded())
                return false;
            
            currentBitmap = image.bitmap;
        }
        finally {
            lock.unlock();
        }
        notifyListener(path, currentBitmap);
	    return true;
	}

	/**
	 * Never starts a load. Returns null for unknown, loading or deleted entries, and also for a
	 * loaded entry whose decode produced null.
	 */
	public Bitmap getPreloadedBitmap(String path) {
        lock.lock();
        try {
            CachedImage image = images.get(path);
            return (image!=null && image.isLoaded()) ? image.bitmap : null;
        }
        finally {
            lock.unlock();
        }
	}

    private void notifyListener(String imagePath, Bitmap image) {
        ImageReadyListener listener = imageReadyListener;
        if (listener!=null)
            listener.onImageReady(imagePath, image);
    }

    /**
     * Entries whose decode produced a null bitmap are not reported.
     */
    private void notifyRecycleEvent(String imagePath, Bitmap image) {
        ImageReadyListener listener = imageReadyListener;
        if (listener == null || image == null)
            return;

        listener.onImageRecycle(imagePath, image);
    }

    /**
     * Returns the evicted key, or null, after removing it from order; the caller removes it from
     * the map. With order [c, b, a] and a still required, b is chosen. Without a listener, the
     * last key is taken unconditionally.
     */
    private String freeUpSpace() {
        // skip over anything currently being processed
        ImageReadyListener listener = imageReadyListener;
        if (listener != null) {
            // walk backwards from the least recently used entry
            ListIterator<String> keys = order.listIterator(order.size());
            while (keys.hasPrevious()) {
                String path = keys.previous();
                if (listener.isPathStillRequired(path))
                    continue;
                keys.remove();
                return path;
            }
            return null;
        }

        // just drop off the end of the list
        return order.isEmpty() ? null : order.removeLast();
    }

    /**
     * Called by the task before decoding, so an entry evicted or cleared before its task ran costs
     * no decode.
     */
    private boolean needsToRun(CachedImage image) {
        lock.lock();
        try {
            return (!image.isDeleted());
        }
        finally {
            lock.unlock();
        }
    }
    
    /**
     * If the entry was deleted while decoding, the new bitmap is not stored and the entry stays
     * deleted.
     */
    private void store(CachedImage image, Bitmap bitmap) {
        lock.lock();
        try {
            if (image.isDeleted())
                return;
            
            image.load(bitmap);
        }
        finally {
        	lock.unlock();
        }
    }

    /**
     * Fast way to read the image size.
     * 
     * @param path
     *            The path of the image.
     * @param size
     *            Receives the image width (x) and image height (y).
     */
    public static void findImageSize(String path, Point size) {
    	// Compound path?
    	if (path.indexOf(";")>=0) {
    		// Use each image individually.
    		String[] paths = path.split(";");
    		// Parts are laid out horizontally: widths add up and the height is the tallest part,
    		// so 800x600 and 700x650 give 1500x650. Unlike readImageFile, parts are not trimmed
    		// and empty parts are not skipped.
    		int width = 0;
    		int height = 0;
    		
    		for (int i=0; i<paths.length; i++) {
        		BitmapFactory.Options o = new BitmapFactory.Options();
        		o.inJustDecodeBounds = true;
				InputStream is = InputStreamFactory.getInstance().createImageInputStream(paths[i]);
				BitmapFactory.decodeStream(is, null, o);
				FileUtil.INSTANCE.closeStream(is);
				width += o.outWidth;
				height = Math.max(height, o.outHeight);
    		}
    		
    		size.x = width;
    		size.y = height;
    	}
    	else {
    		BitmapFactory.Options o = new BitmapFactory.Options();
    		o.inJustDecodeBounds = true;
			InputStream is = InputStreamFactory.getInstance().createImageInputStream(path);
			BitmapFactory.decodeStream(is, null, o);
			FileUtil.INSTANCE.closeStream(is);
    		size.x = o.outWidth;
    		size.y = o.outHeight;
    	}
    }

	/**
	 * "a.jpg; ;b.jpg" gives names [a.jpg, b.jpg] and a concatenation, while "a.jpg;" reads a.jpg
	 * alone. If every name is blank, the whole path string is read as one file.
	 */
	private Bitmap readImageFile(String path, Bitmap spare) {
    	// Compound path?
    	if (path.indexOf(";")>=0) {
    		String[] split = path.split(";");
	        List<String> names = new ArrayList<String>(split.length);
	        for (String name : split) {
	            name = name.trim();
	            if (!TextUtils.isEmpty(name))
	                names.add(name);
	        }
	        if (!names.isEmpty())
	            return names.size() == 1 ? readSingleImageFile(names.get(0), spare) : readConcatImageFiles(names, spare);
    	}

        return readSingleImageFile(path, spare);
	}

    /**
     * Up to three decodes: a bounds-only pass for the size, an attempt into the spare, then a
     * normal decode with the computed sample size.
     */
    private Bitmap readSingleImageFile(String path, Bitmap spare) {
		BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
		InputStream is = InputStreamFactory.getInstance().createImageInputStream(path);
        BitmapFactory.decodeStream(is, null, o);
        FileUtil.INSTANCE.closeStream(is);
        int width = o.outWidth;
        int height = o.outHeight;

		// Reuse requires the spare's width and height to equal the file's exactly, because the
		// decode into it is at full size. A null result or an exception falls through to a fresh
		// decode, and the catch closes the stream.
		if (canReuseBitmaps && spare != null) {
			int spareWidth = spare.getWidth();
			int spareHeight = spare.getHeight();
            if (spareWidth == width && spareHeight == height) {
            	try {
            		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inSampleSize = 1;
                    setReuseOpt(decodeOptions, spare);
    				is = InputStreamFactory.getInstance().createImageInputStream(path);
                    Bitmap out = BitmapFactory.decodeStream(is, null, decodeOptions);
                    FileUtil.INSTANCE.closeStream(is);
                    if (out != null) return out;
            	}
            	catch (Exception ignore) { FileUtil.INSTANCE.closeStream(is); }
            }
        }

        // At sample size 1 the image is decoded plainly; above that it is decoded as RGB_565 at
        // the reduced size.
        int sampleSize = sampleSize(width, height);
        
		is = InputStreamFactory.getInstance().createImageInputStream(path);
        Bitmap bitmap;
        if (sampleSize<=1)
        	bitmap = BitmapFactory.decodeStream(is);
        else {
	        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	        decodeOptions.inSampleSize = sampleSize;
	        decodeOptions.inPreferredConfig = DEFAULT_CONFIG;
	        bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
        }
        FileUtil.INSTANCE.closeStream(is);
        return bitmap;
    }

    /**
     * First reads each part's bounds to get the total width and the tallest height.
     * allPartsAreSameSize stays true only while each part matches the previous one. Two 500x700
     * parts give 1000x700 with a part size of 500x700, which lets concat reuse one part bitmap for
     * every decode.
     */
    private Bitmap readConcatImageFiles(List<String> paths, Bitmap spare) {
    	BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

		int width = 0;
		int height = 0;
		int prevWidth = 0;
		int prevHeight = 0;
		boolean allPartsAreSameSize = true;
		
        for (String path : paths) {
    		InputStream is = InputStreamFactory.getInstance().createImageInputStream(path);
            BitmapFactory.decodeStream(is, null, o);
            FileUtil.INSTANCE.closeStream(is);
            
			int w = o.outWidth;
			int h = o.outHeight;
			width += w;
			if (height < h)
				height = h;
			
			// prevWidth is 0 only before the first part, so the first part is not compared.
			if (prevWidth>0 && allPartsAreSameSize) {
				allPartsAreSameSize = (prevWidth == w && prevHeight == h);
			}
			
			prevWidth = w;
			prevHeight = h;
        }

        int partsWidth = allPartsAreSameSize ? prevWidth : 0;
        int partsHeight = allPartsAreSameSize ? prevHeight : 0;
        
		// The spare is used only when it matches the total concatenated size; any exception falls
		// back to allocating a new bitmap.
		if (canReuseBitmaps && spare != null) {
			int spareWidth = spare.getWidth();
			int spareHeight = spare.getHeight();
            if (spareWidth == width && spareHeight == height) {
            	try {
            		return concat(paths, spare, partsWidth, partsHeight);
            	}
            	catch (Exception ignore) { }
            }
        }

        int sampleSize = sampleSize(width, height);
        
        Bitmap bitmap;
        if (sampleSize<=1) {
        	// When no part reported a positive size, a 1x1 bitmap is returned instead of
        	// attempting a zero-sized allocation.
        	bitmap = width>0 && height>0 ? concat(paths, Bitmap.createBitmap(width, height, DEFAULT_CONFIG), partsWidth, partsHeight) :
        		Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        }
        else {
        	// Canvas size is the total divided by the sample size, for example 3000x1500 at 2
        	// gives 1500x750; Math.max keeps each side at least 1.
        	int w = Math.max(1, width / sampleSize);
        	int h = Math.max(1, height / sampleSize);
        	bitmap = concatScaled(paths, Bitmap.createBitmap(w, h, DEFAULT_CONFIG), sampleSize);
        }

        return bitmap;
    }

    /**
     * Draws the parts left to right at y 0, advancing x by each decoded width; a part that fails
     * to decode is skipped without advancing. With a part bitmap, every decode writes into it via
     * inBitmap, and each result is drawn onto the canvas before the next decode overwrites it.
     */
    private Bitmap concat(List<String> paths, Bitmap img, int partsWidth, int partsHeight) {
		Canvas canvas = new Canvas();
		canvas.setBitmap(img);
		int x = 0;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Bitmap part = partsWidth>0 && partsHeight>0 ?
			Bitmap.createBitmap(partsWidth, partsHeight, DEFAULT_CONFIG) : null;

        for (String path : paths) {
            InputStream is = InputStreamFactory.getInstance().createImageInputStream(path);
            if (part != null) {
        		BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = 1;
                setReuseOpt(o, part);
                Bitmap bm = BitmapFactory.decodeStream(is, null, o);
                if (bm != null) {
    			canvas.drawBitmap(bm, x, 0, paint);
    			x += bm.getWidth();
                }
            } else {
	            Bitmap bm = BitmapFactory.decodeStream(is);
	            if (bm != null) {
				canvas.drawBitmap(bm, x, 0, paint);
				x += bm.getWidth();
	            }
            }
            FileUtil.INSTANCE.closeStream(is);
		}
		
		return img;
	}

	/**
	 * Each part is decoded at the same sample size as the canvas, drawn, then recycled, since its
	 * pixels now live in img.
	 */
	private static Bitmap concatScaled(List<String> paths, Bitmap img, int scale) {
		Canvas canvas = new Canvas();
		canvas.setBitmap(img);
		int x = 0;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
        for (String path : paths) {
    		BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = scale;
            o.inPreferredConfig = DEFAULT_CONFIG;
            InputStream is = InputStreamFactory.getInstance().createImageInputStream(path);
            Bitmap bm = BitmapFactory.decodeStream(is, null, o);
            
            FileUtil.INSTANCE.closeStream(is);

            if (bm != null) {
                canvas.drawBitmap(bm, x, 0, paint);
                x += bm.getWidth();
                bm.recycle();
            }
		}
		
		return img;
	}

    /**
     * Only ratios above 2 are downsampled, because powerOfTwoBelow gives 1 for any value up to 2.
     * For example, a 3000x1500 image with limits 1000x1000 gives a ratio of 3, ceil 3, and a
     * sample size of 2. A limit of 0 or less ignores that axis.
     */
    private int sampleSize(double w, double h) {
    	double widthRatio = maxWidth > 0 ? w / maxWidth : 1;
    	double heightRatio = maxHeight > 0 ? h / maxHeight : 1;
    	double ratio = Math.max(widthRatio, heightRatio);
        // Figuring out the proper sampleSize using heuristic
        int sampleSize;
        if (ratio<=1)
            sampleSize = 1;
        // small ratios are not down sampled when bitmaps can be reused
        else if (canReuseBitmaps && (ratio <= 1.8) && (ratio >= 1.2))
        	sampleSize = 1;
        else
            sampleSize = powerOfTwoBelow((int) Math.ceil(ratio));
        return sampleSize;
    }

    /**
     * Largest power of two strictly below value, minimum 1: 2 gives 1, 3 gives 2, 4 gives 2, 5
     * gives 4, and 1 or less gives 1.
     */
    public int powerOfTwoBelow(int value) {
        int retval = 1;
        for (int pow2 = 1; pow2 < value; pow2 <<= 1) {
            retval = pow2;
        }
        return retval;
    }

    
    /**
     * inBitmap makes the decoder write into img instead of allocating a new bitmap.
     */
    private void setReuseOpt(BitmapFactory.Options opts, Bitmap img) {
    	opts.inBitmap = img;
    	opts.inPreferredConfig = DEFAULT_CONFIG;
    }

    /**
     * Deletes every key in order, starting from the least recent. No recycle events fire, and
     * tasks still in flight see their entries as deleted.
     */
    public void clear() {
        lock.lock();
        try {
            while (!order.isEmpty()) {
                String key = order.removeLast();
                CachedImage image = images.remove(key);
                if (image!=null) image.delete();
            }
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Empties the cache when the object is finalized.
        clear();
        super.finalize();
    }

    /**
     * Carries one entry, its path and the optional spare. doTask decodes and stores the bitmap;
     * onPostExecute reports the result to the listener.
     */
    protected class LoadingTask extends StatelessAsyncTask {
        private final CachedImage image;
        private final String path;
        private final Bitmap spare;

        public LoadingTask(CachedImage image, String path, Bitmap spare) {
            this.image = image;
            this.path = path;
            this.spare = spare;
        }

        @Override
        protected void doTask() {
        	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT); 
            if (needsToRun(image)==false)
                return;
            Bitmap bitmap = readImageFile(path, spare);
            store(image, bitmap);
        }

        @Override
        protected void onPostExecute() {
            // Looks the bitmap up by path rather than reading the entry directly, so the listener
            // gets null if the entry was evicted, or replaced by one still loading, or if decoding
            // failed.
            notifyListener(path, getPreloadedBitmap(path));
        }
    }

    /**
     * Entries start NOT_LOADED and move to LOADED through store or to DELETED through delete.
     * Because store refuses deleted entries, DELETED is final; all transitions happen under the
     * cache lock.
     */
    protected static class CachedImage {
        public static int STATE_NOT_LOADED=0;
        public static int STATE_LOADED=1;
        public static int STATE_DELETED=2;

        private int state = STATE_NOT_LOADED;
        private Bitmap bitmap;

        public CachedImage() { }

        protected void load(Bitmap bitmap) {
            this.state = STATE_LOADED;
            this.bitmap = bitmap;
        }

        protected Bitmap delete() {
        	Bitmap bitmap = this.bitmap;
            this.bitmap = null;
            this.state = STATE_DELETED;
            return bitmap;
        }

        public boolean isDeleted() {
            return state == STATE_DELETED;
        }

        public boolean isLoaded() {
            return state == STATE_LOADED;
        }

    }
}
