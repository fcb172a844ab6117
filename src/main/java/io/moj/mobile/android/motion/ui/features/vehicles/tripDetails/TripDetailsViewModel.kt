/*
 * Loads a trip through the repository and adds or removes the business tag on it, reporting every
 * outcome to the view as one stream of events. Repository work runs in viewModelScope, so it ends
 * when the ViewModel is cleared. Each tag change posts ShowProgress before the call and
 * HideProgress once it returns.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.tripDetails

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.moj.java.sdk.model.Trip
import io.moj.mobile.android.motion.migration.domain.TripRepository
import io.moj.mobile.android.motion.util.BUSINESS_TAG
import io.moj.mobile.android.motion.util.livedata.ConsumableEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class TripDetailsViewModel(private val tripRepository: TripRepository,
                           private val backgroundDispatcher: CoroutineDispatcher) : ViewModel() {

    sealed class Event {
        data class RenderTrip(val trip: Trip) : Event()

        object AddTagSuccess : Event()
        object AddTagFailure : Event()
        object RemoveTagSuccess : Event()
        object RemoveTagFailure : Event()
        object ShowProgress : Event()
        object HideProgress : Event()
    }

    val eventsLiveData = MutableLiveData<ConsumableEvent<Event>>()

    /**
     * Each successful value the flow emits posts its own RenderTrip, while failed values post
     * nothing.
     */
    fun initialize(tripId: String, useCache: Boolean = true) {
        viewModelScope.launch {
            tripRepository.getTripByIdFlow(tripId, useCache).flowOn(backgroundDispatcher).collect {
                it.success { renderTrip(it) }
            }
        }
    }

    fun onAddBusinessTripTag(vehicleId: String, tripId: String) {
        postEvent(Event.ShowProgress)
        viewModelScope.launch {
            // HideProgress is posted before the result event on both branches, so progress closes
            // whichever way the call ends.
            tripRepository.addTripTag(vehicleId, tripId, BUSINESS_TAG)
                .success { postEvent(Event.HideProgress); postEvent(Event.AddTagSuccess) }
                .failure { postEvent(Event.HideProgress); postEvent(Event.AddTagFailure) }
        }
    }

    fun onRemoveBusinessTripTag(vehicleId: String, tripId: String) {
        postEvent(Event.ShowProgress)
        viewModelScope.launch {
            tripRepository.removeTripTag(vehicleId, tripId, BUSINESS_TAG)
                .success { postEvent(Event.HideProgress); postEvent(Event.RemoveTagSuccess) }
                .failure { postEvent(Event.HideProgress); postEvent(Event.RemoveTagFailure) }
        }
    }

    private fun renderTrip(trip: Trip) {
        postEvent(Event.RenderTrip(trip))
    }

    private fun postEvent(event: Event) {
        // Assigning value rather than postValue must happen on the main thread; viewModelScope
        // launches there, and flowOn moves only the upstream flow work to backgroundDispatcher.
        eventsLiveData.value = ConsumableEvent(event)
    }
}
