/*
 * Maps each contextual card type to the analytics events logged when it is tapped. tappedEvent
 * gives the event for a tap on the card itself, and detailedTappedEvent gives the event for its
 * secondary action, or null when that card type has none. Both are exhaustive when expressions
 * over the sealed ContextualCard hierarchy with no else branch, so adding a new card subclass
 * fails to compile until both mappings name it. Several card types share events, so analytics
 * cannot tell those types apart.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard.analytics

import io.moj.mobile.android.motion.analytics.Event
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
import io.moj.mobile.android.motion.ui.home.contextualcard.card.OpisLowFuelCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.RoadsideRequestBookedCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.RoadsideRequestCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.RoadsideRequestSentCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.SosSendCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.SosSetupCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.TirePressureWarningCard

/**
 * Every card yields a non-null event. LowFuelCard and OpisLowFuelCard both report the low-fuel
 * event. RoadsideRequestCard and RoadsideRequestSentCard both report the finding-provider event,
 * so each of those pairs looks the same in this metric.
 */
val ContextualCard.tappedEvent: Event
    get() = when (this) {
        is LastTripCard -> Event.CONTEXT_CARD_LAST_TRIP_TAPPED
        is DtcCard -> Event.CONTEXT_CARD_DTC_TAPPED
        is OilWarningCard -> Event.CONTEXT_CARD_OIL_WARNING_TAPPED
        is TirePressureWarningCard -> Event.CONTEXT_CARD_TIRE_PRESSURE_WARNING_TAPPED
        // There is no is here: the branch compares the card by equality against the single
        // DeviceUnpluggedCard value, as the DeviceOfflineCard and AwaitingFirstTripCard branches
        // below also do.
        DeviceUnpluggedCard -> Event.CONTEXT_CARD_DEVICE_UNPLUGGED_TAPPED
        is LowBatteryCard -> Event.CONTEXT_CARD_LOW_BATTERY_SUDDEN_TAPPED
        DeviceOfflineCard -> Event.CONTEXT_CARD_DEVICE_OFFLINE_TAPPED
        is IncompleteCarProfileCard -> Event.CONTEXT_CARD_COMPLETE_CAR_PROFILE_TAPPED
        AwaitingFirstTripCard -> Event.CONTEXT_CARD_AWAITING_FIRST_TRIP_TAPPED
        is MultipleDtcCard -> Event.CONTEXT_CARD_MULTIPLE_DTC_TAPPED
        is LowFuelCard -> Event.CONTEXT_CARD_LOW_FUEL_TAPPED
        is OpisLowFuelCard -> Event.CONTEXT_CARD_LOW_FUEL_TAPPED
        is CreateGeofenceCard -> Event.CONTEXT_CARD_CREATE_FIRST_GEOFENCE_TAPPED
        is RoadsideRequestCard -> Event.CONTEXT_CARD_ROADSIDE_REQUEST_FINDING_PROVIDER_TAPPED
        is RoadsideRequestSentCard -> Event.CONTEXT_CARD_ROADSIDE_REQUEST_FINDING_PROVIDER_TAPPED
        is RoadsideRequestBookedCard -> Event.CONTEXT_CARD_ROADSIDE_REQUEST_BOOKED_PROVIDER_TAPPED
        is IncompleteGeofenceCard -> Event.CONTEXT_CARD_INCOMPLETE_GEOFENCE_TAPPED
        is SosSetupCard -> Event.CONTEXT_CARD_SETUP_SOS_TAPPED
        is SosSendCard -> Event.CONTEXT_CARD_SEND_SOS_TAPPED
        is AirFilterAlertCard -> Event.CONTEXT_CARD_AIR_FILTER_TAPPED
        is BatteryAlertCard -> Event.CONTEXT_CARD_BATTERY_FAIL_TAPPED
        is BusinessTripCard -> Event.CONTEXT_CARD_BUSINESS_TRIP_TAPPED
    }

/**
 * Returns null for card types whose taps have no secondary event, so callers must skip logging on
 * null. For IncompleteGeofenceCard and BusinessTripCard the result equals tappedEvent, so a
 * detailed tap logs the same event as a plain tap. The roadside request and sent cards share the
 * call event, while the booked card returns null.
 */
val ContextualCard.detailedTappedEvent: Event?
    get() = when (this) {
        is LastTripCard -> null
        is DtcCard -> null
        is OilWarningCard -> null
        is TirePressureWarningCard -> null
        // These equality-matched single values never have a detailed event.
        DeviceUnpluggedCard -> null
        is LowBatteryCard -> null
        DeviceOfflineCard -> null
        is IncompleteCarProfileCard -> null
        AwaitingFirstTripCard -> null
        is MultipleDtcCard -> Event.CONTEXT_CARD_MULTIPLE_DTC_MORE_TAPPED
        is LowFuelCard -> Event.CONTEXT_CARD_LOW_FUEL_NAVIGATE_TAPPED
        is OpisLowFuelCard -> Event.CONTEXT_CARD_LOW_FUEL_NAVIGATE_TAPPED
        is CreateGeofenceCard -> Event.CONTEXT_CARD_CREATE_FIRST_GEOFENCE_CREATE_TAPPED
        is RoadsideRequestCard -> Event.CONTEXT_CARD_ROADSIDE_REQUEST_FINDING_PROVIDER_CALL_TAPPED
        is RoadsideRequestSentCard -> Event.CONTEXT_CARD_ROADSIDE_REQUEST_FINDING_PROVIDER_CALL_TAPPED
        is RoadsideRequestBookedCard -> null
        is IncompleteGeofenceCard -> Event.CONTEXT_CARD_INCOMPLETE_GEOFENCE_TAPPED
        is SosSetupCard -> null
        is SosSendCard -> null
        is AirFilterAlertCard -> null
        is BatteryAlertCard -> null
        is BusinessTripCard -> Event.CONTEXT_CARD_BUSINESS_TRIP_TAPPED
    }
