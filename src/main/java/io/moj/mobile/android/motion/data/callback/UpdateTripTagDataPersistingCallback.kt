/*
 * Intercepts the response to a trip-tag update and synchronizes server time from it first. On a
 * successful response with a body, a background task fetches the trip by tripId and writes it
 * through DataPersistenceManager. It also refreshes the tags of the matching TimelineItem row.
 * Only when that task finishes is the wrapped callback handed the original call and response.
 * Unsuccessful or bodiless responses, and failures, are forwarded at once.
 */
package io.moj.mobile.android.motion.data.callback

import android.os.AsyncTask
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.DataPersistenceManager
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.android.motion.util.LocalTimeUtils
import io.moj.mobile.android.motion.util.extension.updateTimelineTagsForTrip
import java.io.IOException
import nl.qbusict.cupboard.ProviderCompartment
import org.koin.android.ext.android.getKoin
import retrofit2.Call
import retrofit2.Response

open class UpdateTripTagDataPersistingCallback<T>(
        private val app: App,
        private val vehicleId: String,
        private val tripId: String,
        private val wrapped: LoggingCallback<T>?
) : LoggingCallback<T>(app.baseContext, null) {

    companion object {
        private val TAG = UpdateTripTagDataPersistingCallback::class.java.simpleName

        /**
         * Picks TimelineItem rows whose refId equals the trip id bound to the ? placeholder.
         */
        private const val SELECTION = "refId = ?"
    }

    override fun onCallbackResponse(call: Call<T>, response: Response<T>) {
        LocalTimeUtils.synchronizeServerTime(app, response)

        if (response.isSuccessful && response.body() != null) {
            val task = UpdateResponseTask(call, response)
            // The body is passed to execute, but doInBackground ignores params and fetches the
            // trip again instead.
            task.execute(response.body())
        } else {
            callThrough(call, response)
        }
    }

    override fun onCallbackFailure(call: Call<T>, t: Throwable) {
        wrapped?.onFailure(call, t)
    }

    private fun callThrough(call: Call<T>, response: Response<T>) {
        wrapped?.onResponse(call, response)
    }

    private inner class UpdateResponseTask constructor(
            private val call: Call<T>,
            private val response: Response<T>) : AsyncTask<T, Void, Void>() {

        /**
         * Runs off the main thread with blocking calls. An IOException, an unsuccessful fetch, a
         * null trip or a missing timeline row each end the task quietly. The wrapped callback is
         * still called afterwards, so it cannot tell whether the local update happened.
         */
        override fun doInBackground(vararg params: T?): Void? {
            val rootScope = app.getKoin().rootScope
            val restClient = rootScope.get<MojioClient>().restV3!!
            val tripResponse = try {
                restClient.getVehicleTrip(tripId).execute()
            } catch (e: IOException) {
                return null
            }

            if (tripResponse.isSuccessful) {
                val trip = tripResponse.body()

                if (trip != null) {
                    // Write the trip to database
                    val persistenceManager = rootScope.get<DataPersistenceManager>()
                    persistenceManager.write(
                            trip)

                    // Get timeline item from DB to update tags
                    val dbCompartment = rootScope.get<ProviderCompartment>()
                    val timelineItem: TimelineItem? = dbCompartment.query(
                            ContentUri.forEntity(TimelineItem::class.java),
                            TimelineItem::class.java)
                            .withSelection(SELECTION, tripId)
                            .get()

                    if (timelineItem != null) {
                        // The timeline item takes its tags from the freshly fetched trip, not from
                        // the update response.
                        val tags = trip.tags
                        timelineItem.updateTimelineTagsForTrip(tags)
                        // Writes the changed item back through the same content URI as the query.
                        dbCompartment.put(ContentUri.forEntity(TimelineItem::class.java), timelineItem)
                    }
                }
            }

            return null
        }

        /**
         * Runs on the main thread after doInBackground, so the wrapped callback always sees the
         * database changes, if any were made, before it receives the original response.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)

            // Call back to default callback
            callThrough(call, response)
        }
    }
}
