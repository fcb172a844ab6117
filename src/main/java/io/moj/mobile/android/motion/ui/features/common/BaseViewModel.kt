package io.moj.mobile.android.motion.ui.features.common

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.loader.app.LoaderManager
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import java.lang.ref.WeakReference

/**
 * The data side of a screen fragment: it follows the selected asset (asset id, device id), keeps
 * the last loaded asset device map, runs its loaders on the fragment's LoaderManager and cancels
 * its pending API calls when the fragment is destroyed. The host adds it as a lifecycle observer.
 *
 * The fragment is held weakly, so a model outliving its fragment reaches nothing.
 */
abstract class BaseViewModel<T : BaseFragment>(
    f: T,
    assetDeviceIds: Pair<String, String?>
) : LifecycleObserver, AssetDeviceMapLoaderCallbacks.Listener {

    private val fragmentRef = WeakReference(f)

    /** Calls started by this model that may still be running. */
    private val apiCalls = mutableListOf<Call<*>>()

    /** The selected asset's id and the id of its device, if any. */
    var assetDeviceIds: Pair<String, String?> = assetDeviceIds
        protected set

    /** The last asset device map the loader delivered, null until the first one. */
    protected var assetDeviceMap: AssetDeviceMap? = null

    protected val fragment: T?
        get() = fragmentRef.get()

    protected val context: Context?
        get() = fragment?.context

    /** Null once the fragment is gone or detached. */
    protected val loaderManager: LoaderManager?
        get() = fragment?.takeIf { it.isAdded }?.let { LoaderManager.getInstance(it) }

    /**
     * Switches the model to another asset. Subclasses reload what depends on it.
     */
    open fun onAssetChanged(assetId: String, deviceId: String?) {
        assetDeviceIds = Pair(assetId, deviceId)
    }

    /**
     * Keeps the new map; a later map (the database changed) is applied to the current asset at
     * once, the first one is left to the subclass, which decides what it starts with.
     */
    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        this.assetDeviceMap = assetDeviceMap
        if (!isFirstLoad) {
            applyAsset(refreshDevices = true)
        }
    }

    /**
     * Loads the data named by the flag bits of flags: from the database when local is true, from
     * the server when remote is true. The base class loads nothing; it only drops finished calls.
     */
    open fun sync(flags: Int, local: Boolean = true, remote: Boolean = false) {
        refreshApiCalls()
    }

    /**
     * Applies the selected asset of the current map to the model's data; refreshDevices takes the
     * map's device list again and refreshTrips drops the trips of the previous asset.
     */
    abstract fun applyAsset(refreshDevices: Boolean = true, refreshTrips: Boolean = false)

    /** Remembers a call so it is cancelled if the fragment is destroyed first. */
    protected fun registerApiCall(call: Call<*>) {
        refreshApiCalls()
        apiCalls.add(call)
    }

    /**
     * Forgets the calls that were cancelled. Retrofit does not tell whether an executed call has
     * answered, so the others stay until the fragment is destroyed; cancelling those is harmless.
     */
    protected fun refreshApiCalls() {
        apiCalls.removeAll { it.isCanceled }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    open fun onDestroy() {
        apiCalls.forEach { it.cancel() }
        apiCalls.clear()
    }
}
