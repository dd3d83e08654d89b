/*
 * Keeps three lazily built BitmapCache objects, for thumbnails, medium and large images, in static
 * fields shared by the whole process. Each getter builds its cache on first call with its own
 * BitmapCacheParams and square maximum size, and returns that same object until destroy or
 * clearLargeCache clears it and sets the field back to null; the next getter call then builds a
 * fresh one. The singleton instance holds no state of its own and only carries the clearing
 * methods.
 */
package com.elmetia.imagecache;

import android.content.Context;

import com.kryptanium.util.bitmap.BitmapCache;
import com.kryptanium.util.bitmap.BitmapCacheParams;
import com.elmetia.core.AppContext;
import com.elmetia.res.R;

public class ImageCacheManager {
	
	private static ImageCacheManager instance;

	private static BitmapCache thumbnailCache;


	private static BitmapCache mediumCache; 

	private static BitmapCache largeCache;	

        public static ImageCacheManager getInstance() {
		if (instance == null) {
			instance = new ImageCacheManager();
		}
		return instance;
	}
	
	private ImageCacheManager()
	{
		
	}
    public static BitmapCache getThumbnailCache() {
        if (thumbnailCache == null) {

            thumbnailCache = new BitmapCache();

            thumbnailCache.setParams(new BitmapCacheParams(20, 10));

            int size = 180;

            // Stored images are capped at 180 by 180 pixels, against 480 for the medium cache and
            // 1280 for the large one.
            thumbnailCache.setMaxSize(size, size);
        }
        return thumbnailCache;
    }
    
    public static BitmapCache getMediumCache() {
        if (mediumCache == null) {
            mediumCache = new BitmapCache();
            mediumCache.setParams(new BitmapCacheParams(3, 6));
            Context context = AppContext.getContext();
            context.getResources().getDimensionPixelSize(R.dimen.medium_image_size);
            mediumCache.setMaxSize(480, 480);
        }
        return mediumCache;
    }	
    
    public static BitmapCache getLargeCache() {
        if (largeCache == null) {
            largeCache = new BitmapCache();
            largeCache.setParams(new BitmapCacheParams(1, 2));
            Context context = AppContext.getContext();
            context.getResources().getDimensionPixelSize(R.dimen.large_image_size);
            largeCache.setMaxSize(1280, 1280);
        }
        return largeCache;
    }	
    
    /**
     * Goes through getInstance, so it first creates an instance if none exists; destroy then sets
     * instance back to null.
     */
    public static void destroyInstance() {
    		getInstance().destroy();
    }
    
	public void clearLargeCache(){
		if(largeCache != null){
			largeCache.clear();
			largeCache = null;
		}
	}	 
    
    /**
     * Clears and drops the medium and large caches only; the thumbnail cache and its entries stay
     * in place.
     */
    public void destroy() {
    		clearLargeCache();
        if (mediumCache != null) {
            mediumCache.clear();
            mediumCache = null;
        }

        if (largeCache != null) {
            largeCache.clear();
            largeCache = null;
        }

        instance = null;

    }	

}
