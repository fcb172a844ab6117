package io.moj.mobile.module.utility.android.image

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache

/**
 * Bitmaps in memory by key, least recently used dropped first. All instances share one cache of
 * an eighth of the app's memory class, so ImageCacheWorker can drop entries put through any of
 * them.
 */
class BitmapCache(context: Context) {

    init {
        synchronized(BitmapCache) {
            if (shared == null) {
                val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                val memoryClassMb = manager?.memoryClass ?: DEFAULT_MEMORY_CLASS_MB
                shared = object : LruCache<String, Bitmap>(memoryClassMb * 1024 * 1024 / 8) {
                    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
                }
            }
        }
    }

    private val cache: LruCache<String, Bitmap> get() = shared!!

    fun get(key: String): Bitmap? = cache.get(key)

    /**
     * A null bitmap removes the key.
     */
    fun put(key: String, bitmap: Bitmap?) {
        if (bitmap == null) cache.remove(key) else cache.put(key, bitmap)
    }

    companion object {
        private const val DEFAULT_MEMORY_CLASS_MB = 16

        @Volatile
        private var shared: LruCache<String, Bitmap>? = null

        /**
         * Removes every entry whose key starts with prefix; nothing when no cache exists yet.
         */
        internal fun removeForPrefix(prefix: String) {
            val cache = shared ?: return
            cache.snapshot().keys.filter { it.startsWith(prefix) }.forEach { cache.remove(it) }
        }
    }
}
