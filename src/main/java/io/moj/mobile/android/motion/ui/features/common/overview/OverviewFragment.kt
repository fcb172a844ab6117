package io.moj.mobile.android.motion.ui.features.common.overview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.Trip
import io.moj.java.sdk.model.response.ListResponse
import io.moj.java.sdk.model.values.VinDetails
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.callback.GetServiceScheduleCallback
import io.moj.mobile.android.motion.data.callback.GetTripsCallback
import io.moj.mobile.android.motion.data.callback.GetVinDetailsCallback
import io.moj.mobile.android.motion.data.callback.OpisGasStationsCallback
import io.moj.mobile.android.motion.data.model.ServiceSchedule
import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.data.model.vehicles.VinRecord
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.featureNavigation.OverviewPresenterNavigator
import io.moj.mobile.android.motion.ui.features.vehicles.overview.battery.CarStatusBatteryDetailFragment
import io.moj.mobile.android.motion.ui.features.vehicles.overview.dtc.DtcListFragment
import io.moj.mobile.android.motion.ui.features.vehicles.overview.fuel.SettingsFuelFragment
import io.moj.mobile.android.motion.ui.features.vehicles.overview.recalls.RecallsListFragment
import io.moj.mobile.android.motion.ui.features.vehicles.overview.wifi.SettingsWifiFragment
import io.moj.mobile.android.motion.ui.home.contextualcard.ContextualCardRefresher
import io.moj.mobile.android.motion.ui.home.contextualcard.ContextualCardsHolder
import io.moj.mobile.android.motion.ui.home.contextualcard.ContextualCardsPagerAdapter
import io.moj.mobile.android.motion.ui.home.contextualcard.card.ContextualCard
import io.moj.mobile.android.motion.ui.widget.CirclePageIndicator
import retrofit2.Call
import retrofit2.Response

/**
 * * This Fragment show the OverViewMenu Presenter
 */

class OverviewFragment : BaseFragment(),
        OverviewScreen,
        OverviewPresenter.OnOverviewMenuListener,
        ContextualCardsHolder,
        OverviewModel.OverviewListener,
        GetTripsCallback.Listener,
        OpisGasStationsCallback.Listener,
        GetVinDetailsCallback.Listener,
        GetServiceScheduleCallback.Listener {


    // The model of this fragment
    private lateinit var model: OverviewModel<OverviewFragment>
    // Contextual card data holder
    override var data: ContextualCardsHolder.Data?
        get() = model.data
        set(value) {
            // The model owns the card data; this property only forwards to it.
            model.data = value
        }

    // The presenter of this fragment
    private lateinit var overviewPresenter: OverviewPresenter

    /**
     * cards adapter
     */
    override var cardList: List<ContextualCard>
        get() = cardsAdapter.cardList
        set(value) {
            // Forwards to the adapter, so it is only usable after onCreateView has run; earlier
            // access throws on the lateinit field.
            cardsAdapter.cardList = value
        }

    private lateinit var cardsAdapter: ContextualCardsPagerAdapter

    // Cards' view pager
    private lateinit var pager: ViewPager

    // View of contextual card section
    private lateinit var contextCardSection: View

    /**
     * Null while the fragment is not attached to a context.
     */
    override val ctx: Context?
        get() = context

    private val contextualCardRefresher: ContextualCardRefresher = ContextualCardRefresher(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires the arguments set by newInstance: a missing bundle or asset id throws here,
        // while the device id may be null.
        arguments!!.let {
            val assetId = it.getString(ARG_ASSET_ID)!!
            val deviceId = it.getString(ARG_DEVICE_ID)

            // The model is built once per fragment instance and observes its lifecycle, so it
            // outlives view recreation in onCreateView.
            model = OverviewModel(this, Pair(assetId, deviceId)).also { overviewModel ->
                lifecycle.addObserver(overviewModel)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_overview, container, false)

        contextCardSection = root.findViewById(R.id.container_anchored_view)

        overviewPresenter = OverviewPresenterNavigator(root, this).presenter()

        val pageIndicator = root.findViewById<CirclePageIndicator>(R.id.page_indicator)

        // The adapter reports each new card list, and the dots show only for two or more cards; a
        // single card hides them.
        cardsAdapter = ContextualCardsPagerAdapter(childFragmentManager) { cardList -> pageIndicator.visibility = if (cardList.size > 1) View.VISIBLE else View.GONE }

        pager = root.findViewById(R.id.pager)
        pager.adapter = cardsAdapter
        pageIndicator.setViewPager(pager)

        // ViewPager keeps up to 5 pages on each side of the current one alive instead of
        // recreating them on swipe.
        pager.offscreenPageLimit = 5

        return root
    }

    override fun onResume() {
        super.onResume()
        // Re-sync the model when the in-app flag is set
        if (isInAppFlagForTask(0)) {
            model.sync(256)
        }
    }

    /**
     * Informs the fragment that a new asset was selected
     * @param assetId The new select asset id
     * @param deviceId The device id of this asset
     */
    override fun onAssetChanged(assetId: String, deviceId: String?) {

        // if the newly selected asset and the previously selected asset are the same no refresh is needed
        if (assetId == model.assetDeviceIds.first)
            // Only the asset id is compared, so a new device id for the same asset is ignored.
            return

        // Store new asset locally if fragment is restored
        arguments?.run {
            // Rewriting the arguments makes a recreated fragment's onCreate build its model for
            // this asset instead of the initial one.
            putString(ARG_ASSET_ID, assetId)
            putString(ARG_DEVICE_ID, deviceId)
        }
        model.onAssetChanged(assetId, deviceId)

        // Reset pager to first card
        pager.currentItem = 0
        // The menu stays hidden and empty until the model reports data for the new asset through
        // onContextualCardDataUpdated.
        overviewPresenter.cleanupOverview()
    }


    /**
     * Informs the fragment that a trip ended
     * @param vehicleId The vehicle id
     */
    override fun onTripCompleted(vehicleId: String) {
        model.onTripCompleted(vehicleId)
    }

    /**
     * This even is sent by the model to notify that contextual cards data was update
     * @param data The new updated data
     */
    override fun onContextualCardDataUpdated(data: ContextualCardsHolder.Data) {
        // The refresher runs even when the data is null.
        contextualCardRefresher.invoke()

        // Null data leaves the section visibility and the menu as they were.
        data?.run {
            if (cardList.isNotEmpty()) {
                contextCardSection.visibility = View.VISIBLE
            } else {
                // GONE hides the section and removes its layout space.
                contextCardSection.visibility = View.GONE
            }

            // The first part of currentAsset is the asset and the second is its device.
            overviewPresenter.setData(currentAsset.first, currentAsset.second, serviceSchedule = serviceSchedule)
        }
    }

    /**
     * This even is sent by the model to notify that vin details was update
     * @param vinData the new updated vin details
     */
    override fun onVinRecordUpdated(vinData: VinRecord?) {
        overviewPresenter.setVinRecord(vinData)
    }

    /**
     * This even is sent by the presenter to notify that user click on a menu item of the presenter
     * @param intent The associated intent
     */
    override fun onCarOverviewClicked(intent: Intent?) = run {
        // Clicks that arrive while the fragment is not resumed, or that have no intent, are
        // dropped: nothing is tracked or started.
        if (isResumed && intent!= null) {
            trackCarOverviewClickEvent(intent)
            intent?.run {
                startActivity(this)
            }
        }
    }

    private fun trackCarOverviewClickEvent(intent: Intent) {
        // Events are matched by the target fragment's class name. Any other or missing name starts
        // the activity without tracking.
        val fragmentName = intent.getStringExtra("EXTRA_FRAGMENT_NAME")
        when (fragmentName) {
            SettingsWifiFragment::class.java.name -> trackEvent(Event.CAR_OVERVIEW_HOTSPOT_TAPPED)
            CarStatusBatteryDetailFragment::class.java.name -> trackEvent(Event.CAR_OVERVIEW_BATTERY_TAPPED)
            DtcListFragment::class.java.name -> trackEvent(Event.CAR_OVERVIEW_DTC_TAPPED)
            SettingsFuelFragment::class.java.name -> trackEvent(Event.CAR_OVERVIEW_FUEL_TAPPED)
            RecallsListFragment::class.java.name -> trackEvent(Event.CAR_OVERVIEW_RECALLS_TAPPED)
        }
    }

    override fun onApiGetTripsSuccess(trips: List<Trip>?) {
        model.onApiGetTripsSuccess(trips)
    }

    override fun onApiGetTripsError(call: Call<ListResponse<Trip>>?, response: Response<ListResponse<Trip>>?) {
        model.onApiGetTripsError(call, response)
    }

    override fun onOpisGasStationsSuccess(response: List<GasStation>) {
        model.onOpisGasStationsSuccess(response)
    }

    override fun onOpisGasStationsError(call: Call<String>?, response: Response<String>?) {
        // Gas station errors are only logged and never reach the model.
        Log.w(TAG, "OPIS Service isn't ready")
    }

    override fun onApiGetVinDetailsSuccess(vinResponse: VinDetails?) {
        model.onApiGetVinDetailsSuccess(vinResponse)
    }

    override fun onApiGetVinDetailsError(call: Call<VinDetails>?, response: Response<VinDetails>?) {
        model.onApiGetVinDetailsError(call, response)
    }

    override fun onApiGetServiceScheduleSuccess(serviceSchedule: ServiceSchedule?) {
        model.onApiGetServiceScheduleSuccess(serviceSchedule)
    }

    /**
     * Service schedule errors are ignored, and the model is not told.
     */
    override fun onApiGetServiceScheduleError(call: Call<ServiceSchedule>?, response: Response<ServiceSchedule>?) {}

    companion object {
        /**
         * * Return a new instance of the OverView Fragment
         * @param assetId The initial asset id associated to this fragment
         * @param deviceId The initial device id associated to this fragment
         */
        fun newInstance(assetId: String, deviceId: String?): OverviewFragment {
            val bundle = Bundle()
            bundle.putString(ARG_ASSET_ID, assetId)
            bundle.putString(ARG_DEVICE_ID, deviceId)
            // The asset and device ids go through the arguments bundle so that onCreate can read
            // them after the fragment is recreated.
            return OverviewFragment().apply { arguments = bundle }
        }

        private const val ARG_ASSET_ID: String = "ARG_ASSET_ID"
        private const val ARG_DEVICE_ID: String = "ARG_DEVICE_ID"
        private const val TAG_DIALOG_BLE_INTEGRATION_COMING_SOON = "TAG_DIALOG_BLE_INTEGRATION_COMING_SOON"
        val TAG: String = OverviewFragment::class.java.simpleName
    }
}
