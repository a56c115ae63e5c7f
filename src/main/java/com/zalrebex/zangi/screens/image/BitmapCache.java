/*
 * Keeps decoded bitmaps in an LRU memory cache keyed by string and bounded in kilobytes.
 * getInstance keeps one BitmapCache alive across activity recreation by storing it in a retained,
 * headless fragment found by tag, creating both on first use. The LruCache sits in a static field,
 * so every instance shares it, and each new instance replaces it. The chosen size is also written
 * to the config service under IMAGE_CACHE_SIZE.
 */
package com.zalrebex.zangi.screens.image;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.util.Logger;

public class BitmapCache {

    /**
     * Also used as the tag under which the retained fragment is added and found.
     */
    private static final String TAG = "j";
    /**
     * Static and reassigned in initCache, so the last BitmapCache built decides the cache every
     * instance reads and writes.
     */
    private static LruCache<String, Bitmap> memoryCache;

    /**
     * Heap ceiling in KB; for example, 256 MB of max memory gives 262144 here and 26214 for
     * defaultCacheKb.
     */
    final static int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final static int defaultCacheKb = maxMemoryKb / 10; //10% of process RAM

    private int cacheSizeKb;

    private BitmapCache(float memCacheSizeRatio) {
        initCache(memCacheSizeRatio);
    }

    /**
     * The ratio is used only when the fragment holds no cache yet; later calls get the first-sized
     * cache whatever ratio they pass.
     */
    public static BitmapCache getInstance(FragmentManager fm, float memCacheSizeRatio) {
        CacheRetainFragment retainFragment = getRetainFragment(fm);
        BitmapCache cache = (BitmapCache) retainFragment.getValue();
        if (cache == null) {
            cache = new BitmapCache(memCacheSizeRatio);
            retainFragment.setValue(cache);
        }
        return cache;
    }

    private void initCache(float memCacheSizeRatio) {
        cacheSizeKb = toCacheSizeKb(memCacheSizeRatio);
        NotificationEngine.getInstance().getConfigService().putInt("IMAGE_CACHE_SIZE", cacheSizeKb);

        Logger.debug(TAG, "Image cache size=" + cacheSizeKb);
        // Capacity is counted in KB because sizeOf reports each entry in KB.
        memoryCache = new LruCache<String, Bitmap>(cacheSizeKb) {

            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                return sizeOfEntry(key, bitmap);
            }

            protected int sizeOfEntry(final String key, final Bitmap bitmap) {
                // Row bytes times height, divided down to KB, so a 100x100 ARGB_8888 bitmap gives
                // 400*100/1024 = 39. Anything under 1 KB counts as 1, so every entry uses some
                // capacity.
                final int size = getBitmapSizeBytes(bitmap) / 1024;
                return size == 0 ? 1 : size;
            }
        };
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        // Adds only when the key is absent; an existing bitmap for the key is kept, and the get
        // marks it as recently used.
        if (memoryCache != null && memoryCache.get(key) == null) {
            memoryCache.put(key, bitmap);
            Logger.debug(TAG, "!!!!!addBitmapToCache mMemoryCache.size =" + memoryCache.size());
        }
    }

    public void removeBitmapFromCache(String id) {
        if (memoryCache != null) {
            memoryCache.remove(id);
        }
    }

    public void clearCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
            Logger.error(TAG, "!!!!!Clear Cache, end size=" + memoryCache.size());
        }
    }

    public Bitmap getBitmapFromCache(String key) {
        if (memoryCache != null) {
            final Bitmap memBitmap = memoryCache.get(key);
            if (memBitmap != null) {
                return memBitmap;
            }
        }
        return null;
    }

    /**
     * Uses row stride rather than width times pixel size, so any row padding is counted too.
     */
    public static int getBitmapSizeBytes(Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Rejects ratios outside 0.05 to 0.8 inclusive. For example, 0.1 with 268435456 bytes of max
     * memory gives round(26214.4) = 26214 KB.
     */
    public static int toCacheSizeKb(float memCacheSizeRatio) {
        if (memCacheSizeRatio < 0.05f || memCacheSizeRatio > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.05 and 0.8 (inclusive)");
        }
        return Math.round(memCacheSizeRatio * Runtime.getRuntime().maxMemory() / 1024);
    }

    public static CacheRetainFragment getRetainFragment(FragmentManager fm) {
        // commitAllowingStateLoss lets the fragment be added even after the activity has saved its
        // state.
        CacheRetainFragment fragment = (CacheRetainFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new CacheRetainFragment();
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        return fragment;
    }


    /**
     * Headless fragment whose setRetainInstance(true) keeps the same instance, and so its value,
     * across activity recreation.
     */
    public static class CacheRetainFragment extends Fragment {
        private Object value;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        public void setValue(final Object value) {
            this.value = value;
        }

        public Object getValue() {
            return this.value;
        }
    }

    /** Callers resume loading after a screen returns; this cache never pauses, so there is nothing to do. */
    public void resume() {
    }
}
