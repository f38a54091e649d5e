/*
 * Holds process-wide static caches: the current user, a synchronized MRUCache (built with 3) of
 * decoded default images keyed by a type label, and an ImageCache (built with 8) of cover bitmaps.
 * Cover keys are strings built from each ImageConfig, and all cover access locks on the coverCache
 * object. getImageConfigFromCacheKey turns a key back into an ImageConfig. clear empties both
 * image caches and then calls init to build new ones.
 */
package com.mirivio.android.providers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.User;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ImageCache;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.MRUCache;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/**
 * The cache class contains the {@link com.mirivio.android.content.User}
 * object of the user as well as the default images and the cover images.
 * A cache is useful to store frequently used data into a faster memory medium.
 */
public class Cache {

	private static User currentUser;
	private static Map<String, Bitmap> defaultImages;

	private static ImageCache coverCache;

	private final static String TAG = Cache.class.getName();

	static {
		init();
	}

	private static void init() {
        defaultImages = new MRUCache<String, Bitmap>(3);
		coverCache = new ImageCache(8);
		// The MRU map is replaced by a synchronized view of itself, so all later access to
		// defaultImages goes through that wrapper.
		defaultImages = Collections.synchronizedMap(defaultImages);
	}

	/**
	 * Add a new entry to coverCache
	 */
	public static void addImage(ImageConfig imageConfig, Bitmap img) {
		if (imageConfig != null && img != null) {
			synchronized (coverCache) {
				coverCache.put(getImageConfigCacheKey(imageConfig), img);
			}
		}
	}

	public static Bitmap deleteImage(ImageConfig imageConfig) {
		Bitmap result = null;
		if (imageConfig != null) {
			synchronized (coverCache) {
				result = coverCache.remove(getImageConfigCacheKey(imageConfig));
			}
		}
		return result;
	}

	/**
	 * Checks if the image is in the coverCache and returns it.
	 */
	public static Bitmap getImage(ImageConfig imageConfig) {
		Bitmap result = null;
		if (imageConfig == null) {
			result = null;
		} else {
			synchronized (coverCache) {
				result = coverCache.get(getImageConfigCacheKey(imageConfig));
			}
			// A recycled bitmap can no longer be drawn, so it is removed from the cache and the
			// call reports a miss.
			if (result != null && result.isRecycled()) {
				deleteImage(imageConfig);
				result = null;
				Log.d(TAG, "getImage returned a null image");
			}
		}
		return result;
	}

	public static User getUser() {
		return currentUser;
	}

	public static void setUser(User user) {
		currentUser = user;
	}

	public static void clear() {
		defaultImages.clear();
		synchronized (coverCache) {
			coverCache.clear();
			// init creates new cache objects, so a reference obtained earlier from getCoverCache
			// still points to the old, cleared instance.
			init();
		}
	}

	public static void clearCovers() {
		synchronized (coverCache) {
			coverCache.clear();
		}
	}

	public static Bitmap getDefaultTabImage(Context cx) {
		return getDefaultImage(cx, R.drawable.default_tab_img, "tab");
	}

	public static Bitmap getDefaultCoverImage(Context cx) {
		return getDefaultImage(cx, R.drawable.default_cover_img, "DEFAULT_BOOK_COVER_IMAGE_TYPE");
	}

	private static Bitmap getDefaultImage(Context cx, int id, String imageType) {
		String key = imageType;
		Bitmap defaultImage = null;
		AssetFileDescriptor fd = null;
		InputStream is = null;

		defaultImage = defaultImages.get(key);
		if (defaultImage == null) {
			try {
				fd = cx.getResources().openRawResourceFd(id);
				is = cx.getResources().openRawResource(id);

				// The buffer is sized from the raw resource length. The bytes from one read are
				// decoded and stored under the type label, so later calls skip the load.
				final byte[] defaultImageBytes = new byte[(int) fd.getLength()];
				is.read(defaultImageBytes);

				defaultImage = ImageHelper.INSTANCE.getBitmap(defaultImageBytes);
				defaultImages.put(key, defaultImage);
			} catch (IOException e) {
				// On failure null is returned and nothing is cached, so the next call tries the
				// load again.
				Log.e("IMAGE: ", "Default " + imageType + " image couldn't be loaded");
			} finally {
				if (fd != null) try {
					fd.close();
				} catch (IOException e) {
					Log.e(TAG, "", e);
				}
				if (is != null) try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, "", e);
				}
			}
		}
		return defaultImage;
	}

	/**
	 * A key is imageId.typeString, followed by (rawURL) when a URL is present; an empty id gives
	 * an empty key. Example: id "42", type string "cover" and no URL give "42.cover".
	 */
	public static String getImageConfigCacheKey(ImageConfig imageConfig) {
		String result;
		if (TextUtils.isEmpty(imageConfig.getImageId()))
			result = "";
		else {
			result = imageConfig.getImageId() + "." + imageConfig.getType().getImageTypeString();
			if (imageConfig.hasURL())
				result += "(" + imageConfig.getRawURL() + ")";
		}
		return result;
	}

	/**
	 * Reverses getImageConfigCacheKey: the id is the text before the first dot, the type runs from
	 * there to the first "(" or the end, and the URL lies between "(" and the first ")". Example:
	 * "42.cover(u)" gives id "42", type "cover" and URL "u".
	 */
	public static ImageConfig getImageConfigFromCacheKey(String key) {
		String typeString, imageId;
		String url = null;
		int urlIndex = key.indexOf("(");
		if (urlIndex == -1)
			urlIndex = key.length();
		typeString = key.substring(key.indexOf(".") + ".".length(), urlIndex);
		imageId = key.substring(0, key.indexOf("."));
		if (urlIndex != key.length())
			url = key.substring(urlIndex + 1, key.indexOf(")"));
		return new ImageConfig(imageId, ImageType.getValue(typeString), url);
	}

	/**
	 * Keys for bundled resources are the android.resource URI of this package followed by the
	 * resource id.
	 */
	public static String getResourceImageCacheKey(int imageResource) {
		return "android.resource://" + Application.getContext().getPackageName() + "/" + imageResource;
	}

	public static ImageCache getCoverCache() {
		return coverCache;
	}

}
