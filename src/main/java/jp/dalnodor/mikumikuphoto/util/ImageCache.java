/*
 * Caches bitmaps by id behind soft references, so the garbage collector may drop them under memory
 * pressure. The map is synchronized for use from the loader and UI threads.
 */
package jp.dalnodor.mikumikuphoto.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Image cache 管理クラス
 *
 * <p>
 * SoftReferenceを用いて実装。ImageLoader用
 *
 */
public class ImageCache {
    // the loader thread puts while the UI thread reads
    private Map<Long, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<Long, SoftReference<Bitmap>>());

    public Bitmap get(Long id) {
    	// Returns null both for an unknown id and for an entry whose bitmap has already been
    	// collected.
    	if (!cache.containsKey(id)) {
    		return null;
    	}
        SoftReference<Bitmap> ref = cache.get(id);
        return ref.get();
    }

    public void put(Long id, Bitmap bitmap) {
        cache.put(id, new SoftReference<Bitmap>(bitmap));
    }

    public void clear() {
        cache.clear();
    }
}
