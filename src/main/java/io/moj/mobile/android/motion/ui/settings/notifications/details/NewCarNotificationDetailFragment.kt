/*
 * A notification detail screen about a newly added car that asks the user to enter a licence
 * plate. On each resume it hides the bottom container and asks the REST client for the vehicle
 * behind assetId. The callback puts that vehicle's name in the toolbar. When the asset loads, the
 * bottom container is shown only if the plate is missing, and its right button opens CarActivity
 * for the vehicle.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.details

import android.view.View
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.Device
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.settings.cars.edit.CarActivity
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.module.utility.android.extension.TAG
import io.moj.mobile.module.utility.android.extension.visible
import java.lang.ref.WeakReference
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response

class NewCarNotificationDetailFragment : BaseVehicleNotificationDetailFragment() {

    override fun getButtonText(): Int = R.string.notification_details_enter_license

    /**
     * Does nothing while the fragment has no context or before a vehicle has been loaded.
     */
    override fun onRightButtonClicked() {
        context?.let { context ->
            vehicle?.let { vehicle ->
                context.startActivity(CarActivity.newIntent(context, vehicle.id))
            }
        }
    }

    override fun onAssetLoaded(asset: Asset?, device: Device?) {
        super.onAssetLoaded(asset, device)
        // A null plate and an empty plate both count as missing, so the container shows for
        // either; any other plate hides it.
        containerBottomView visible vehicle?.licensePlate.isNullOrEmpty()
    }

    override fun onResume() {
        super.onResume()

        // Hidden on every resume, so it stays hidden until onAssetLoaded checks the plate again.
        containerBottomView.visibility = View.GONE

        // If rest() or getVehicle returns null, nothing is enqueued and the toolbar title stays as
        // it was.
        get<MojioClient>().rest()?.apply {
            val vehicleFromId: Call<Vehicle>? = getVehicle(assetId)
            // The reply arrives asynchronously, possibly after the fragment has been destroyed,
            // which is why the callback holds it only weakly.
            vehicleFromId?.enqueue(DataPersistingCallback.wrap(app, GetVehicleForNameCallback(this@NewCarNotificationDetailFragment)))
        }
    }

    private fun setVehicleNameToTitle(normalizedVehicleName: String?) {
        (activity as? AuthenticatedActivity)?.apply {
            // A null name falls back to the default vehicle name; the title changes only when the
            // host is an AuthenticatedActivity.
            setToolbarTitle(normalizedVehicleName ?: VehicleUtils.getDefaultVehicleName(this))
        }
    }

    /**
     * Loads the vehicle and shows its name in the toolbar, falling back to the default
     * vehicle name when the request fails.
     */
    private class GetVehicleForNameCallback(parent: NewCarNotificationDetailFragment) : LoggingCallback<Vehicle>(parent.context, parent.TAG) {

        private val parentRef: WeakReference<NewCarNotificationDetailFragment> = WeakReference(parent)

        override fun onCallbackResponse(call: Call<Vehicle>, response: Response<Vehicle>) {
            val parent: NewCarNotificationDetailFragment? = parentRef.get()

            // An unsuccessful HTTP status leaves the title unchanged, whereas a transport failure
            // below sets the default name.
            if (response.isSuccessful && parent != null) {
                parent.context?.let { context ->
                    parent.setVehicleNameToTitle(VehicleUtils.normalizeVehicleName(context, response.body()))
                }
            }
        }

        override fun onCallbackFailure(call: Call<Vehicle>, t: Throwable) {
            val parent: NewCarNotificationDetailFragment? = parentRef.get()
            if (parent != null) {
                parent.context?.let { context ->
                    parent.setVehicleNameToTitle(VehicleUtils.getDefaultVehicleName(context))
                }
            }
        }
    }

    companion object {

        private val TAG: String = NewCarNotificationDetailFragment::class.java.simpleName

        fun newInstance(
            assetId: String,
            screenTitle: String,
            assetName: String,
            timestamp: Long,
            notificationTitle: String,
            content: String
        ): NewCarNotificationDetailFragment {
            // Attaches the argument bundle from the base class's newArguments to a fresh instance.
            return NewCarNotificationDetailFragment().apply {
                arguments = newArguments(assetId, screenTitle, assetName, timestamp, notificationTitle, content)
            }
        }
    }
}
