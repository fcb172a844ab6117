/*
 * Defines the sealed base for all contextual cards, each carrying a risk severity. It derives an
 * integer priority for each card from its class's position in a fixed order list, spaced by
 * PRIORITY_STEP so that DtcCard can add a severity offset without colliding with the next class.
 * The order array is built lazily on first access.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity

sealed class ContextualCard(val riskSeverity: RiskSeverity) : java.io.Serializable {
    companion object
}

private const val PRIORITY_STEP = 10

// A card's position in this list determines its priority.
private val ContextualCard.Companion.VEHICLE_CARDS_ORDER: Array<Class<out ContextualCard>> by lazy {
    arrayOf(
        DeviceOfflineCard::class.java,
        DeviceUnpluggedCard::class.java,
        LastTripCard::class.java,
        AwaitingFirstTripCard::class.java,
        MultipleDtcCard::class.java,
        DtcCard::class.java,
        OilWarningCard::class.java,
        TirePressureWarningCard::class.java,
        SosSetupCard::class.java,
        SosSendCard::class.java,
        LowBatteryCard::class.java,
        OpisLowFuelCard::class.java,
        LowFuelCard::class.java,
        AirFilterAlertCard::class.java,
        BatteryAlertCard::class.java,
        IncompleteCarProfileCard::class.java,
        BusinessTripCard::class.java,
        CreateGeofenceCard::class.java,
        IncompleteGeofenceCard::class.java
    )
}

val ContextualCard.priority: Int
    get() {
        // indexOf matches the exact runtime class, and a class missing from the list gets -1 and
        // so -10. For example, DtcCard is index 5, so its base is 50. HIGH gives 51, MEDIUM 52 and
        // LOW 53, all below OilWarningCard at 60 and above MultipleDtcCard at 40.
        val orderIndex = ContextualCard.VEHICLE_CARDS_ORDER.indexOf(javaClass) * PRIORITY_STEP
        return if (this is DtcCard) {
            when (riskSeverity) {
                RiskSeverity.HIGH -> orderIndex + 1
                RiskSeverity.MEDIUM -> orderIndex + 2
                RiskSeverity.LOW -> orderIndex + 3
                else -> orderIndex
            }
        } else {
            orderIndex
        }
    }
