package io.moj.mobile.android.motion.ui.features.vehicles.tripDetails

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.moj.java.sdk.model.Trip
import io.moj.java.sdk.model.values.SpeedingViolation
import io.moj.java.sdk.utils.TimeUtils
import io.moj.mobile.android.motion.migration.domain.TripRepository
import io.moj.mobile.android.motion.util.livedata.ConsumableEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TripScoringViewModel(private val tripRepository: TripRepository,
                           private val ioDispatcher: CoroutineDispatcher) : ViewModel() {

    sealed class Event {
        /**
         * A scored trip with its speeding violations, for the map and the infractions gauge;
         * [minutesOverSpeedLimit] is how long the violations lasted together, in minutes.
         */
        data class RenderInfractions(val trip: Trip,
                                     val minutesOverSpeedLimit: Float,
                                     val speedingViolations: List<SpeedingViolation>) : Event()
    }

    val eventsLiveData = MutableLiveData<ConsumableEvent<Event>>()

    /**
     * Loads the speeding violations of [trip] on the vehicle [vehicleId] and renders them. The
     * screen hands a scored trip to its map only through [Event.RenderInfractions], so a failed
     * load still renders the trip, with no violations.
     */
    fun initialize(trip: Trip, vehicleId: String) {
        viewModelScope.launch {
            // Only the repository call runs on ioDispatcher; the event is set back on
            // viewModelScope's main dispatcher, so LiveData.value may be assigned directly.
            var speedingViolations: List<SpeedingViolation> = emptyList()
            withContext(ioDispatcher) { tripRepository.getSpeedingViolations(vehicleId, trip.id) }
                .success { speedingViolations = it }
            eventsLiveData.value = ConsumableEvent(
                Event.RenderInfractions(trip, minutesOverSpeedLimit(speedingViolations), speedingViolations)
            )
        }
    }

    /**
     * Each violation lasts from its start to its end timestamp: 90,000 ms in all gives 1.5.
     */
    private fun minutesOverSpeedLimit(speedingViolations: List<SpeedingViolation>): Float =
        speedingViolations.sumOf {
            TimeUtils.convertTimestampToMillis(it.endTimestamp) - TimeUtils.convertTimestampToMillis(it.startTimestamp)
        } / 60_000f
}
