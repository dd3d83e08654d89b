/*
 * Keeps circle-cropped avatar bitmaps in one shared memory cache. Each entry is keyed by the image
 * url plus "_circle", and the bundled default avatar has its own key. getCircleAvatar only reads
 * that cache and builds the default crop when needed. loadCircleAvatar falls back to a lazily
 * created BitmapLoader, crops what it fetches, stores the crop and passes it to the caller. Both
 * lazy singletons use the same BitmapMemoryCache, because getBitmapCache wires the loader to
 * getMemoryCache. Every public method synchronizes on the class.
 */
package com.elmetia.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.kryptanium.util.bitmap.BitmapLoader;
import com.kryptanium.util.bitmap.BitmapMemoryCache;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.res.ids.DrawableIds;

public class AvatarLoader {
    private static BitmapLoader bitmapCache;
    private static BitmapMemoryCache memoryCache;

    // A null url yields the bundled default avatar, cut to a circle and cached.
    public static synchronized Bitmap getCircleAvatar(Context context, String url, boolean defaultAvatar) {
        Bitmap circleAvatar;
        if (url != null) {
            // Key example: url "img/7.png" becomes "img/7.png_circle", the same key
            // loadCircleAvatar writes after a fetch.
            circleAvatar = getMemoryCache().get(new StringBuilder(String.valueOf(url)).append("_circle").toString());
            if (circleAvatar != null) {
                return circleAvatar;
            }
            // When defaultAvatar is true, a miss recurses with a null url to return the default
            // crop; that call passes false, so it cannot recurse again.
            return defaultAvatar ? getCircleAvatar(context, null, false) : null;
        } else {
            circleAvatar = getMemoryCache().get("default_avatar_circle");
            if (circleAvatar == null) {
                // Requires the default_avatar drawable to be a BitmapDrawable, or the cast throws.
                circleAvatar = BitmapUtil.createCircleBitmap(((BitmapDrawable) context.getResources().getDrawable(DrawableIds.default_avatar)).getBitmap());
                getMemoryCache().put("default_avatar_circle", circleAvatar);
            }
        }
        return circleAvatar;
    }

    public static synchronized BitmapMemoryCache getMemoryCache() {
        if (memoryCache == null) {
            // The first call creates the cache, and later calls return the same instance.
            memoryCache = new BitmapMemoryCache(10, 20);
        }
        return memoryCache;
    }

    public static synchronized void loadCircleAvatar(Context context, String url, BitmapLoadListener callback) {
        // A null url never reaches the loader, since getCircleAvatar returns the default crop for
        // it. An empty url misses the cache and gets onLoaded(null) below.
        Bitmap circle = getCircleAvatar(context, url, false);
        if (circle != null) {
            if (callback != null) {
                callback.onLoaded(circle);
            }
        } else if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onLoaded(null);
            }
        } else {
            // The fetch completes through this listener, and because callback may be null, each
            // branch checks it.
            getBitmapCache().load(url, new BitmapLoadListener() {
                @Override
                public void onLoadFailed() {
                    if (callback != null) {
                        callback.onLoadFailed();
                    }
                }

                @Override
                public void onLoaded(Bitmap result) {
                    if (result != null) {
                        String circleKey = new StringBuilder(String.valueOf(url)).append("_circle").toString();
                        Bitmap circleAvatar = BitmapUtil.createCircleBitmap(result);
                        // Stores the crop under the key getCircleAvatar reads, so later calls for
                        // this url are cache hits. memoryCache is already set, because
                        // getCircleAvatar ran first in this method.
                        AvatarLoader.memoryCache.put(circleKey, circleAvatar);
                        if (callback != null) {
                            callback.onLoaded(circleAvatar);
                        }
                    } else if (callback != null) {
                        // A null result is passed on as onLoaded(null), not reported as a failure.
                        callback.onLoaded(result);
                    }
                }
            });
        }
    }

    public static synchronized BitmapLoader getBitmapCache() {
        if (bitmapCache == null) {
            bitmapCache = new BitmapLoader();
            bitmapCache.setMemoryCache(getMemoryCache());
        }
        return bitmapCache;
    }
}
