/*
 * Wraps a CarTimelineAdapter in the shared header/footer adapter and forwards timeline,
 * click-listener and trip-tagging updates to it. Each of those updates is posted to the main
 * looper. There the wrapped adapter is changed first and the whole outer adapter is refreshed
 * after, so changes from any thread are applied on the UI thread in the order they were posted.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.timeline

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

import io.moj.java.sdk.model.Trip
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem
import io.moj.mobile.android.motion.ui.shared.RecyclerViewHeaderFooterAdapter

class CarTimelinePagingAdapter(wrappedAdapter: CarTimelineAdapter) : RecyclerViewHeaderFooterAdapter<CarTimelineAdapter>(
    wrappedAdapter) {
    /**
     * Bound to the main looper, so every posted block runs on the UI thread, where RecyclerView
     * adapter changes and notifications belong.
     */
    private var handler = Handler(Looper.getMainLooper())

    private val adapter: CarTimelineAdapter
        get() = wrappedAdapter

    fun setOnTimelineClickListener(listener: CarTimelineAdapter.OnTimelineClickListener) {
        handler.post {
            adapter.setOnTimelineClickListener(listener)
            notifyDataSetChanged()
        }
    }

    fun setTimeline(timeline: List<TimelineItem>?) {
        handler.post {
            adapter.setTimeline(timeline)
            notifyDataSetChanged()
        }
    }

    fun taggingStarted(tripId: String) {
        handler.post {
            adapter.taggingStarted(tripId)
            notifyDataSetChanged()
        }
    }

    fun taggingEnded(tripId: String, tag: String) {
        handler.post {
            adapter.taggingEnded(tripId, tag)
            notifyDataSetChanged()
        }
    }

    fun taggingEndedWithError(tripId: String) {
        handler.post {
            adapter.taggingEndedWithError(tripId)
            notifyDataSetChanged()
        }
    }

    /**
     * Unlike the posted setters, this assigns on the caller's thread and triggers no refresh, so
     * the new vehicle only shows after a later notify.
     */
    fun setVehicle(vehicle: Vehicle?) {
        adapter.vehicle = vehicle
    }

    fun setTrip(trip: Trip?) {
    }

    /**
     * Also runs directly on the caller's thread with no refresh of the outer adapter.
     */
    fun addVehicleBitmap(bitmap: Bitmap?) {
        adapter.addVehicleBitmap(bitmap)
    }

    val timelineItems: List<TimelineItem>
        get() = adapter.timeline
}
