/*
 * Turns timeline items into a detail-screen intent, a trip start time and a colour attribute.
 * getDetailViewIntent switches on the item's type and passes the fields each screen needs.
 * Branches that force-unwrap a field check it first and return null when it is missing.
 * getTripStartTimestamp treats a completed trip's timestamp as its end and subtracts a parsed
 * duration string, returning 0 whenever input is missing or unparseable. getEventColorAttr uses
 * the same icon-key split as the DTC severity choice. The three functions share no state and can
 * be called in any order.
 */
package io.moj.mobile.android.motion.extension

import android.content.Context
import android.content.Intent
import com.google.android.gms.maps.model.LatLng
import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.java.sdk.model.stream.IconType
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem
import io.moj.mobile.android.motion.data.model.timeline.TimelineType
import io.moj.mobile.android.motion.ui.features.vehicles.tripDetails.TripDetailsActivity
import io.moj.mobile.android.motion.ui.home.contextualcard.card.OilWarningType
import io.moj.mobile.android.motion.ui.settings.notifications.details.NotificationDetailActivity
import io.moj.mobile.android.motion.util.NotificationUtils
import org.joda.time.DateTime
import org.joda.time.format.PeriodFormatterBuilder

/**
 * Returns null when context is null, when type is null, when a branch's required fields are
 * absent, and for ACCIDENT or any type without a branch. vehicleId and vehicleName are passed
 * through unchanged to every built intent.
 */
internal fun TimelineItem.getDetailViewIntent(context: Context?, vehicleId: String, vehicleName: String): Intent? {
    if (context != null) {
        // Read once and passed as the event timestamp to every intent built below.
        val startTime = startTimeAsLong
        val safeVehicleId = vehicleId
        val safeVehicleName = vehicleName

        // The return inside this let exits the whole function, so the final return null is reached
        // only when context or type is null.
        type?.let {
            return when (it) {
                TimelineType.TRIP_STARTED ->
                {
                    // The trip-start map is placed at the item's location, not the actor, and
                    // needs both of its coordinates. The location name is shown as text, with the
                    // marker hidden and the chevron shown.
                    if (location?.latitude != null && location?.longitude != null) {
                        NotificationDetailActivity.newIntentForMapEvent(
                            context, safeVehicleId,
                            context.getString(R.string.settings_notifications_trip_start),
                            safeVehicleName,
                            LatLng(
                                location!!.latitude!!,
                                location!!.longitude!!
                            ), startTime,
                            context.getString(R.string.notification_details_trip_started_title),
                            null,
                            showMapMarker = false,
                            text = location?.name,
                            additionalText = null,
                            showChevron = true,
                            headerViewHidden = false)
                    } else {
                        null
                    }
                }
                TimelineType.TRIP_COMPLETED ->
                    if (result?.id != null) {
                        // The trip details screen is keyed by the result id. Without it there is
                        // nothing to open, so no intent is made.
                        TripDetailsActivity.newIntent(context, vehicleId, safeVehicleName, result!!.id!!)
                    } else {
                        null
                    }
                // Geofence events need the actor coordinates as the first point. The geofence
                // centre comes from location and may be null. A missing radius becomes 0.0, and an
                // unnamed location uses the default geofence name in the title.
                TimelineType.ENTERED_GEOFENCE ->
                    if (actor?.latitude != null && actor?.longitude != null)
                        NotificationDetailActivity.newIntentForGeofenceEvent(context, safeVehicleId,
                            context.getString(R.string.settings_notifications_geofence_enter),
                            safeVehicleName,
                            LatLng(actor!!.latitude!!, actor!!.longitude!!),
                            if (location?.latitude != null && location?.latitude != 0.0 && location?.longitude != null && location?.longitude != 0.0) {
                                LatLng(location!!.latitude!!, location!!.longitude!!)
                            } else {
                                null
                            },
                            location?.radius?.let { location?.radius } ?: 0.0,
                            location?.polyline, startTime,
                            context.getString(R.string.settings_notifications_geofence_enter_title,
                                if (location?.name != null) location?.name else context.getString(R.string.geofence_default_name)),
                            null, false)
                    else {
                        null
                    }
                // Same rules as the entry branch above. Only the header and title string resources
                // differ.
                TimelineType.EXITED_GEOFENCE ->
                    if (actor?.latitude != null && actor?.longitude != null)
                        NotificationDetailActivity.newIntentForGeofenceEvent(context, safeVehicleId,
                            context.getString(R.string.settings_notifications_geofence_exit),
                            safeVehicleName,
                            LatLng(actor!!.latitude!!, actor!!.longitude!!),
                            if (location?.latitude != null && location?.latitude != 0.0 && location?.longitude != null && location?.longitude != 0.0) {
                                LatLng(location!!.latitude!!, location!!.longitude!!)
                            } else {
                                null
                            },
                            location?.radius?.let { location?.radius } ?: 0.0,
                            location?.polyline, startTime,
                            context.getString(R.string.settings_notifications_geofence_exit_title,
                                if (location?.name != null) location?.name else context.getString(R.string.geofence_default_name)),
                            null, false)
                    else {
                        null
                    }
                // Uses the actor coordinates. The title is the item's own name when present,
                // otherwise a fixed "not engaged" string.
                TimelineType.SEATBELT ->
                    if (actor?.latitude != null && actor?.longitude != null)
                        NotificationDetailActivity.newIntentForMapEvent(
                            context, safeVehicleId,
                            context.getString(R.string.settings_notifications_seatbelt_alert),
                            safeVehicleName,
                            LatLng(
                                actor!!.latitude!!,
                                actor!!.longitude!!
                            ), startTime,
                            name
                                ?: context.getString(R.string.settings_notifications_seatbelt_not_engaged),
                            null,
                            showMapMarker = false,
                            text = location?.name,
                            additionalText = null,
                            showChevron = true,
                            headerViewHidden = false)
                    else {
                        null
                    }
                // Oil events need no coordinates or name. A missing name falls back to the
                // OilWarningType key: LEVEL_LOW here, PRESSURE_LOW in the next branch.
                TimelineType.OIL_LEVEL ->
                    NotificationDetailActivity.newIntentForOilEvent(context, safeVehicleId,
                        context.getString(R.string.settings_notifications_oil_level_alert),
                        safeVehicleName, startTime,
                        name
                            ?: OilWarningType.LEVEL_LOW.key, false)
                TimelineType.OIL_PRESSURE ->
                    NotificationDetailActivity.newIntentForOilEvent(context, safeVehicleId,
                        context.getString(R.string.settings_notifications_oil_pressure_alert),
                        safeVehicleName, startTime,
                        name
                            ?: OilWarningType.PRESSURE_LOW.key, false)
                // The same tire-pressure string serves as the header and as the fallback title
                // when name is null.
                TimelineType.TIRE_PRESSURE ->
                    NotificationDetailActivity.newIntentForTirePressureEvent(context,
                        safeVehicleId,
                        context.getString(R.string.settings_notifications_tire_pressure_alert),
                        safeVehicleName, startTime,
                        name
                            ?: context.getString(R.string.settings_notifications_tire_pressure_alert), false)
                // The only map branch that reads origin instead of actor or location. It hides the
                // chevron and shows fixed content text instead of a location name.
                TimelineType.DEVICE_UNPLUGGED ->
                    if (origin?.latitude != null && origin?.longitude != null)
                        NotificationDetailActivity.newIntentForMapEvent(
                            context, safeVehicleId,
                            context.getString(R.string.vehicle_timeline_type_device_unplugged),
                            safeVehicleName,
                            LatLng(
                                origin!!.latitude!!,
                                origin!!.longitude!!
                            ), startTime,
                            context.getString(R.string.notification_details_device_unplugged_title),
                            null,
                            showMapMarker = false,
                            text = null,
                            additionalText = context.getString(R.string.notification_details_device_unplugged_content),
                            showChevron = false,
                            headerViewHidden = false)
                    else {
                        null
                    }
                // A new-car intent is built only when summary is present, because summary is
                // passed non-null.
                TimelineType.CAR_ADDED ->
                    if (summary == null) null else NotificationDetailActivity.newIntentForNewCar(context, safeVehicleId,
                        context.getString(R.string.notification_details_new_car_screen_title),
                        safeVehicleName, startTime, context.getString(
                            R.string.vehicle_timeline_type_car_added),
                        summary!!, headerViewHidden = false)
                // Always builds an intent. The recall name and summary come from obj and may both
                // be null.
                TimelineType.RECALL ->
                    NotificationDetailActivity.newIntentForRecall(
                        context, safeVehicleId,
                        context.getString(R.string.notification_details_recall_screen_title),
                        safeVehicleName, startTime, obj?.name,
                        obj?.summary, null, headerViewHidden = false)
                // Needs name. When summary is absent, the content falls back to a string formatted
                // with the vehicle name.
                TimelineType.LOW_FUEL ->
                    if (name != null) {
                        NotificationDetailActivity.newIntentForLowFuel(context, safeVehicleId,
                            context.getString(R.string.settings_notifications_low_fuel),
                            safeVehicleName, startTime, name!!,
                            summary ?: context.getString(R.string.notification_details_low_fuel_content,
                                safeVehicleName), headerViewHidden = false)
                    } else {
                        null
                    }
                TimelineType.DTC ->
                    if (obj?.name != null)
                        // Needs obj.name as the code text. The summary may still be null.
                        NotificationDetailActivity.newIntentForDtc(context, safeVehicleId,
                            context.getString(R.string.notification_details_dtc_screen_title),
                            safeVehicleName, startTime,
                            obj?.name!!, when (IconType.fromKey(icon?.name)) {
                            IconType.WARNING -> RiskSeverity.MEDIUM
                            IconType.ALERT -> RiskSeverity.HIGH
                            else -> RiskSeverity.LOW
                        },
                            obj?.summary, headerViewHidden = false)
                    else {
                        null
                    }
                TimelineType.LOW_BATTERY ->
                    NotificationDetailActivity.newIntentForLowBattery(context, safeVehicleId,
                        context.getString(R.string.settings_notifications_low_battery), safeVehicleName,
                        startTime, context.getString(R.string.notification_details_low_battery_title),
                        context.getString(R.string.notification_details_low_battery_content),
                        headerViewHidden = false)
                // name is required here because it is the raw value formatted into the speed-limit
                // title.
                TimelineType.SPEED_LIMIT ->
                    if (actor?.latitude != null && actor?.longitude != null && name != null)
                        NotificationDetailActivity.newIntentForMapEvent(
                            context, safeVehicleId,
                            context.getString(R.string.vehicle_timeline_type_speed_limit_exceeded),
                            safeVehicleName,
                            LatLng(
                                actor!!.latitude!!,
                                actor!!.longitude!!
                            ), startTime,
                            NotificationUtils.getFormattedSpeedLimitTitle(
                                context, name!!
                            ), null,
                            showMapMarker = false,
                            text = null,
                            additionalText = null,
                            showChevron = true,
                            headerViewHidden = false)
                    else {
                        null
                    }
                // The only map branch that shows the marker and passes a description string. It
                // also adds fixed extra text below the location name.
                TimelineType.DISTURBANCE ->
                    if (actor?.latitude != null && actor?.longitude != null) NotificationDetailActivity.newIntentForMapEvent(
                        context, safeVehicleId,
                        context.getString(R.string.settings_notifications_vehicle_disturbance),
                        safeVehicleName,
                        LatLng(
                            actor!!.latitude!!,
                            actor!!.longitude!!
                        ), startTime,
                        context.getString(R.string.notification_details_disturbance_title),
                        context.getString(R.string.vehicle_timeline_type_disturbance_description),
                        showMapMarker = true,
                        text = location?.name, additionalText = context.getString(R.string.disturbance_additional_description_text),
                        showChevron = true, headerViewHidden = false)
                    else {
                        null
                    }
                // Towing needs both name and summary, because they are passed non-null as the
                // title and description.
                TimelineType.TOW ->
                    if (actor?.latitude != null && actor?.longitude != null && name != null && summary != null)
                        NotificationDetailActivity.newIntentForMapEvent(
                            context, safeVehicleId,
                            context.getString(R.string.settings_notifications_towing),
                            safeVehicleName,
                            LatLng(
                                actor!!.latitude!!,
                                actor!!.longitude!!
                            ), startTime, name!!, summary!!,
                            showMapMarker = false,
                            text = null,
                            additionalText = null,
                            showChevron = true,
                            headerViewHidden = false)
                    else {
                        null
                    }
                TimelineType.ENGINE_LIGHT ->
                    NotificationDetailActivity.newIntentForBasicEvent(context, safeVehicleId,
                        context.getString(R.string.settings_notifications_check_engine),
                        safeVehicleName, startTime,
                        context.getString(R.string.notification_details_engine_light_title),
                        null,
                        context.getString(R.string.notification_details_engine_light_content),
                        headerViewHidden = false)
                // A boolean resource picks the layout, and `== true` treats null resources as
                // false. When it is true, the header slot and the title slot get empty strings,
                // and the formatted service-message title goes where the vehicle name goes
                // elsewhere. When it is false, the formatted title fills both the header and title
                // slots and the vehicle name is kept.
                TimelineType.SERVICE_MESSAGE ->
                    if (context.resources?.getBoolean(R.bool.service_message_changes_enabled) == true) {
                        NotificationDetailActivity.newIntentForBasicEvent(context, safeVehicleId, "",
                            context.getString(R.string.notification_details_service_message_title,
                                context.getString(R.string.company_name)), startTime, "", summary,
                            obj?.summary ?: "", headerViewHidden = false)
                    } else {
                        NotificationDetailActivity.newIntentForBasicEvent(context, safeVehicleId,
                            context.getString(R.string.notification_details_service_message_title,
                                context.getString(R.string.company_name)), safeVehicleName, startTime,
                            context.getString(R.string.notification_details_service_message_title,
                                context.getString(R.string.company_name)), summary,
                            obj?.summary ?: "", headerViewHidden = false)
                    }
                // Prediction screens receive only the vehicle, its name and the timestamp. Nothing
                // from the item itself is passed.
                TimelineType.AIR_FILTER_PREDICTION -> NotificationDetailActivity.newIntentForAirFilterPrediction(
                    context, vehicleId,
                    vehicleName = vehicleName, timestamp = startTime,
                    headerViewHidden = false
                )
                TimelineType.BATTERY_PREDICTION -> NotificationDetailActivity.newIntentForBatteryPrediction(
                    context, vehicleId,
                    vehicleName = vehicleName, timestamp = startTime,
                    headerViewHidden = false
                )
                // Accident items and any type without a branch open no detail screen.
                TimelineType.ACCIDENT -> null
                else -> null
            }
        }
    }
    return null
}

/**
 * Only TRIP_COMPLETED items produce a value. Their startTimeAsLong is taken as the trip's end, and
 * the parsed duration is subtracted from it. Returns 0 for other types, for an end time of 0, and
 * for a null result or duration. It also returns 0 when the remaining text cannot be parsed.
 */
internal fun TimelineItem.getTripStartTimestamp(): Long {
    return if (type == TimelineType.TRIP_COMPLETED) {
        val endTime = startTimeAsLong
        if (endTime != 0L && result != null && result!!.duration != null) {
            result!!.duration!!.let {
                var duration = it
                // The duration may carry a day count ending in "d"; everything up to and including
                // the first "d" is cut off, and the day count is added back into the result.
                var dayMillis = 0L
                // Only the first "d" matters. With "3d", the text before it yields 3 days, which
                // is 3 × 86,400,000 = 259,200,000 ms.
                val index = duration.indexOf("d")
                if (index != -1) {
                    // A prefix that is not a number counts as zero days instead of failing the
                    // whole parse.
                    dayMillis = (duration.substring(0, index).trim().toLongOrNull() ?: 0L) * 24 * 60 * 60 * 1000
                    duration = duration.substring(index + 1)
                }

                // Drops everything from the first dot onward, so fractional seconds are ignored.
                // "01:30:15.250" becomes "01:30:15", which places the start up to just under a
                // second later than exact.
                duration.indexOf(".").let { i ->
                    if (i != -1) {
                        duration = duration.substring(0, i)
                    }
                }
                // Expects hours, minutes and seconds separated by colons. The formatter is rebuilt
                // on each call.
                val hhmmssPeriodFormatter = PeriodFormatterBuilder()
                    .appendHours()
                    .appendSuffix(":")
                    .appendMinutes()
                    .appendSuffix(":")
                    .appendSeconds()
                    .toFormatter()

                // Joda signals a malformed period with IllegalArgumentException. That case is
                // logged and yields 0. Other exceptions are not caught here.
                try {
                    val period = hhmmssPeriodFormatter.parsePeriod(duration)
                    if (period != null) {
                        // The clock part is summed in milliseconds, and the day part is added
                        // separately below. For "01:30:15": 15·1000 + 30·60,000 + 1·3,600,000 =
                        // 5,415,000 ms.
                        val durationInMillis = period.getSeconds() * 1000 + period.getMinutes() * 60 * 1000 + period.getHours() * 60 * 60 * 1000
                        // This equals endTime minus the total. An end of 1,000,000,000 with
                        // "01:30:15" and no days gives a start of 994,585,000.
                        val dateTime = DateTime(endTime).minus(durationInMillis.toLong() + dayMillis)
                        dateTime.getMillis()
                    } else {
                        0
                    }
                } catch (e: IllegalArgumentException) {
                    Log.e("TimelineExtensions", "Error parsing duration $it. Expecting format HH:MM:SS", e)
                    0
                }
            }
        } else {
            0
        }
    } else {
        0
    }
}

/**
 * WARNING and ALERT icons map to the second and third status colours. Any other icon uses the
 * type's own default, or the first status colour when type is null.
 */
internal fun TimelineItem.getEventColorAttr(): Int = when (IconType.fromKey(this.icon?.name)) {
    IconType.WARNING -> {
        R.attr.statusTwoColor
    }
    IconType.ALERT -> {
        R.attr.statusThreeColor
    }
    else -> {
        this.type?.defaultColorAttrId ?: R.attr.statusOneColor
    }
}
