/*
 * Loads one geofence by id and overlays the notification sound saved for it in a Storage entry, so
 * callers get the stored data and the sound setting together. Both the geofence item URI and the
 * Storage item URI are handed to AbstractLoader.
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

class GeofenceLoader(
        context: Context,
        private val geofenceId: String
) : AbstractLoader<Geofence>(context, uris=arrayOf(ContentUri.forEntityItem(Geofence::class.java, geofenceId), ContentUri.forEntityItem(Storage::class.java, "Motion.Sound.Geofences"))) {

    override fun loadInBackground(): Geofence? {
        val database = (context.applicationContext as App).getKoin().rootScope.get<ProviderCompartment>()
        val geofence = database.get(ContentUri.forEntityItem(Geofence::class.java, geofenceId), Geofence::class.java)
        // A missing geofence returns null. A missing Storage entry returns the geofence exactly as
        // stored.
        geofence?.let {
            val storage = database.get(ContentUri.forEntityItem(Storage::class.java, "Motion.Sound.Geofences"), Storage::class.java)
            storage?.let {
                val geofenceSoundMap = NotificationUtils.getGeofenceSoundMap(Gson(), it.value)
                val geofenceSound = NotificationUtils.getGeofenceSound(geofenceSoundMap, geofence.id)
                // A geofence without a Notification gets a new one, so the sound taken from the
                // map always has a place to go. Only the sound is overwritten.
                geofence.notification = (geofence.notification ?: Notification()).apply {
                    this.sound = geofenceSound.sound
                }
            }
        }
        return geofence
    }
}
