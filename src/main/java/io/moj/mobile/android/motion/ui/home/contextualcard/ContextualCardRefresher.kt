package io.moj.mobile.android.motion.ui.home.contextualcard

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * Makes the holder's cards from its data, now and then again every minute, since some cards
 * depend on the time (a device going offline, a roadside arrival window). Each call restarts the
 * minute. It stops once the holder is gone or detached, and while there is no data nothing is
 * made but the minute still runs.
 */
class ContextualCardRefresher(holder: ContextualCardsHolder) : Runnable {

    private val holderRef = WeakReference(holder)

    private val handler = Handler(Looper.getMainLooper())

    operator fun invoke() {
        handler.removeCallbacks(this)
        val holder = holderRef.get() ?: return
        val context = holder.ctx ?: return

        holder.data?.let { data ->
            val (asset, device) = data.currentAsset
            holder.cardList = asset.generateContextualCards(
                context,
                device,
                data.devices,
                data.trips,
                data.gasStations,
                data.geofences,
                data.roadsideCardData,
                data.sosContacts
            )
        }

        handler.postDelayed(this, REFRESH_PERIOD_MS)
    }

    override fun run() {
        invoke()
    }

    companion object {
        private const val REFRESH_PERIOD_MS = 60_000L
    }
}
