/*
 * Holds the shared behaviour of asset notification detail screens. onCreate reads the asset id and
 * timestamp from a bundle built by newArgument, and onActivityCreated starts the asset/device map
 * loader and sets the toolbar. Each load result is narrowed to this asset and handed to the
 * subclass through onAssetLoaded. The screen title argument also selects the analytics screen
 * suffix and the back and next tap events, by comparing it with localized string resources.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.details

import android.os.Bundle

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.Device
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.util.extension.getDefaultString
import io.moj.mobile.module.utility.android.extension.string

/**
 * Base detail screen of asset notifications
 */
abstract class BaseAssetNotificationDetailFragment : BaseFragment(), AssetDeviceMapLoaderCallbacks.Listener {
    /**
     * Set in onCreate; reading it earlier throws because it is lateinit.
     */
    protected lateinit var assetId: String
    /**
     * Stays 0 when the bundle has no timestamp entry, since getLong defaults to 0.
     */
    protected var timestamp: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments and the asset id inside them are required; a fragment created without a
        // newArgument bundle throws here.
        assetId = arguments!!.getString(ARG_ASSET_ID)!!
        timestamp = arguments?.getLong(ARG_ASSET_TIMESTAMP) ?: 0
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Load results come back to onAssetDeviceMapLoaded with this fragment as the listener;
        // initLoader reuses an existing loader with the same id rather than starting a second one.
        loaderManager.initLoader(
            LOADER_ID_ASSET_ID, Bundle.EMPTY,
            AssetDeviceMapLoaderCallbacks.newInstance(context!!, this)
        )
        val arguments = arguments
        if (arguments != null) {
            val activity = activity
            // The toolbar is set only when the host is an AuthenticatedActivity. The asset name
            // becomes the title and the screen title becomes the subtitle.
            if (activity is AuthenticatedActivity) {
                val authenticatedActivity = activity
                authenticatedActivity.setToolbarTitle(arguments.string(ARG_ASSET_TITLE))
                authenticatedActivity.setToolbarSubtitle(arguments.string(ARG_SCREEN_TITLE))
            }
        }
    }

    /**
     * A null map gives a null asset and a null device, so subclasses must accept both as null.
     * isFirstLoad is ignored, so every reload calls onAssetLoaded again.
     */
    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        onAssetLoaded(
            assetDeviceMap?.getAsset(assetId),
            assetDeviceMap?.getDeviceWithAssetId(assetId)
        )
    }

    abstract fun onAssetLoaded(asset: Asset?, device: Device?)

    /**
     * Maps the screen title argument back to its resource by comparing it with the localized
     * strings, then returns getDefaultString of that same resource. For example, a title equal to
     * the low fuel string gives getDefaultString(R.string.settings_notifications_low_fuel). No
     * context, no title, or an unmatched title returns null.
     */
    override fun getScreenSuffix(): String? {
        val context = context
        var screenSuffix: String? = null
        if (context != null) {
            val screenTitle = arguments?.getString(ARG_SCREEN_TITLE)
            when (screenTitle) {
                context.getString(R.string.vehicle_timeline_type_device_unplugged) -> {
                    screenSuffix = context.getDefaultString(R.string.vehicle_timeline_type_device_unplugged)
                }
                context.getString(R.string.notification_details_new_car_screen_title) -> {
                    screenSuffix =
                        context.getDefaultString(R.string.notification_details_new_car_screen_title)
                }
                context.getString(R.string.notification_details_recall_screen_title) -> {
                    screenSuffix = context.getDefaultString(R.string.notification_details_recall_screen_title)
                }
                context.getString(R.string.settings_notifications_low_fuel) -> {
                    screenSuffix = context.getDefaultString(R.string.settings_notifications_low_fuel)
                }
                context.getString(R.string.notification_details_dtc_screen_title) -> {
                    screenSuffix = context.getDefaultString(R.string.notification_details_dtc_screen_title)
                }
                context.getString(R.string.notification_details_low_battery_title) -> {
                    screenSuffix =
                        context.getDefaultString(R.string.notification_details_low_battery_title)
                }
                else -> { }
            }
        }
        return screenSuffix
    }

    override fun getBackTappedEvent(): Event {
        // Uses the same matching as getScreenSuffix; a missing title, or one matching none of the
        // six strings, yields Event.NULL.
        return when (arguments?.getString(ARG_SCREEN_TITLE)) {
            getString(R.string.vehicle_timeline_type_device_unplugged) ->
                Event.CAR_TIMELINE_DEVICE_UNPLUGGED_BACK_TAPPED
            getString(R.string.notification_details_new_car_screen_title) ->
                Event.CAR_TIMELINE_CAR_CONNECTED_BACK_TAPPED
            getString(R.string.notification_details_recall_screen_title) ->
                Event.CAR_TIMELINE_RECALL_NOTICE_BACK_TAPPED
            getString(R.string.settings_notifications_low_fuel) -> Event.CAR_TIMELINE_LOW_FUEL_BACK_TAPPED
            getString(R.string.notification_details_dtc_screen_title) -> Event.CAR_TIMELINE_LOW_DTC_BACK_TAPPED
            getString(R.string.notification_details_low_battery_title) ->
                Event.CAR_TIMELINE_LOW_BATTERY_BACK_TAPPED
            else -> Event.NULL
        }
    }

    /**
     * Gives the event for the screen's action button, chosen by the same title match, and
     * Event.NULL when nothing matches.
     */
    fun getNextTappedEvent(): Event {
        return when (arguments?.getString(ARG_SCREEN_TITLE)) {
            getString(R.string.vehicle_timeline_type_device_unplugged) ->
                Event.CAR_TIMELINE_DEVICE_UNPLUGGED_LOCATE_DEVICE_TAPPED
            getString(R.string.notification_details_new_car_screen_title) ->
                Event.CAR_TIMELINE_CAR_CONNECTED_ENTER_LICENSE_TAPPED
            getString(R.string.notification_details_recall_screen_title) ->
                Event.CAR_TIMELINE_RECALL_NOTICE_FIND_SERVICE_STATION_TAPPED
            getString(R.string.settings_notifications_low_fuel) ->
                Event.CAR_TIMELINE_LOW_FUEL_DIRECTIONS_TAPPED
            getString(R.string.notification_details_dtc_screen_title) ->
                Event.CAR_TIMELINE_LOW_DTC_SCHEDULE_REPAIR_TAPPED
            getString(R.string.notification_details_low_battery_title) ->
                Event.CAR_TIMELINE_LOW_BATTERY_SCHEDULE_REPAIR_TAPPED
            else -> Event.NULL
        }
    }

    companion object {
        private const val LOADER_ID_ASSET_ID = 0

        private const val ARG_ASSET_ID = "ARG_ASSET_ID"
        const val ARG_ASSET_TIMESTAMP = "ARG_ASSET_TIMESTAMP"
        const val ARG_ASSET_TITLE = "ARG_ASSET_TITLE"
        const val ARG_SCREEN_TITLE = "ARG_SCREEN_TITLE"

        /**
         * ARG_ASSET_TITLE holds the asset name that becomes the toolbar title, while the screen
         * title drives the subtitle and the event mapping.
         */
        fun newArgument(
            assetId: String,
            screenTitle: String,
            assetName: String?,
            timestamp: Long
        ): Bundle {
            val argument = Bundle()
            argument.putString(ARG_ASSET_ID, assetId)
            argument.putString(ARG_SCREEN_TITLE, screenTitle)
            argument.putString(ARG_ASSET_TITLE, assetName)
            argument.putLong(ARG_ASSET_TIMESTAMP, timestamp)
            return argument
        }
    }
}
