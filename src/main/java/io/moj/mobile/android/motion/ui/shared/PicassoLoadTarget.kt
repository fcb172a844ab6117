package io.moj.mobile.android.motion.ui.shared

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.AsyncTask

import androidx.core.content.ContextCompat

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.module.utility.android.image.BitmapCache

import java.lang.ref.WeakReference

/*
 * Loading asset image bitmaps using Picasso, building necessary
 * marker bitmaps based on concrete status variations and supply them to the callback.
 * Essentially responsible for the basic actions and relies on extensions to provide styles.
 */
abstract class PicassoLoadTarget<T : PicassoLoadTarget.Callback>(
    parent: T,
    private val asset: Asset,
) : BitmapBuilder, Target {

    /**
     * The callback is held weakly so that a pending load does not keep it alive. Every later step
     * re-reads it and drops the work once it has been collected.
     */
    private val parentRef: WeakReference<T> = WeakReference(parent)

    init {
        // The shared cache is created by the first target whose parent still has a context. Until
        // then it stays null, and every cache read and write is skipped.
        if (fastCache == null) {
            fastCache = parentRef.get()?.context()?.let {
                BitmapCache(it)
            }
        }
    }

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        parentRef.get()?.let {
            buildBitmaps(
                bitmapDrawablePair = bitmap to null,
            )
        }
    }

    override fun onBitmapFailed(errorDrawable: Drawable?) {
        parentRef.get()?.let { parent ->
            parent.context()?.let {
                buildBitmaps(
                    bitmapDrawablePair = null to DecoratedVehicle.Model.fromString(asset.displayDetails?.icon).onlineIconId,
                )
            }
        }
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

    /*
     * Checks whether any of the marker variants for an asset id has been cached.
     */
    fun fastLoad() {
        // Keys join the asset id, the status suffix and the style's cacheSuffix, so styles and
        // statuses never share an entry. BitmapGenerator must build the same keys.
        val bitmapMapFromCache = hashMapOf(
            AssetStatus.ONLINE to fastCache?.get("${asset.id}${AssetStatus.ONLINE.suffix}$cacheSuffix"),
            AssetStatus.OFFLINE to fastCache?.get("${asset.id}${AssetStatus.OFFLINE.suffix}$cacheSuffix"),
        ).apply {
            if (asset.isVehicle) {
                this[AssetStatus.DRIVING] =
                    fastCache?.get("${asset.id}${AssetStatus.DRIVING.suffix}$cacheSuffix")
            }
        }

        // If at least one of the image variants is loaded (ONLINE, OFFLINE, DRIVING), returning everything that has been found
        if (bitmapMapFromCache[AssetStatus.ONLINE] != null
            || bitmapMapFromCache[AssetStatus.OFFLINE] != null
            || bitmapMapFromCache[AssetStatus.DRIVING] != null
        ) {
            // The callback runs only when at least one variant was cached. Otherwise nothing is
            // reported.
            parentRef.get()?.onBitmapsLoaded(
                asset = asset,
                bitmapMap = bitmapMapFromCache,
            )
        }
    }

    // The pair carries either the loaded bitmap or a local drawable resource id used as a fallback.
    private fun buildBitmaps(bitmapDrawablePair: Pair<Bitmap?, Int?>) {
        parentRef.get()?.let {
            // A new task is made for every load, since an AsyncTask instance can execute only
            // once.
            BitmapGenerator(
                parentRef = parentRef,
                bitmapBuilder = this,
                asset = asset,
            ).execute(bitmapDrawablePair)
        }
    }

    /*
     * Builds the marker bitmaps off the main thread.
     */
    class BitmapGenerator<T : Callback>(
        val parentRef: WeakReference<T>,
        private val bitmapBuilder: BitmapBuilder,
        private val asset: Asset,
    ) : AsyncTask<Pair<Bitmap?, Int?>, Void, HashMap<AssetStatus, Bitmap?>>() {

        /**
         * This is written in doInBackground and read in onPostExecute.
         */
        private var needToUpdate: Boolean = false

        // Builds every marker variation and flags an update when any of them
        // differs from the cached one.
        override fun doInBackground(vararg params: Pair<Bitmap?, Int?>): HashMap<AssetStatus, Bitmap?> {
            val context =
                parentRef.get()?.context() ?: return hashMapOf() // Skipping asset if no context
            val color = ContextCompat.getColor(context, asset.color.getColorId(context))
            val imageBitmap = params[0].first
                ?: MapMarkerUtils.getBitmapFromDrawableRes(context, params[0].second!!, 0)
            return bitmapBuilder.buildBitmapMap(
                context = context,
                imageBitmap = imageBitmap,
                markerColor = color,
            ).also { bitmapMap ->
                bitmapMap.entries.forEach {
                    val cachedMap =
                        fastCache?.get("${asset.id}${it.key.suffix}${bitmapBuilder.cacheSuffix}")
                    // sameAs against a missing cache entry is false, so a first load with an empty
                    // cache always counts as changed. A null built bitmap never sets the flag.
                    if (it.value?.sameAs(cachedMap) == false) {
                        needToUpdate = true
                    }
                }
            }
        }

        // Notifies the callback once with all marker variants.
        override fun onPostExecute(result: HashMap<AssetStatus, Bitmap?>) {
            super.onPostExecute(result)
            // Caching and notifying only if a bitmap differs from the cached one.
            if (needToUpdate) {
                // Every entry is rewritten, including unchanged and null ones, so the cache
                // matches the reported map.
                result.entries.forEach {
                    fastCache?.put(
                        "${asset.id}${it.key.suffix}${bitmapBuilder.cacheSuffix}",
                        it.value,
                    )
                }

                parentRef.get()?.onBitmapsLoaded(
                    asset = asset,
                    bitmapMap = result,
                )
            }
        }
    }

    /**
     * One cache is shared by all targets and styles. Entries are kept apart only by their keys.
     */
    companion object {

        // Shared cache of the built marker bitmaps.
        @Volatile
        var fastCache: BitmapCache? = null
    }

    interface Callback {
        fun context(): Context?
        fun onBitmapsLoaded(asset: Asset, bitmapMap: HashMap<AssetStatus, Bitmap?>)
    }
}
