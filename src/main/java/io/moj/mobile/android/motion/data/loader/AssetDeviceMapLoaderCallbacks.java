/*
 * Connects a LoaderManager to a Listener. onCreateLoader builds an AssetDeviceMapLoader over the
 * stored context, and each finished load goes to the listener with a flag that is true only on the
 * first delivery this instance has seen. The flag lives in this object and not in the loader. A
 * new callbacks instance therefore reports its first result as a first load again, while one
 * instance reused across restarts keeps reporting false.
 */
package io.moj.mobile.android.motion.data.loader;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import io.moj.mobile.android.motion.data.model.AssetDeviceMap;

/**
 * Loads the stored vehicles and Mojios as an AssetDeviceMap, again whenever either changes.
 */
public class AssetDeviceMapLoaderCallbacks implements LoaderManager.LoaderCallbacks<AssetDeviceMap> {

    private final Context context;
    private final Listener listener;
    /**
     * Stays false until the first delivery, so isFirstLoad is true only for that one.
     */
    private boolean initialized;

    public AssetDeviceMapLoaderCallbacks(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static AssetDeviceMapLoaderCallbacks newInstance(Context context, Listener listener) {
        return new AssetDeviceMapLoaderCallbacks(context, listener);
    }

    @NonNull @Override public Loader<AssetDeviceMap> onCreateLoader(int id, Bundle args) {
        return new AssetDeviceMapLoader(context);
    }

    @Override public void onLoadFinished(@NonNull Loader<AssetDeviceMap> loader, AssetDeviceMap data) {
        // The flag is read before initialized is set, so the first call gets true and every later
        // call gets false.
        listener.onAssetDeviceMapLoaded(data, !initialized);
        initialized = true;
    }

    @Override public void onLoaderReset(@NonNull Loader<AssetDeviceMap> loader) {
    }

    public interface Listener {

        void onAssetDeviceMapLoaded(AssetDeviceMap assetDeviceMap, boolean isFirstLoad);
    }
}
