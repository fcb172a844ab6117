/*
 * Extends the roadside base fragment so that, once the activity is created, it starts two loaders:
 * one for the vehicle identified by vehicleId and one for the primary user. User results go to the
 * UserLoaderCallbacks.Listener methods that subclasses implement. Each non-null vehicle result
 * goes to onDecoratedVehicleLoaded. Subclasses must set vehicleId before onActivityCreated,
 * because the vehicle loader reads it when the loader is created.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance

import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.data.loader.DecoratedVehicleLoader
import io.moj.mobile.android.motion.data.loader.UserLoaderCallbacks
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.preferences.Preference

abstract class BaseAllstateVehicleUserFragment : BaseAllstateFragment(), UserLoaderCallbacks.Listener {
    companion object {
        private const val LOADER_ID_VEHICLES = 1
    }

    /**
     * Read once, when the vehicle loader is created. Changing it after that does not by itself
     * restart the loader.
     */
    protected var vehicleId: String? = null

    abstract fun onDecoratedVehicleLoaded(decoratedVehicle: DecoratedVehicle)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initLoader reuses an existing loader with the same id, for example after a configuration
        // change, so the callbacks get cached data instead of a fresh load.
        loaderManager.initLoader(LOADER_ID_VEHICLES, Bundle.EMPTY, vehicleLoaderCallbacks);
        loaderManager.initLoader(
            BaseAllstateFragment.LOADER_ID_USER,
            UserLoaderCallbacks.newArguments(Preference.PRIMARY_USER.getValue(context!!)),
            UserLoaderCallbacks(
                context!!,
                this
            )
        )
    }

    /**
     * The [LoaderManager.LoaderCallbacks] with which to load the [DecoratedVehicle].
     */
    private val vehicleLoaderCallbacks: LoaderManager.LoaderCallbacks<DecoratedVehicle> =
        object : LoaderManager.LoaderCallbacks<DecoratedVehicle> {
            override fun onCreateLoader(
                id: Int,
                args: Bundle?
            ): Loader<DecoratedVehicle> {
                return DecoratedVehicleLoader(
                    requireContext(),
                    vehicleId
                )
            }

            override fun onLoadFinished(
                loader: Loader<DecoratedVehicle>,
                data: DecoratedVehicle?
            ) {
                // A null result is ignored, so subclasses are only called when a vehicle is
                // present.
                if (data != null) {
                    onDecoratedVehicleLoaded(data)
                }
            }

            override fun onLoaderReset(loader: Loader<DecoratedVehicle>) {}
        }


}
