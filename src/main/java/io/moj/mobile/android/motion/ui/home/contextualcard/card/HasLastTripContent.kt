/*
 * Describes the data a last-trip card exposes: vehicle identity, departure and arrival as
 * preformatted strings, optional scores, and what is needed to draw the vehicle and route.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.mobile.android.motion.data.model.DecoratedVehicle

interface HasLastTripContent {

    val vehicleId: String
    val vehicleName: String
    val lastTripId: String

    val departurePlace: String
    val departureTime: String

    val arrivalPlace: String
    val arrivalTime: String

    /**
     * Both scores are nullable, so consumers must handle a missing value.
     */
    val driverScore: Float?
    val averageDriverScore: Float?

    val vehicleDecoration: DecoratedVehicle.Decoration
    val vehicleImageUrl: String?

    val tripPolyline: String?
}
