package io.moj.mobile.android.motion.ui.home

import android.os.Bundle
import io.moj.mobile.android.motion.data.loader.GeofencesLoaderCallback
import io.moj.mobile.android.motion.data.model.Geofence
import io.moj.mobile.android.motion.ui.BaseFragment

/**
 * A screen shown in HomeActivity's content: the map, the empty state or the device selector. It
 * loads the user's geofences, which a screen showing them takes through onGeofenceListLoaded.
 */
abstract class HomeBaseFragment : BaseFragment(), GeofencesLoaderCallback.Listener {

    /**
     * Null when the fragment is detached or hosted elsewhere.
     */
    val homeActivity: HomeActivity?
        get() = activity as? HomeActivity

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        context?.let {
            loaderManager.initLoader(LOADER_ID_GEOFENCES, Bundle.EMPTY, GeofencesLoaderCallback.newInstance(it, this))
        }
    }

    override fun onGeofenceListLoaded(geofenceList: List<Geofence>?) {}

    companion object {
        /**
         * Apart from the loader ids the home screens use themselves.
         */
        private const val LOADER_ID_GEOFENCES = 20
    }
}
