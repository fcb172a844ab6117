package io.moj.mobile.android.motion.migration.data

import android.content.ContentResolver
import io.moj.java.sdk.model.Trip
import io.moj.mobile.android.motion.data.DataPersistenceManager
import io.moj.mobile.android.motion.data.util.ContentUri
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import nl.qbusict.cupboard.ProviderCompartment

/**
 * The trips kept in the app's database, looked up by trip id. Writes go through the persistence
 * manager like every other stored response, so observers of the trip table are told.
 */
class TripLocalDataSource(
    private val contentResolver: ContentResolver,
    private val compartment: ProviderCompartment,
    private val persistenceManager: DataPersistenceManager
) {

    /** The stored trip, or null when it was never fetched. */
    fun getCachedTrip(tripId: String): Trip? =
        compartment.query(ContentUri.forEntity(Trip::class.java), Trip::class.java)
            .withSelection(SELECTION, tripId)
            .get()

    /**
     * The stored trip now and after every change of the trip table; nothing is emitted while the
     * trip is not stored.
     */
    @OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
    fun getLocalTripByIdFlow(tripId: String): Flow<Trip> =
        getObservableContent(contentResolver, ContentUri.forEntity(Trip::class.java), emitInitialContent = true) {
            getCachedTrip(tripId)
        }.filterNotNull()

    /** Replaces the stored trip (by its Id). Runs on the calling thread. */
    fun storeTrip(trip: Trip) {
        persistenceManager.write(trip)
    }

    companion object {
        private const val SELECTION = "Id = ?"
    }
}
