/*
 * Handles a geofence-list response as a DataPersistingCallback that wraps a LoggingCallback, with
 * the request always marked user-triggered. Its onBackground step deletes every geofence currently
 * stored through the content provider and then returns the response unchanged.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.response.DataResponse
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.Geofence
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.module.utility.android.io.db.Selection
import nl.qbusict.cupboard.ProviderCompartment
import org.koin.android.ext.android.get

class GetGeofencesDataPersistingCallback(app: App, callback: LoggingCallback<DataResponse<Geofence>>) :
    DataPersistingCallback<DataResponse<Geofence>>(app, callback, isUserTriggered = true) {

    override fun onBackground(data: DataResponse<Geofence>): DataResponse<Geofence> {

        val geofenceCompartment = app.get<ProviderCompartment>()
        // Each stored row is deleted through its own item URI with an Id selection, so every
        // stored geofence must have a non-null id.
        geofenceCompartment.query(ContentUri.forEntity(Geofence::class.java), Geofence::class.java).list()?.forEach { fence ->
            geofenceCompartment.delete(
                ContentUri.forEntityItem(Geofence::class.java, fence.id!!),
                Selection.equals("Id"),
                fence.id!!
            )
        }
        // The incoming geofences are not stored here; the data is returned exactly as received.
        return data
    }

}
