/*
 * Deletes every locally stored Geofence row when a vehicle geofence list response arrives, then
 * returns the response unchanged; nothing from the response is written here.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.Geofence
import io.moj.java.sdk.model.response.ListResponse
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.module.utility.android.io.db.Selection
import io.moj.mobile.android.motion.data.model.Geofence as CGeofence

import nl.qbusict.cupboard.ProviderCompartment

import org.koin.android.ext.android.getKoin

class GetVehicleGeofencesDataPersistingCallback(app: App, callback: LoggingCallback<ListResponse<Geofence>>) :
    DataPersistingCallback<ListResponse<Geofence>>(app, callback, true) {

    override fun onBackground(data: ListResponse<Geofence>): ListResponse<Geofence> {
        // If the query's list is null, nothing is deleted; otherwise each row is removed by its
        // own item URI with an Id selection, and a null id throws at the !!.
        app.getKoin().rootScope.get<ProviderCompartment>().let { cupboard ->
            // Delete ALL (app) Geofences
            cupboard.query(
                ContentUri.forEntity(CGeofence::class.java),
                CGeofence::class.java
            ).list()?.forEach { cupboard.delete(ContentUri.forEntityItem(CGeofence::class.java, it.id!!), Selection.equals("Id"), it.id!!) }
        }

        return data
    }

}
