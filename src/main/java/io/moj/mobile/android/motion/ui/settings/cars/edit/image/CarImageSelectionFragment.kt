/*
 * Screen that loads the available colors for a vehicle's year, make and model and lets the user
 * pick one. onCreateView builds the presenter. onViewCreated shows a progress dialog and asks
 * FuelApiColorsProvider for colors. On success the usable colors go to the presenter, the
 * vehicle's current color is applied and the progress dialog closes. On error the progress dialog
 * closes and the hosting CarImageSelectionActivity is told no image was found. A chosen color goes
 * back to that activity.
 */
package io.moj.mobile.android.motion.ui.settings.cars.edit.image

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.FuelApiColorsProvider
import io.moj.mobile.android.motion.data.model.fuelapi.ColorAsset
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.util.extension.getBoolean
import io.moj.mobile.module.utility.android.extension.setTitleSupport
import io.moj.mobile.module.utility.android.extension.string

import org.koin.android.ext.android.getKoin

class CarImageSelectionFragment : BaseFragment(), FuelApiColorsProvider.Listener, CarImageSelectionPresenter.Listener {

    companion object {
        private const val ARG_VEHICLE_YEAR = "VEHICLE_YEAR"
        private const val ARG_VEHICLE_MAKE = "VEHICLE_MAKE"
        private const val ARG_VEHICLE_MODEL = "VEHICLE_MODEL"
        private const val ARG_VEHICLE_ID = "VEHICLE_ID"

        /**
         * All four values are stored as strings in the arguments and read lazily by the fields
         * below.
         */
        fun newInstance(vehicleYear: String, vehicleMake: String, vehicleModel: String, vehicleId: String) =
                CarImageSelectionFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_VEHICLE_YEAR, vehicleYear)
                        putString(ARG_VEHICLE_MAKE, vehicleMake)
                        putString(ARG_VEHICLE_MODEL, vehicleModel)
                        putString(ARG_VEHICLE_ID, vehicleId)
                    }
                }
    }

    private lateinit var presenter: CarImageSelectionPresenter

    /**
     * Lazy reads happen on first use, so the arguments must already be set through newInstance.
     */
    private val vehicleId by lazy { arguments.string(ARG_VEHICLE_ID) }
    private val vehicleYear by lazy { arguments.string(ARG_VEHICLE_YEAR) }
    private val vehicleModel by lazy { arguments.string(ARG_VEHICLE_MODEL) }
    private val vehicleMake by lazy { arguments.string(ARG_VEHICLE_MAKE) }

    private val fuelApiColorsRetriever: FuelApiColorsProvider by lazy {
        // Created on first use in onViewCreated. It takes the application context, the MojioClient
        // from the root Koin scope, and this fragment as the callback listener.
        FuelApiColorsProvider(context!!.applicationContext, getKoin().rootScope.get<MojioClient>(), this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_car_image_selection, container, false).apply {
            // The lateinit presenter is set here. Calls to skip or display before onCreateView
            // would throw.
            presenter = CarImageSelectionPresenter(this, this@CarImageSelectionFragment)
        }
        setTitleSupport(getString(R.string.car_image_picker_title))
        // The skip menu appears only when the fuel_api_required_flow resource is true.
        setHasOptionsMenu(requireContext().getBoolean(R.bool.fuel_api_required_flow))
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_skip, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_skip -> {
                presenter.skip()
                return true
            }
        }
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        trackEvent(Event.ONBOARDING_CARCOLORPICKER_SCREEN)

        // dialogHelper may be null, in which case no progress is shown or dismissed.
        dialogHelper?.showProgress(R.string.loading)
        fuelApiColorsRetriever.getColorList(vehicleYear, vehicleModel, vehicleMake)
    }

    /**
     * Sends make, year, model, the asset url and its rgb1 to the activity with the flag true. The
     * rgb1 is non-null for every displayed color because of the filter in onApiGetColorsSuccess.
     */
    override fun onContinueClick(selectedColor: ColorAsset) {
        (activity as? CarImageSelectionActivity)?.onUpdateVehicle(vehicleMake, vehicleYear, vehicleModel, selectedColor.url!!, selectedColor.shotCode?.color?.rgb1!!, true)
    }

    /**
     * The selected color is ignored; skipping just closes the hosting activity.
     */
    override fun onSkip(selectedColor: ColorAsset) {
        activity?.finish()
    }

    override fun onApiGetColorsSuccess(colors: List<ColorAsset>) {
        // Assets without rgb1 are dropped because the adapter builds its "#"-prefixed color string
        // from that value. The current color is applied after the list is handed over, and the
        // progress dialog closes only after both steps.
        presenter.displayColors(colors.filter { it.shotCode?.color?.rgb1 != null })
        presenter.displayCurrentColor(vehicleId)
        dialogHelper?.dismissProgress()
    }

    /**
     * After a failure no list is shown, and the activity decides what happens next.
     */
    override fun onApiGetColorsError(throwable: Throwable) {
        dialogHelper?.dismissProgress()
        (activity as? CarImageSelectionActivity)?.onVehicleImageNotFound()
    }

}
