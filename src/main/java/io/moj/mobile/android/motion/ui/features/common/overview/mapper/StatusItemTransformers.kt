/*
 * Builds the status tiles of the vehicle overview dashboard: each transformer object turns the
 * same inputs (asset, Mojio device, VIN record, service schedule) into a DecoratedItem with an
 * icon, a theme color attribute, a title, an optional count and an intent that opens the matching
 * detail screen. Each tile first picks a color from its own data. Every tile except Wifi then
 * replaces that color when VehicleUtils reports the vehicle as unplugged or offline. The battery,
 * diagnostics, recalls and service schedule tiles throw NullPointerException when the asset has no
 * vehicle id.
 */
package io.moj.mobile.android.motion.ui.features.common.overview.mapper

import android.content.Context
import android.location.Location

import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.java.sdk.model.values.DiagnosticCode
import io.moj.java.sdk.model.values.WifiRadio
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.ServiceSchedule
import io.moj.mobile.android.motion.data.model.values.FuelState
import io.moj.mobile.android.motion.data.model.vehicles.VehicleState
import io.moj.mobile.android.motion.data.model.vehicles.VinRecord
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.features.common.overview.DecoratedItem
import io.moj.mobile.android.motion.ui.features.common.overview.OverviewStatusItemType
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.GasStationsActivity
import io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.ServiceScheduleActivity
import io.moj.mobile.android.motion.ui.settings.SettingsActivity
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.getBoolean
import io.moj.mobile.android.motion.util.extension.hasAirFilterAlert
import io.moj.mobile.android.motion.util.extension.hasBatteryAlert
import io.moj.mobile.module.utility.android.mojio.MojioUtils
import io.moj.mobile.module.utility.android.validation.RecallUtils

/**
 * Holds one StatusItemTransformer per tile type as a stateless singleton, so callers can reuse
 * these instances for any vehicle.
 */
object StatusItemTransformers {
    val wifi = object : StatusItemTransformer {
        override fun call(
            context: Context,
            asset: Asset?,
            mojio: Mojio?,
            vinRecord: VinRecord?,
            schedule: ServiceSchedule?
        ): DecoratedItem {
            // Status is null when there is no Mojio or no Wi-Fi radio, and a null status falls
            // through to the "four" color.
            val status = mojio?.wifiRadio?.status
            // Only CONNECTED and ROAMING count as working; every other status gives the "four"
            // color.
            val color =
                if (status == WifiRadio.Status.CONNECTED || status == WifiRadio.Status.ROAMING)
                    R.attr.dashboardStatusFiveColor
                else
                    R.attr.dashboardStatusFourColor

            return DecoratedItem(
                itemType = OverviewStatusItemType.Wifi,
                foregroundIconResId = R.drawable.ic_overview_wifi,
                iconColorResId = color,
                titleRes = context.getString(R.string.vehicle_overview_dashboard_item_hotspot),
                intent = SettingsActivity.newWifiIntent(
                    context,
                    mojio?.id,
                    asset?.vehicle?.vehicle?.id
                )
            )
        }
    }

    val battery = object : StatusItemTransformer {
        override fun call(
            context: Context,
            asset: Asset?,
            _mojio: Mojio?,
            vinRecord: VinRecord?,
            schedule: ServiceSchedule?
        ): DecoratedItem {
            // The intent is built before the color, so an asset without a vehicle id throws here
            // before any color logic runs.
            val intent = SettingsActivity.newBatteryIntent(
                context = context,
                vehicleId = asset?.vehicle?.vehicle?.id ?: throw NullPointerException(),
                isZte = MojioUtils.hasWifi(_mojio)
            )

            // These defaults stay in place when the battery is not connected or its severity is
            // null or any value the when below does not list.
            var color = R.attr.dashboardStatusFourColor
            var numberAlerts = 0
            // Comparing with true treats an unknown connection state as disconnected.
            if (asset?.vehicle?.vehicle?.battery?.connected == true) {
                when (asset?.vehicle?.vehicle?.battery?.riskSeverity) {
                    RiskSeverity.NONE -> {
                        color = R.attr.dashboardStatusFiveColor
                    }
                    RiskSeverity.LOW, RiskSeverity.MEDIUM -> {
                        color = R.attr.dashboardStatusTwoColor
                    }
                    // Only HIGH severity sets an alert count. LOW and MEDIUM change just the
                    // color.
                    RiskSeverity.HIGH -> {
                        color = R.attr.dashboardStatusThreeColor
                        numberAlerts = 1
                    }
                    else -> {
                        // do nothing
                    }
                }
            }
            // The battery alert extension overrides the severity color with "two" even when the
            // battery is disconnected, and it leaves the count alone; e.g. HIGH severity plus an
            // alert gives color "two" with count 1.
            if (asset?.vehicle?.vehicle?.hasBatteryAlert() == true) color =
                R.attr.dashboardStatusTwoColor

            // VehicleState is built twice from the same vehicle, once for the unplugged check and
            // once for the offline check.
            val isUnplugged =
                VehicleUtils.isUnpluggedState(
                    VehicleState.fromVehicle(
                        context,
                        asset?.vehicle?.vehicle
                    )
                )
            val isOffline =
                VehicleUtils.isOfflineState(
                    VehicleState.fromVehicle(
                        context,
                        asset?.vehicle?.vehicle
                    )
                )
            val statusColor = R.attr.dashboardStatusFourColor
            // An unplugged or offline state overrides every earlier color, including the
            // battery-alert color, but numberAlerts is kept.
            if (isUnplugged or isOffline) {
                color = statusColor
            }

            return DecoratedItem(
                itemType = OverviewStatusItemType.Battery,
                foregroundIconResId = R.drawable.ic_overview_battery,
                iconColorResId = color,
                titleRes = context.getString(R.string.vehicle_overview_dashboard_item_battery),
                intent = intent,
                numberOfItems = numberAlerts
            )
        }
    }

    val dtc = object : StatusItemTransformer {
        override fun call(
            context: Context,
            asset: Asset?,
            _mojio: Mojio?,
            vinRecord: VinRecord?,
            schedule: ServiceSchedule?
        ): DecoratedItem {
            var numberDtcs = 0
            var anyWarning = false
            // Codes marked ignored are left out of both the count and the color. A missing vehicle
            // or code list becomes an empty list.
            val codes: List<DiagnosticCode> =
                asset?.vehicle?.vehicle?.diagnosticCodes
                    ?.filter { !it.ignored }
                    ?: listOf()

            val color =
                if (codes.isNotEmpty()) {
                    // The count and warning flag are set as side effects inside the color
                    // expression; e.g. three unignored codes with one HIGH give count 3, the badge
                    // shown and color "three".
                    numberDtcs = codes.size
                    anyWarning = numberDtcs > 0
                    if (codes.any { dtc -> dtc.severity == RiskSeverity.HIGH })
                        R.attr.dashboardStatusThreeColor else R.attr.dashboardStatusTwoColor
                } else
                    R.attr.dashboardStatusFiveColor

            // The vehicle id is needed only for the intent, so the throw for a missing id happens
            // after the codes have been counted.
            val intent = SettingsActivity.newDtcIntent(
                context = context,
                vehicleId = asset?.vehicle?.vehicle?.id ?: throw NullPointerException()
            )
            // An air filter alert forces color "two" even when a HIGH code chose "three"; the code
            // count is unaffected.
            val statusColor =
                if (asset?.vehicle?.vehicle?.hasAirFilterAlert() == true) R.attr.dashboardStatusTwoColor else color
            val isUnplugged =
                VehicleUtils.isUnpluggedState(
                    VehicleState.fromVehicle(
                        context,
                        asset?.vehicle?.vehicle
                    )
                )
            val isOffline =
                VehicleUtils.isOfflineState(
                    VehicleState.fromVehicle(
                        context,
                        asset?.vehicle?.vehicle
                    )
                )
            val offlineStatusColor = R.attr.dashboardStatusFourColor
            return DecoratedItem(
                itemType = OverviewStatusItemType.Dtc,
                foregroundIconResId = R.drawable.ic_overview_dtc,
                iconColorResId = if (isUnplugged or isOffline) offlineStatusColor else statusColor,
                titleRes = context.getString(R.string.vehicle_overview_dashboard_item_diagnostics),
                intent = intent,
                numberOfItems = numberDtcs,
                showNumOfItems = anyWarning
            )
        }
    }

    val fuel = object : StatusItemTransformer {
        override fun call(
            context: Context,
            asset: Asset?,
            _mojio: Mojio?,
            vinRecord: VinRecord?,
            schedule: ServiceSchedule?
        ): DecoratedItem {
            // The fuel state supplies both the tank icon and its fill color from the nullable fuel
            // level.
            val fuelState =
                FuelState.stateForLevel(asset?.vehicle?.vehicle?.fuelLevel)
            val iconResId = fuelState.alternativeImageResId
            val iconStatusColorResId = fuelState.imageFillColorId

            val isUnplugged =
                VehicleUtils.isUnpluggedState(
                    VehicleState.fromVehicle(
                        context,
                        asset?.vehicle?.vehicle
                    )
                )
            val isOffline =
                VehicleUtils.isOfflineState(
                    VehicleState.fromVehicle(
                        context,
                        asset?.vehicle?.vehicle
                    )
                )
            // Unlike the other tiles, offline uses the Offline fuel state's fill color rather than
            // the "four" theme attribute.
            val statusColor = FuelState.Offline.imageFillColorId
            val color = if (isUnplugged or isOffline) statusColor else iconStatusColorResId

            val riskSeverity = asset?.vehicle?.vehicle?.fuelLevel?.riskSeverity
            // MEDIUM or HIGH fuel risk gives one alert. The count is still reported when the
            // vehicle is offline.
            val numberAlerts =
                if (riskSeverity == RiskSeverity.MEDIUM
                    || riskSeverity == RiskSeverity.HIGH
                ) 1 else 0

            // A boolean resource chooses whether the tile opens the gas station list or the fuel
            // settings screen.
            val intent = if (context.getBoolean(R.bool.dashboard_fuel_open_list)) {
                GasStationsActivity.newIntent(
                    context = context,
                    vehicleId = asset?.vehicle?.vehicle?.id ?: "",
                    vehicleName = VehicleUtils.normalizeVehicleName(
                        context,
                        asset?.vehicle?.vehicle
                    ),
                    location = Location("").apply {
                        // Missing coordinates become 0.0 latitude and longitude instead of
                        // stopping the intent.
                        latitude = asset?.vehicle?.vehicle?.location?.lat?.toDouble()
                            ?: 0.0
                        longitude = asset?.vehicle?.vehicle?.location?.lng?.toDouble()
                            ?: 0.0
                    }
                )
            } else {
                SettingsActivity.newFuelIntent(
                    context = context,
                    vehicleId = asset?.vehicle?.vehicle?.id
                )
            }

            // The arguments before the intent are positional, so their order must match the
            // DecoratedItem constructor: the fixed offline tank drawable, then the state icon,
            // color, title and alert count.
            return DecoratedItem(
                OverviewStatusItemType.Fuel,
                R.drawable.ic_fuel_tank_offline,
                iconResId,
                color,
                context.getString(R.string.vehicle_overview_dashboard_item_fuel),
                numberAlerts,
                intent = intent
            )
        }
    }

    val recalls = object : StatusItemTransformer {
        override fun call(
            context: Context,
            asset: Asset?,
            _mojio: Mojio?,
            vinRecord: VinRecord?,
            schedule: ServiceSchedule?
        ): DecoratedItem {
            val isUnplugged =
                VehicleUtils.isUnpluggedState(
                    VehicleState.fromVehicle(
                        context,
                        asset?.vehicle?.vehicle
                    )
                )
            val isOffline =
                VehicleUtils.isOfflineState(
                    VehicleState.fromVehicle(
                        context,
                        asset?.vehicle?.vehicle
                    )
                )

            // Takes the newest notification date across all recalls, or 0 when there are no
            // recalls.
            val latestModifiedDate =
                vinRecord?.recalls?.maxOfOrNull { recall -> RecallUtils.getNotificationDateAsLong(recall) }
                    ?: 0L

            // The last-read timestamp is stored per VIN and defaults to 0, so unread recalls on a
            // new VIN always count as newer.
            val dialogShownTimestamp = Preference.RECALLS_READ_TIMESTAMP.getLongValue(
                context, 0L, vinRecord?.vin ?: ""
            )

            // The badge counts every recall, read or not, while the color marks only unread ones;
            // e.g. recalls dated 200 and 500 with a read stamp of 400 give color "two", and a read
            // stamp of 600 gives "five" with the badge still showing 2.
            val numberOfRecalls = vinRecord?.recalls?.size ?: 0
            val isWarning = numberOfRecalls > 0
            val color =
                if (latestModifiedDate > dialogShownTimestamp
                    && !vinRecord?.recalls.isNullOrEmpty()
                ) R.attr.dashboardStatusTwoColor
                else R.attr.dashboardStatusFiveColor

            // A null or non-vehicle asset leaves the intent null, so the tile has no target.
            // Inside this branch a missing vehicle id still throws.
            val intent = if (asset != null && asset.isVehicle()) {
                SettingsActivity.newRecallsIntent(
                    context = context,
                    vehicleId = asset?.vehicle?.vehicle?.id ?: throw NullPointerException(),
                    vinCode = asset.vehicle?.vehicle?.vin,
                    vehicleName = VehicleUtils.normalizeVehicleName(
                        context,
                        asset.vehicle?.vehicle
                    )
                )
            } else null
            val offlineColor = R.attr.dashboardStatusFourColor
            return DecoratedItem(
                itemType = OverviewStatusItemType.Recalls,
                foregroundIconResId = R.drawable.ic_overview_recalls,
                iconColorResId = if (isUnplugged or isOffline) offlineColor else color,
                titleRes = context.getString(R.string.vehicle_overview_dashboard_item_recalls),
                numberOfItems = numberOfRecalls,
                showNumOfItems = isWarning,
                intent = intent
            )
        }
    }

    val serviceSchedule = object : StatusItemTransformer {
        override fun call(
            context: Context,
            asset: Asset?,
            _mojio: Mojio?,
            vinRecord: VinRecord?,
            schedule: ServiceSchedule?
        ): DecoratedItem {
            val intent = ServiceScheduleActivity.newServiceScheduleListIntent(
                context,
                asset?.vehicle?.vehicle?.id ?: throw NullPointerException()
            )
            // The color logic lives in a private helper because it combines the odometer, the
            // schedule and the offline checks.
            val statusColor = setStatusColorServiceSchedule(asset, schedule, context)

            return DecoratedItem(
                itemType = OverviewStatusItemType.ServiceSchedule,
                foregroundIconResId = R.drawable.ic_date_range_black_24dp,
                iconColorResId = statusColor,
                titleRes = context.getString(R.string.vehicle_overview_dashboard_item_maintenance),
                intent = intent
            )
        }

        // Returns a theme color attribute: "four" when unplugged or offline, otherwise "two" if
        // any service interval is due and "five" if none is.
        private fun setStatusColorServiceSchedule(
            asset: Asset?,
            schedule: ServiceSchedule?,
            context: Context
        ): Int {
            val isUnplugged =
                VehicleUtils.isUnpluggedState(
                    VehicleState.fromVehicle(
                        context,
                        asset?.vehicle?.vehicle
                    )
                )
            val isOffline =
                VehicleUtils.isOfflineState(
                VehicleState.fromVehicle(
                    context,
                    asset?.vehicle?.vehicle
                )
            )
            // The real odometer is preferred and the virtual one is the fallback. Both may be
            // null, and the null is passed on to VehicleUtils.
            val odometer = asset?.vehicle?.vehicle?.odometer
                ?: asset?.vehicle?.vehicle?.virtualOdometer
            val isAnyServiceIntervalShouldBeDone =
                VehicleUtils.isAnyServiceIntervalShouldBeDone(odometer, schedule, context)
            val offlineStatusColor = R.attr.dashboardStatusFourColor
            val statusColor =
                if (isAnyServiceIntervalShouldBeDone) R.attr.dashboardStatusTwoColor else R.attr.dashboardStatusFiveColor
            // The due-service color is computed first and then discarded when the vehicle is
            // unplugged or offline.
            return if (isUnplugged or isOffline) offlineStatusColor else statusColor
        }
    }
}
