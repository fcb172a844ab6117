/*
 * Opens one notification detail screen by carrying a fragment class name and its argument bundle
 * in an Intent. Each public factory builds the arguments through that fragment's own newArguments
 * and passes them to newIntent, with the header and tracking flags. On first creation, onCreate
 * reads the flags back, reports a push launch when asked, then creates the named fragment in the
 * container. getFragment returns that same fragment for the base activity. The extra keys are the
 * only link between the factories and onCreate, so both sides must use the same constants.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.module.utility.android.view.ToolbarUtils

/**
 * The detail of one notification of a vehicle (from the timeline, a contextual card, the status
 * screens or a push): the screen that explains it, chosen by the factory the caller uses. Every
 * factory takes the vehicle, the screen's title, the vehicle's name and when it happened; a push
 * also names its stream type, notification and user, so its opening can be tracked
 * ([trackNotificationLaunchEvent]). With headerViewHidden the toolbar shows no title.
 */
class NotificationDetailActivity : AuthenticatedActivity() {

    /**
     * The content view must be set before the toolbar is looked up. The title flag is applied only
     * after the action bar is set up, and the ?. skips it when there is no action bar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)
        ToolbarUtils.setupActionBar(this, findViewById<Toolbar>(R.id.toolbar), true, 0)
        if (intent.getBooleanExtra(EXTRA_HEADER_VIEW_HIDDEN, false)) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
        }

        // On a recreation, such as a rotation, the fragment manager restores the fragment itself.
        // Skipping this block then keeps the fragment from being added twice and the push launch
        // from being tracked again.
        if (savedInstanceState == null) {
            if (intent.getBooleanExtra(EXTRA_TRACK_LAUNCH, false)) {
                // Any of the three ids may be null, since getStringExtra returns null for a
                // missing extra; they are passed on as they are.
                Event.trackOriginOfApplicationLaunchFromNotification(
                    this,
                    intent.getStringExtra(EXTRA_NOTIFICATION_ID),
                    intent.getStringExtra(EXTRA_STREAM_TYPE),
                    intent.getStringExtra(EXTRA_USER_ID)
                )
            }
            // Without a fragment name there is nothing to show, so the activity closes; the return
            // stops onCreate before any fragment is created.
            val fragmentName = intent.getStringExtra(EXTRA_FRAGMENT_NAME) ?: run {
                finish()
                return
            }
            // The fragment is created by reflection from its class name, so every class passed to
            // newIntent needs a public no-argument constructor. The bundle built by the factory
            // becomes its arguments, and it is null if the extra is missing.
            val fragment = Fragment.instantiate(this, fragmentName, intent.getBundleExtra(EXTRA_ARGS))
            // The fragment goes into the same container that getFragment reads back.
            addFragment(CONTAINER_RES_ID, fragment, false, false)
        }
    }

    /**
     * The toolbar's Up arrow acts like Back and returns to whatever screen opened this one;
     * returning true consumes the click.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns null before a fragment has been added, after onCreate closed for a missing name, or
     * when the fragment there is not a BaseFragment.
     */
    override fun getFragment(): BaseFragment? = supportFragmentManager.findFragmentById(CONTAINER_RES_ID) as? BaseFragment

    /**
     * CONTAINER_RES_ID is shared by addFragment and getFragment, and it must be a view id inside
     * activity_toolbar.
     */
    companion object {
        private val CONTAINER_RES_ID = R.id.container_content

        /**
         * These keys are written only by newIntent and read only by onCreate; renaming or retyping
         * one on a single side silently drops that value.
         */
        private const val EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME"
        private const val EXTRA_ARGS = "EXTRA_ARGS"
        private const val EXTRA_HEADER_VIEW_HIDDEN = "EXTRA_HEADER_VIEW_HIDDEN"
        private const val EXTRA_TRACK_LAUNCH = "EXTRA_TRACK_LAUNCH"
        private const val EXTRA_STREAM_TYPE = "EXTRA_STREAM_TYPE"
        private const val EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID"
        private const val EXTRA_USER_ID = "EXTRA_USER_ID"

        /**
         * Every public factory goes through this builder. Only the fragment's class name is
         * stored, which onCreate later turns back into an instance. Null strings are stored as
         * null extras, which read back as null.
         */
        private fun newIntent(
            context: Context,
            fragment: Class<out Fragment>,
            args: Bundle,
            headerViewHidden: Boolean,
            trackNotificationLaunchEvent: Boolean,
            streamType: String?,
            notificationId: String?,
            userId: String?
        ): Intent = Intent(context, NotificationDetailActivity::class.java)
            .putExtra(EXTRA_FRAGMENT_NAME, fragment.name)
            .putExtra(EXTRA_ARGS, args)
            .putExtra(EXTRA_HEADER_VIEW_HIDDEN, headerViewHidden)
            .putExtra(EXTRA_TRACK_LAUNCH, trackNotificationLaunchEvent)
            .putExtra(EXTRA_STREAM_TYPE, streamType)
            .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            .putExtra(EXTRA_USER_ID, userId)

        /**
         * An event at a place on the map (trip start, seatbelt, towing, disturbance, speeding,
         * unplugged device): [text] is its address, shown with a chevron to open it when
         * [showChevron]; the vehicle shows as online when it has a marker or an address to go to.
         */
        fun newIntentForMapEvent(
            context: Context,
            vehicleId: String,
            screenTitle: String,
            vehicleName: String?,
            latLng: LatLng,
            timestamp: Long,
            notificationTitle: String,
            extraNotificationTitle: String?,
            showMapMarker: Boolean = false,
            text: String? = null,
            additionalText: String? = null,
            showChevron: Boolean = true,
            headerViewHidden: Boolean = false,
            streamType: String? = null,
            notificationId: String? = null,
            userId: String? = null,
            trackNotificationLaunchEvent: Boolean = notificationId != null
        ): Intent = newIntent(
            context, MapNotificationDetailFragment::class.java,
            MapNotificationDetailFragment.newArguments(
                vehicleId, screenTitle, vehicleName ?: "", latLng, timestamp, notificationTitle,
                extraNotificationTitle, showChevron, text, additionalText, showMapMarker || showChevron
            ),
            headerViewHidden, trackNotificationLaunchEvent, streamType, notificationId, userId
        )

        /** A vehicle entering or leaving a geofence ([additionalInfo] is the geofence's encoded polygon). */
        fun newIntentForGeofenceEvent(
            context: Context,
            vehicleId: String,
            title: String,
            vehicleName: String?,
            assetLatLng: LatLng,
            geofenceLatLng: LatLng?,
            geofenceRadius: Double,
            additionalInfo: String?,
            timelineViewDate: Long,
            screenTitle: String,
            address: String?,
            isOutgoing: Boolean,
            streamType: String? = null,
            notificationId: String? = null,
            userId: String? = null,
            headerViewHidden: Boolean = false
        ): Intent = newIntent(
            context, GeofenceNotificationDetailFragment::class.java,
            GeofenceNotificationDetailFragment.newArguments(
                vehicleId, title, vehicleName ?: "", assetLatLng, geofenceLatLng, geofenceRadius,
                additionalInfo, timelineViewDate, screenTitle, address
            ),
            headerViewHidden, notificationId != null, streamType, notificationId, userId
        )

        /** [warningTypeKey] is the oil warning (an OilWarningType key). */
        fun newIntentForOilEvent(
            context: Context,
            vehicleId: String,
            screenTitle: String,
            vehicleName: String?,
            timelineViewDate: Long,
            warningTypeKey: String?,
            trackNotificationLaunchEvent: Boolean = false,
            streamType: String? = null,
            notificationId: String? = null,
            userId: String? = null,
            headerViewHidden: Boolean = false
        ): Intent = newIntent(
            context, OilNotificationFragment::class.java,
            OilNotificationFragment.newArguments(vehicleId, screenTitle, vehicleName, timelineViewDate, warningTypeKey ?: ""),
            headerViewHidden, trackNotificationLaunchEvent, streamType, notificationId, userId
        )

        /**
         * The content is always the fixed tire pressure text, and the subtitle is always null;
         * only the titles, vehicle and date vary.
         */
        fun newIntentForTirePressureEvent(
            context: Context,
            vehicleId: String,
            title: String,
            vehicleName: String?,
            timelineViewDate: Long,
            screenTitle: String,
            trackNotificationLaunchEvent: Boolean = false,
            streamType: String? = null,
            notificationId: String? = null,
            userId: String? = null,
            headerViewHidden: Boolean = false
        ): Intent = newIntent(
            context, BasicNotificationDetailFragment::class.java,
            BasicNotificationDetailFragment.newArguments(vehicleId, title, vehicleName, timelineViewDate, screenTitle, null,
                context.getString(R.string.notification_details_tire_pressure_content)),
            headerViewHidden, trackNotificationLaunchEvent, streamType, notificationId, userId
        )

        /**
         * With no screenTitle, the air filter message string becomes the title. timestamp is used
         * only as the default for timelineViewDate: timestamp = 1000 with no timelineViewDate
         * sends 1000, while an explicit timelineViewDate wins over it.
         */
        fun newIntentForAirFilterPrediction(
            context: Context,
            vehicleId: String,
            screenTitle: String? = null,
            vehicleName: String?,
            timestamp: Long = 0L,
            trackNotificationLaunchEvent: Boolean = false,
            streamType: String? = null,
            notificationId: String? = null,
            userId: String? = null,
            headerViewHidden: Boolean = false,
            timelineViewDate: Long = timestamp
        ): Intent = newIntent(
            context, AirFilterPredictionFragment::class.java,
            AirFilterPredictionFragment.newArguments(vehicleId,
                screenTitle ?: context.getString(R.string.vehicle_timeline_type_air_filter_message), vehicleName, timelineViewDate),
            headerViewHidden, trackNotificationLaunchEvent, streamType, notificationId, userId
        )

        /**
         * A battery prediction is shown by the basic screen with the fixed battery prediction
         * text. The timestamp and timelineViewDate defaults work as in the air filter factory.
         */
        fun newIntentForBatteryPrediction(
            context: Context,
            vehicleId: String,
            screenTitle: String? = null,
            vehicleName: String?,
            timestamp: Long = 0L,
            trackNotificationLaunchEvent: Boolean = false,
            streamType: String? = null,
            notificationId: String? = null,
            userId: String? = null,
            headerViewHidden: Boolean = false,
            timelineViewDate: Long = timestamp,
            // Whether the user has seen this warning before; the screen shows the same either way.
            isRead: Boolean = false
        ): Intent {
            // The title is resolved once because it fills both the title and the notification
            // title position. A null screenTitle makes both the battery prediction title string.
            val title = screenTitle ?: context.getString(R.string.notification_details_battery_prediction_title)
            // The subtitle is null, so the basic screen gets only the title and the fixed content.
            return newIntent(
                context, BasicNotificationDetailFragment::class.java,
                BasicNotificationDetailFragment.newArguments(vehicleId, title, vehicleName, timelineViewDate, title, null,
                    context.getString(R.string.notification_details_battery_prediction_content)),
                headerViewHidden, trackNotificationLaunchEvent, streamType, notificationId, userId
            )
        }

        /**
         * The new car, low fuel and low battery factories all build their bundle through
         * BaseVehicleNotificationDetailFragment.newArguments, so they share one argument layout
         * and differ only in the fragment class. A null vehicleName becomes an empty string.
         */
        fun newIntentForNewCar(
            context: Context,
            vehicleId: String,
            screenTitle: String,
            vehicleName: String?,
            timestamp: Long,
            notificationTitle: String,
            content: String,
            streamType: String? = null,
            notificationId: String? = null,
            userId: String? = null,
            trackNotificationLaunchEvent: Boolean = false,
            headerViewHidden: Boolean = false
        ): Intent = newIntent(
            context, NewCarNotificationDetailFragment::class.java,
            BaseVehicleNotificationDetailFragment.newArguments(vehicleId, screenTitle, vehicleName ?: "", timestamp, notificationTitle, content),
            headerViewHidden, trackNotificationLaunchEvent, streamType, notificationId, userId
        )

        /**
         * componentId, summary and correctiveAction are forwarded even when null, and only
         * vehicleName is replaced by an empty string. How a missing field shows is left to the
         * recall fragment.
         */
        fun newIntentForRecall(
            context: Context,
            vehicleId: String,
            screenTitle: String,
            vehicleName: String?,
            timestamp: Long,
            componentId: String?,
            summary: String?,
            correctiveAction: String?,
            streamType: String? = null,
            notificationId: String? = null,
            userId: String? = null,
            trackNotificationLaunchEvent: Boolean = false,
            headerViewHidden: Boolean = false
        ): Intent = newIntent(
            context, RecallNotificationFragment::class.java,
            RecallNotificationFragment.newArguments(vehicleId, screenTitle, vehicleName ?: "", timestamp, componentId, summary, correctiveAction),
            headerViewHidden, trackNotificationLaunchEvent, streamType, notificationId, userId
        )

        /**
         * Builds the same bundle as newIntentForNewCar, but for the low fuel fragment.
         */
        fun newIntentForLowFuel(
            context: Context,
            vehicleId: String,
            screenTitle: String,
            vehicleName: String?,
            timestamp: Long,
            notificationTitle: String,
            content: String,
            streamType: String? = null,
            notificationId: String? = null,
            userId: String? = null,
            trackNotificationLaunchEvent: Boolean = false,
            headerViewHidden: Boolean = false
        ): Intent = newIntent(
            context, LowFuelNotificationDetailFragment::class.java,
            BaseVehicleNotificationDetailFragment.newArguments(vehicleId, screenTitle, vehicleName ?: "", timestamp, notificationTitle, content),
            headerViewHidden, trackNotificationLaunchEvent, streamType, notificationId, userId
        )

        /**
         * Builds the same bundle as newIntentForNewCar, but for the low battery fragment.
         */
        fun newIntentForLowBattery(
            context: Context,
            vehicleId: String,
            screenTitle: String,
            vehicleName: String?,
            timestamp: Long,
            notificationTitle: String,
            content: String,
            streamType: String? = null,
            notificationId: String? = null,
            userId: String? = null,
            trackNotificationLaunchEvent: Boolean = false,
            headerViewHidden: Boolean = false
        ): Intent = newIntent(
            context, LowBatteryNotificationDetailFragment::class.java,
            BaseVehicleNotificationDetailFragment.newArguments(vehicleId, screenTitle, vehicleName ?: "", timestamp, notificationTitle, content),
            headerViewHidden, trackNotificationLaunchEvent, streamType, notificationId, userId
        )

        /** A trouble code: the code, how serious it is, what it means and whether its repair may be covered. */
        fun newIntentForDtc(
            context: Context,
            vehicleId: String,
            screenTitle: String,
            vehicleName: String?,
            timestamp: Long,
            code: String?,
            severity: RiskSeverity?,
            description: String?,
            streamType: String? = null,
            notificationId: String? = null,
            userId: String? = null,
            trackNotificationLaunchEvent: Boolean = false,
            headerViewHidden: Boolean = false
        ): Intent {
            // The severity's enum name is lowercased without regard to locale, then its first
            // character is uppercased: a constant named XYZ_ABC reads Xyz_abc inside the format
            // string. A null severity leaves severityText null, so the subtitle is empty.
            val severityText = severity?.let {
                context.getString(R.string.notification_details_dtc_severity_format, it.name.lowercase().replaceFirstChar { c -> c.uppercase() })
            }
            // code fills both the title and an eighth argument that the other basic factories
            // leave out. The formatted severity fills the subtitle position.
            return newIntent(
                context, BasicNotificationDetailFragment::class.java,
                BasicNotificationDetailFragment.newArguments(vehicleId, screenTitle, vehicleName, timestamp, code, severityText, description, code),
                headerViewHidden, trackNotificationLaunchEvent, streamType, notificationId, userId
            )
        }

        /** A notification with a title, an optional subtitle and a text (check engine, service messages, roadside). */
        fun newIntentForBasicEvent(
            context: Context,
            vehicleId: String,
            screenTitle: String,
            vehicleName: String?,
            timestamp: Long,
            notificationTitle: String,
            subtitle: String?,
            content: String,
            streamType: String? = null,
            notificationId: String? = null,
            userId: String? = null,
            trackNotificationLaunchEvent: Boolean = false,
            headerViewHidden: Boolean = false
        ): Intent = newIntent(
            context, BasicNotificationDetailFragment::class.java,
            BasicNotificationDetailFragment.newArguments(vehicleId, screenTitle, vehicleName, timestamp, notificationTitle, subtitle, content),
            headerViewHidden, trackNotificationLaunchEvent, streamType, notificationId, userId
        )
    }
}
