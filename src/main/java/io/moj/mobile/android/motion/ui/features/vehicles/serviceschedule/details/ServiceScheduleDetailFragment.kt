/*
 * Shows the details of one service interval for a vehicle, chosen by the distance and vehicle id
 * in its arguments. On every resume it fetches the vehicle's service schedule, picks the interval
 * whose distance key equals that distance, keeps only the schedule items that interval lists, and
 * hands both to the presenter for display. A loader of the asset-device map supplies the vehicle
 * name used as the title and passed on to the glove box screens. Adding a receipt runs from the
 * photo selector to the glove box create screen; the document id it returns is stored for viewing
 * the receipt and reported to the presenter.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.details

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.GetServiceScheduleCallback
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.ServiceInterval
import io.moj.mobile.android.motion.data.model.ServiceItem
import io.moj.mobile.android.motion.data.model.ServiceSchedule
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.GloveBoxActivity
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.photo.DocumentPhotoSelectorBaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.ServiceScheduleActivity
import io.moj.mobile.android.motion.ui.shared.BottomViewPresenter
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.startIntentForMapActivity
import io.moj.mobile.module.utility.android.extension.int
import io.moj.mobile.module.utility.android.extension.setTitleSupport
import io.moj.mobile.module.utility.android.extension.string
import io.moj.mobile.module.utility.android.extension.subtitle

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

class ServiceScheduleDetailFragment : DocumentPhotoSelectorBaseFragment(), GetServiceScheduleCallback.Listener,
    ServiceScheduleDetailPresenter.Listener, AssetDeviceMapLoaderCallbacks.Listener {

    private lateinit var presenter: ServiceScheduleDetailPresenter

    /**
     * Until the schedule arrives this stays empty; afterwards it holds only the schedule items
     * that belong to the chosen interval.
     */
    private var serviceItems: List<ServiceItem>? = emptyList()
    private var serviceInterval: ServiceInterval? = null
    /**
     * Unit reported by the fetched schedule; onComplete falls back to "Meters" while it is still
     * null.
     */
    var distanceUnit: String? = null
    /**
     * Set only from a successful create-document result; onViewServiceReceipt does nothing while
     * it is null.
     */
    var documentId: String? = null
    var imageUri: Uri? = null
    private var vehicleName: String? = null

    override fun onClick(dialog: DialogInterface, which: Int) {}

    private val searchMechanicAction by lazy {
        object : BottomViewPresenter.OnRightButtonClickListener {
            override fun onRightButtonClicked() {
                // Appends the search query to the search URL prefix after trimming it and turning
                // each space into '+', so a query "a b" becomes prefix + "a+b".
                val url = "${root.context.getString(R.string.google_search_url)}${
                    root.context.getString(
                        R.string.service_query_to_search_repair
                    ).trim().replace(" ", "+")
                }"
                val websiteIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                root.context.startIntentForMapActivity(websiteIntent, TAG)
            }
        }
    }

    override fun getFragmentOptionMenuLayout(): Int = 0

    override fun getFragmentTitle(): Int = 0

    override fun getFragmentLayout(): Int = R.layout.fragment_service_schedule_details

    /**
     * Read once from the arguments set by newInstance and used as the distance key that selects
     * the interval.
     */
    private val serviceDistance: Int by lazy {
        arguments.int(ARG_SERVICE_DISTANCE)
    }

    private val vehicleId: String by lazy {
        arguments.string(ARG_VEHICLE_ID)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The presenter and the bottom view both read from root, so they come after the base
        // onCreateView.
        presenter = ServiceScheduleDetailPresenter(root, this)

        subtitle = context?.getString(R.string.service_schedule)

        val bottomView = root.findViewById<View>(R.id.bottom_container)
        bottomView.visibility = View.VISIBLE

        BottomViewPresenter.Builder(bottomView)
            .withRightButton(R.string.search_for_mechanic, false, searchMechanicAction)
            .build()

        return root
    }

    override fun onResume() {
        super.onResume()
        // Refetches on every resume, so the screen is reloaded each time the user comes back to
        // it, for example from the glove box.
        syncData(SYNC_SERVICE_SCHEDULES)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The callbacks report back through onAssetDeviceMapLoaded, which sets the title and
        // vehicle name.
        loaderManager.initLoader(
            LOADER_ID_ASSET_DEVICE_MAP,
            Bundle.EMPTY,
            AssetDeviceMapLoaderCallbacks(context!!, this@ServiceScheduleDetailFragment)
        )
    }

    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {

        // The title and stored name change only when the map has an asset for this vehicle id with
        // vehicle details and the fragment is still attached.
        assetDeviceMap?.getAsset(vehicleId)?.vehicle?.let {
            it.vehicle?.let { vehicle ->
                context?.let { context ->
                    setTitleSupport(VehicleUtils.normalizeVehicleName(context, vehicle))
                    vehicleName = VehicleUtils.normalizeVehicleName(context, vehicle)
                }
            }
        }
    }

    override fun onComplete() {
        (activity as? ServiceScheduleActivity)?.run {
            // Hands the collected data to the host only when it is a ServiceScheduleActivity;
            // under any other host nothing happens.
            onCompleteSelected(vehicleId, serviceDistance, distanceUnit ?: "Meters", serviceInterval, serviceItems)
        }
    }

    override fun onAddServiceReceipt() {
        showPhotoOptionSelectorFragment()
    }

    override fun onViewServiceReceipt() {
        documentId?.let { documentId ->
            val intent = GloveBoxActivity.newIntentForShowDocument(
                requireContext(),
                vehicleId,
                documentId,
                DocumentCategory.MAINTENANCE,
                vehicleName
            )
            startActivity(intent)
        }
    }

    override fun onPhotoSelected(imageUri: Uri?) {
        // Null when the user chose to continue without a photo, so the document is then created
        // with no image.
        this.imageUri = imageUri
        // Handled in onActivityResult once the document is created
        startActivityForResult(
            GloveBoxActivity.newIntentForCreateDocument(
                requireContext(),
                this.imageUri,
                vehicleId,
                DocumentCategory.MAINTENANCE,
                vehicleName
            ),
            ServiceScheduleActivity.REQUEST_CODE_CREATE_NEW_DOCUMENT
        )
    }

    override fun onDeviceOptionSelected() {
        requestImageFromGallery()
    }

    override fun onWithoutPhotoOptionSelected() {
        onPhotoSelected(null)
    }
    /**
     * Only SYNC_SERVICE_SCHEDULES is handled; other request codes are ignored.
     */
    override fun syncData(requestCode: Int) {
        when (requestCode) {
            SYNC_SERVICE_SCHEDULES -> {
                // The loading state is cleared in both the success and the error callback.
                presenter.setLoadingState(dialogHelper)
                getKoin().rootScope.get<MojioClient>().serviceScheduleApi?.getServiceSchedules(vehicleId)
                    ?.enqueue(GetServiceScheduleCallback(this, requestCode))
            }
        }
    }

    override fun onApiGetServiceScheduleSuccess(serviceSchedule: ServiceSchedule?) {
        presenter.disableLoadingState(dialogHelper)

        serviceSchedule?.run {
            this@ServiceScheduleDetailFragment.distanceUnit = this.distanceUnit
            // With intervals keyed 5000 and 10000 and serviceDistance 10000, the second is chosen;
            // if no key matches, this is null and the filter below keeps no items, because the
            // check must be exactly true.
            serviceInterval = this.serviceIntervals?.firstOrNull { it.distanceKey == serviceDistance }
            this@ServiceScheduleDetailFragment.serviceItems =
                this.serviceItems?.filter { serviceInterval?.serviceItems?.contains(it.itemId) == true }

            // A presentation is built only while a context is available.
            this@ServiceScheduleDetailFragment.serviceItems?.let { services ->
                context?.apply {
                    presenter.presentation = ServiceScheduleDetailPresentation(this, serviceInterval, services)
                }
            }
        }
    }

    override fun onApiGetServiceScheduleError(call: Call<ServiceSchedule>?, response: Response<ServiceSchedule>?) {
        presenter.disableLoadingState(dialogHelper)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Ignores cancelled results and other request codes, so documentId keeps its previous
        // value.
        if (requestCode == ServiceScheduleActivity.REQUEST_CODE_CREATE_NEW_DOCUMENT && resultCode == Activity.RESULT_OK) {
            documentId = data?.getStringExtra(GloveBoxActivity.KEY_DOCUMENT_ID)
            documentId?.let { presenter.onDocumentAdded(it) }
        }
    }

    companion object {

        private const val SYNC_SERVICE_SCHEDULES = 2

        private const val LOADER_ID_ASSET_DEVICE_MAP = 1

        const val ARG_SERVICE_DISTANCE = "ARG_SERVICE_DISTANCE"
        const val ARG_VEHICLE_ID = "VEHICLE_ID"

        @JvmField
        val TAG: String = ServiceScheduleDetailFragment::class.java.simpleName

        /**
         * Stores the distance and vehicle id in the arguments, where the lazy properties read
         * them.
         */
        fun newInstance(distance: Int, vehicleId: String): ServiceScheduleDetailFragment {
            return ServiceScheduleDetailFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SERVICE_DISTANCE, distance)
                    putString(ARG_VEHICLE_ID, vehicleId)
                }
            }
        }
    }
}
