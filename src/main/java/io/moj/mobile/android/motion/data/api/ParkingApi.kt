package io.moj.mobile.android.motion.data.api

/**
 * Parking search and reservations, on the services host. No screen of the app calls one yet, so it
 * declares none.
 */
interface ParkingApi
