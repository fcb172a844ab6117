/*
 * Loads every stored geofence and overlays on each one the notification sound held in a single
 * Storage entry. The geofence entity URI and the Storage item URI are handed to AbstractLoader.
 */
package io.moj.mobile.android.motion.data.loader

import io.moj.mobile.android.motion.data.model.Geofence.Notification
import android.content.Context
import com.google.gson.Gson
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.Geofence
import io.moj.mobile.android.motion.data.model.Storage
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.android.motion.util.NotificationUtils
import nl.qbusict.cupboard.ProviderCompartment
import org.koin.android.ext.android.getKoin

class GeofencesLoader(context: Context) :
        AbstractLoader<List<Geofence>>(
                context,
                uris = arrayOf(ContentUri.forEntity(Geofence::class.java), ContentUri.forEntityItem(Storage::class.java, "Motion.Sound.Geofences"))
        ) {

    override fun loadInBackground(): List<Geofence> {
        val database = (context.applicationContext as App).getKoin().rootScope.get<ProviderCompartment>()
        val geofences = database.query(
                ContentUri.forEntity(Geofence::class.java),
                Geofence::class.java
        ).list()

        // The Storage entry is read only once, but its value is parsed into a sound map again for
        // each geofence inside the loop.
        val storage = database.get(ContentUri.forEntityItem(Storage::class.java, "Motion.Sound.Geofences"), Storage::class.java)
        geofences?.forEach { geofence ->
            storage?.let {
                val geofenceSoundMap = NotificationUtils.getGeofenceSoundMap(Gson(), it.value)
                val geofenceSound = NotificationUtils.getGeofenceSound(geofenceSoundMap, geofence.id)
                // A geofence without a Notification gets a new one, and only its sound field
                // changes. Without a Storage entry, every geofence is returned unmodified.
                geofence.notification = (geofence.notification ?: Notification()).apply {
                    this.sound = geofenceSound.sound
                }
            }
        }

        return geofences
    }
}
