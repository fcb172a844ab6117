/*
 * Builds an immutable low-severity card that summarises a vehicle's most recent trip, with its
 * title taken from a fixed string resource. newInstance formats the trip's places and times
 * through the format extension and normalizes the vehicle name. It then copies the ids, scores and
 * thumbnail URL into the card.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard.card

import android.content.Context
import io.moj.java.sdk.model.Trip
import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.format

data class LastTripCard(
    override val vehicleId: String,
    override val vehicleName: String,
    override val lastTripId: String,

    override val departurePlace: String,
    override val departureTime: String,

    override val arrivalPlace: String,
    override val arrivalTime: String,

    override val driverScore: Float?,
    override val averageDriverScore: Float?,

    override val vehicleDecoration: DecoratedVehicle.Decoration,
    override val vehicleImageUrl: String? = null,
    override val tripPolyline: String? = null
) : ContextualCard(RiskSeverity.LOW), HasTitleRes, HasLastTripContent, HasLayoutAction {

    override val titleRes: Int get() = R.string.card_last_trip_title

    companion object {

        /**
         * Requires vehicle.decoration to be non-null, since the !! below throws
         * NullPointerException otherwise; tripPolyline is always left at its null default.
         */
        fun newInstance(context: Context, vehicle: DecoratedVehicle, lastTrip: Trip): LastTripCard {
            // Destructuring is positional: the formatter's result must yield departure place,
            // arrival place, departure time, arrival time in that order, which differs from the
            // constructor order below.
            val (departurePlace, arrivalPlace, departureTime, arrivalTime) = lastTrip.format(context)
            return LastTripCard(
                vehicle.vehicle.id,
                VehicleUtils.normalizeVehicleName(context, vehicle.vehicle),
                lastTrip.id,
                departurePlace,
                departureTime,
                arrivalPlace,
                arrivalTime,
                lastTrip.driverScore,
                lastTrip.averageDriverScore,
                vehicle.decoration!!,
                vehicle.vehicle.image?.thumbnail
            )
        }
    }
}
