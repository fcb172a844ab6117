/*
 * Builds the home screen's contextual cards for an asset from its vehicle and the supplied trips,
 * fuel stations, geofences, roadside request and SOS contacts. The public entry passes its inputs
 * to a private builder. The builder checks a fixed series of conditions and, for each one that
 * holds, adds a card to one mutable list. It then returns that list sorted by card priority, so
 * the order in which cards are added only settles ties. If the asset's vehicle wrapper or its
 * inner vehicle is null, no checks run and the result is an empty list.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard

import android.content.Context
import io.moj.java.sdk.model.Trip
import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.java.sdk.utils.TimeUtils
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.Device
import io.moj.mobile.android.motion.data.model.Geofence
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateRequestStatus
import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.data.model.opis.UserTicket
import io.moj.mobile.android.motion.data.model.sos.SosContact
import io.moj.mobile.android.motion.data.model.vehicles.VehicleState
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.home.contextualcard.card.AirFilterAlertCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.AwaitingFirstTripCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.BatteryAlertCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.BusinessTripCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.ContextualCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.CreateGeofenceCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.DeviceOfflineCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.DeviceUnpluggedCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.DtcCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.IncompleteCarProfileCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.IncompleteGeofenceCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.LastTripCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.LowBatteryCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.LowFuelCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.MultipleDtcCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.OilWarningCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.OilWarningType
import io.moj.mobile.android.motion.ui.home.contextualcard.card.OpisLowFuelCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.RoadsideRequestBookedCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.RoadsideRequestCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.RoadsideRequestSentCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.SosSendCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.SosSetupCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.TirePressureWarningCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.priority
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.getBoolean
import io.moj.mobile.android.motion.util.extension.hasAirFilterAlert
import io.moj.mobile.android.motion.util.extension.hasBatteryAlert
import io.moj.mobile.android.motion.util.extension.hasHighWarning
import io.moj.mobile.android.motion.util.extension.hasLowWarning
import io.moj.mobile.android.motion.util.extension.hasPressureWarning
import io.moj.mobile.android.motion.util.extension.hasVeryLowWarning
import io.moj.mobile.android.motion.util.extension.isTirePressureIssue
import io.moj.mobile.android.motion.util.extension.isTirePressureLow
import io.moj.mobile.android.motion.util.extension.isTirePressureSensorError
import io.moj.mobile.android.motion.util.extension.isTirePressureVeryLow
import io.moj.mobile.android.motion.util.normalDTCs

/**
 * Public entry point, and the only caller of the private builder shown here. The gas station list
 * is passed through as the builder's fuel station list.
 */
fun Asset.generateContextualCards(
    context: Context,
    device: Device?,
    devices: List<Device>?,
    trips: List<Trip>?,
    gasStations: List<GasStation>?,
    geofences: List<Geofence>?,
    allstateRequestResponse: RoadsideCardData?,
    sosContacts: List<SosContact>?
): List<ContextualCard> =
    generateVehicleContextualCards(
        context,
        device,
        trips,
        gasStations,
        geofences,
        allstateRequestResponse,
        sosContacts
    )

/**
 * Returns a new list on every call. Every condition below reads only its arguments, the vehicle,
 * app resources and stored preferences, so calling it twice with the same inputs gives the same
 * cards.
 */
private fun Asset.generateVehicleContextualCards(
    context: Context,
    device: Device?,
    trips: List<Trip>?,
    opisStationList: List<GasStation>?,
    geofences: List<Geofence>?,
    allstateRequest: RoadsideCardData?,
    sosContacts: List<SosContact>?
): List<ContextualCard> {
    // Cards are added in the order of the checks below. They are reordered only by the final sort.
    val cards: MutableList<ContextualCard> = ArrayList()
    // Both the wrapper and the inner vehicle must be non-null. Otherwise the list stays empty and
    // the sort at the end returns an empty list.
    this.vehicle?.let { decorated ->
        decorated.vehicle?.let { vehicle ->
            allstateRequest?.let { allstateRequest ->
                if (allstateRequest.request.status !== AllstateRequestStatus.CANCELLED && allstateRequest.request.status !== AllstateRequestStatus.COMPLETED) {
                    // Only an active roadside request gets a card, because cancelled and completed
                    // requests are filtered out just above. At most one roadside card is ever
                    // added.
                    val card: ContextualCard =
                        when (allstateRequest.request.status) {
                            // A new job shows the localized name of the service type together with
                            // the request id.
                            AllstateRequestStatus.NEW_JOB ->
                                RoadsideRequestSentCard.newInstance(
                                    context.getString(allstateRequest.serviceType.displayedNameResId),
                                    allstateRequest.request.id
                                )
                            // A booked request gets its own card type. Its title arguments come
                            // from the request data.
                            AllstateRequestStatus.BOOKED -> {
                                RoadsideRequestBookedCard.newInstance(
                                    allstateRequest,
                                    allstateRequest.getCardTitleArgs(context)
                                )
                            }
                            else -> {
                                // Any other active status falls back to the generic roadside card,
                                // built with the same arguments as the booked card.
                                RoadsideRequestCard.newInstance(
                                    allstateRequest,
                                    allstateRequest.getCardTitleArgs(context)
                                )

                            }
                        }
                    cards.add(card)
                }
            }

            // Device unplugged card
            if (vehicle.mojioId == null) {
                // When this runs, only a roadside card can already be in the list. So there is no
                // offline card to remove at this point.
                cards.remove(DeviceOfflineCard)
                // A vehicle with no assigned device id is treated as unplugged. The offline check
                // below also skips such vehicles, so the two cards never appear together.
                cards.add(DeviceUnpluggedCard)
            }

            // Last trip card
            if (context.resources.getBoolean(R.bool.show_last_trip_context_card)) {
                // Takes the first trip, in the given list order, that is completed and has an end
                // timestamp. If trips is null or no trip matches, no card is added.
                trips?.firstOrNull { trip -> trip.completed && trip.endTimestamp != null }?.let {
                    cards.add(LastTripCard.newInstance(context, this.vehicle!!, it))
                }
            }

            // Device offline or awaiting first trip card
            if (VehicleUtils.isOfflineState(
                    VehicleState.fromVehicle(
                        context,
                        vehicle
                    )
                )
            ) {
                // Show offline card if the vehicle has an assigned device
                if (vehicle.mojioId != null) {
                    // An offline vehicle gets the offline card only when a device id is assigned.
                    // Offline vehicles never get the awaiting-first-trip card.
                    cards.add(DeviceOfflineCard)
                }
            } else {
                // A null trips list means no awaiting card. Only a known, empty list counts as
                // having no trips yet.
                trips?.run {
                    // For example, an online vehicle with zero trips gets the awaiting card, while
                    // one with three trips gets nothing from this step.
                    if (isEmpty()) {
                        cards.add(AwaitingFirstTripCard)
                    }
                }
            }

            // Filter alert card
            if (vehicle.hasAirFilterAlert()) {
                // The alert time comes from the air filter warning's timestamp, converted to
                // milliseconds.
                cards.add(
                    AirFilterAlertCard.newInstance(
                        vehicle.id,
                        VehicleUtils.normalizeVehicleName(context, vehicle),
                        TimeUtils.convertTimestampToMillis(vehicle.predictiveMaintenance?.airFilterPredictiveWarning?.timestamp)
                    )
                )
            }

            // Battery alert card
            if (vehicle.hasBatteryAlert()) {
                // Built the same way as the air filter card, but from the battery predictive
                // warning's timestamp.
                cards.add(
                    BatteryAlertCard.newInstance(
                        vehicle.id,
                        VehicleUtils.normalizeVehicleName(context, vehicle),
                        TimeUtils.convertTimestampToMillis(vehicle.predictiveMaintenance?.batteryPredictiveWarning?.timestamp)
                    )
                )
            }

            // DTC code cards(s)
            vehicle.normalDTCs?.filter { !it.ignored }?.takeIf { it.isNotEmpty() }?.let { dtcs ->
                cards.add(
                    if (dtcs.size == 1) {
                        // Ignored codes have already been dropped, and an empty result adds
                        // nothing. Two or more remaining codes produce a single multiple-DTC card
                        // instead of one card each.
                        val dtc = dtcs.first()
                        // For example, description "Misfire" and code "P0300" give "Misfire
                        // (P0300)". If both are null, the text is " ()".
                        val basicDescription = (dtc.description ?: "") + " (" + (dtc.code ?: "") + ")"
                        // With instructions, the title is the description text and the body is the
                        // instructions. Without them, the title is the generic detected string and
                        // the body is the description text.
                        DtcCard.newInstance(
                            vehicle.id,
                            dtc,
                            if (dtc.instructions != null) basicDescription else context.getString(R.string.card_dtc_detected),
                            dtc.instructions ?: basicDescription,
                            dtc.timestamp,
                            VehicleUtils.normalizeVehicleName(context, vehicle)
                        )
                    } else {
                        // Carries only the vehicle id, not any codes or count.
                        MultipleDtcCard(vehicle.id)
                    }
                )
            }

            // Oil card
            vehicle.engineOil?.let { oil ->
                if (oil.hasVeryLowWarning()) {
                    // The four oil checks are separate ifs, not a when. So one oil reading can add
                    // several oil cards, and every one of them has high severity.
                    cards.add(
                        OilWarningCard.newInstance(
                            vehicle.id,
                            context.getString(R.string.vehicle_timeline_type_oil_level),
                            context.getString(R.string.card_oil_level_very_low_issue_message),
                            oil.timestamp,
                            VehicleUtils.normalizeVehicleName(context, vehicle),
                            OilWarningType.LEVEL_VERY_LOW,
                            severity = RiskSeverity.HIGH
                        )
                    )
                }

                // Uses the same title string as the very-low card. Only the message and warning
                // type differ.
                if (oil.hasLowWarning()) {
                    cards.add(
                        OilWarningCard.newInstance(
                            vehicle.id,
                            context.getString(R.string.vehicle_timeline_type_oil_level),
                            context.getString(R.string.card_oil_level_low_issue_message),
                            oil.timestamp,
                            VehicleUtils.normalizeVehicleName(context, vehicle),
                            OilWarningType.LEVEL_LOW,
                            severity = RiskSeverity.HIGH
                        )
                    )
                }

                // The level checks do not exclude each other. If more than one helper returns
                // true, each one adds its own card.
                if (oil.hasHighWarning()) {
                    cards.add(
                        OilWarningCard.newInstance(
                            vehicle.id,
                            context.getString(R.string.vehicle_timeline_type_oil_level),
                            context.getString(R.string.card_oil_level_high_issue_message),
                            oil.timestamp,
                            VehicleUtils.normalizeVehicleName(context, vehicle),
                            OilWarningType.LEVEL_HIGH,
                            severity = RiskSeverity.HIGH
                        )
                    )
                }

                // Low pressure oil card
                if (oil.hasPressureWarning()) {
                    // Uses the oil pressure title instead of the level title, but the same oil
                    // timestamp.
                    cards.add(
                        OilWarningCard.newInstance(
                            vehicle.id,
                            context.getString(R.string.vehicle_timeline_type_oil_pressure),
                            context.getString(R.string.card_oil_pressure_issue_message),
                            oil.timestamp,
                            VehicleUtils.normalizeVehicleName(context, vehicle),
                            OilWarningType.PRESSURE_LOW,
                            severity = RiskSeverity.HIGH
                        )
                    )
                }
            }

            // Tire pressure
            vehicle.tirePressure?.also { tirePressure ->
                when {
                    // Unlike oil, tire pressure uses a when, so at most one card is added. The
                    // first match wins, in this order: very low, low, sensor error, general issue.
                    tirePressure.isTirePressureVeryLow() -> {
                        cards.add(
                            TirePressureWarningCard.newInstance(
                                vehicle.id,
                                context.getString(R.string.card_tire_pressure_very_low_title),
                                context.getString(R.string.card_tire_pressure_very_low_message),
                                tirePressure.timestamp,
                                VehicleUtils.normalizeVehicleName(context, vehicle),
                                RiskSeverity.HIGH
                            )
                        )
                    }
                    // Low is checked only when very low is false. From here on the severity is
                    // medium instead of high.
                    tirePressure.isTirePressureLow() -> {
                        cards.add(
                            TirePressureWarningCard.newInstance(
                                vehicle.id,
                                context.getString(R.string.card_tire_pressure_low_title),
                                context.getString(R.string.card_tire_pressure_low_message),
                                tirePressure.timestamp,
                                VehicleUtils.normalizeVehicleName(context, vehicle),
                                RiskSeverity.MEDIUM
                            )
                        )
                    }
                    // A sensor error is reported only when neither low-pressure check matched.
                    tirePressure.isTirePressureSensorError() -> {
                        cards.add(
                            TirePressureWarningCard.newInstance(
                                vehicle.id,
                                context.getString(R.string.card_tire_pressure_sensor_error_title),
                                context.getString(R.string.card_tire_pressure_sensor_error_message),
                                tirePressure.timestamp,
                                VehicleUtils.normalizeVehicleName(context, vehicle),
                                RiskSeverity.MEDIUM
                            )
                        )
                    }
                    // This is the last case. If none of the four checks match, no tire card is
                    // added.
                    tirePressure.isTirePressureIssue() -> {
                        cards.add(
                            TirePressureWarningCard.newInstance(
                                vehicle.id,
                                context.getString(R.string.card_tire_pressure_issue_title),
                                context.getString(R.string.card_tire_pressure_issue_message),
                                tirePressure.timestamp,
                                VehicleUtils.normalizeVehicleName(context, vehicle),
                                RiskSeverity.MEDIUM
                            )
                        )
                    }
                }
            }


            // Low battery card
            if (vehicle.battery?.riskSeverity == RiskSeverity.HIGH) {
                // Only high battery severity adds this card. The device's mojio value is passed on
                // even when it is null, for example when no device was supplied.
                cards.add(LowBatteryCard.newInstance(vehicle.id, device?.mojio))
            }

            // business trips summary card
            if (context.resources.getBoolean(R.bool.show_business_context_card)
                && trips != null && trips.size >= 5
                && Preference.SHOW_BUSINESS_CARD.getBooleanValue(context, true)
            ) {
                // All three conditions must hold: the resource flag, at least five known trips,
                // and the stored preference, which defaults to true when unset. For example, four
                // trips adds nothing.
                cards.add(BusinessTripCard())
            }


            // Incomplete car profile
            val isCarProfileIncomplete = vehicle.vin.isNullOrEmpty() || !(
                   VehicleUtils.hasOdometerBeenSetByUser(vehicle)
                || VehicleUtils.hasRealOdometerValue(vehicle)
            )
            // The profile counts as incomplete if the VIN is null or empty, or if the odometer was
            // neither set by the user nor holds a real value. The plate is required only when the
            // resource flag makes it mandatory.
            val requiresLicensePlate = context.getBoolean(R.bool.is_license_plate_mandatory_field) && vehicle.licensePlate.isNullOrEmpty()
            // For example, a vehicle with a VIN and a user-set odometer still gets this card if
            // the plate is mandatory and blank.
            if (isCarProfileIncomplete || requiresLicensePlate) {
                // At most one profile card is added, whichever condition triggered it.
                cards.add(IncompleteCarProfileCard(vehicle.id))
            }

            // Low fuel card

            vehicle.fuelLevel?.let {
                // Medium and high fuel risk both trigger a card. Other severities, or a null fuel
                // level, add nothing.
                if (it.riskSeverity == RiskSeverity.MEDIUM || it.riskSeverity == RiskSeverity.HIGH) {
                    cards.add(
                        if (UserTicket.value.isNullOrEmpty()) {
                            LowFuelCard.newInstance(
                                context,
                                vehicle,
                                opisStationList,
                                it
                            )
                        } else {
                            OpisLowFuelCard.newInstance(
                                context,
                                vehicle,
                                opisStationList,
                                it
                            )
                        }
                    )
                }
            }

            // Geofence cards
            if (geofences != null && geofences.isEmpty()) {
                // This branch runs only for a non-null, empty list, so the argument here is false.
                cards.add(CreateGeofenceCard(geofences.isNotEmpty()))
            } else {
                // A null geofence list adds nothing. Otherwise the first geofence whose asset id
                // list is non-null and empty gets a card. A null asset id list does not count as
                // empty.
                geofences?.firstOrNull { it.assetIds?.isEmpty() ?: false }?.let {
                    cards.add(IncompleteGeofenceCard.newInstance(it))
                }
            }

            // SOS Card
            takeIf { context.resources.getBoolean(R.bool.sos_enabled) && Preference.SHOW_SOS_CARD.getBooleanValue(context, true) }?.apply {
                // The block runs only when the SOS resource flag and the stored preference, which
                // defaults to true, are both set. A null or empty contact list leads to the setup
                // card instead of the send card.
                if (sosContacts?.isNotEmpty() == true) {
                    cards.add(SosSendCard(vehicle.id))
                } else {
                    cards.add(SosSetupCard(vehicle.id))
                }
            }
        }
    }

    // Cards are sorted by ascending priority. The sort is stable, so cards with equal priority
    // keep the order in which they were added above.
    return cards.sortedBy { it.priority }
}
