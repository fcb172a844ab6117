package io.moj.mobile.android.motion.data.repository.vehicles

/**
 * Data of one vehicle, from the server and the app's database.
 */
interface VehicleRepository
