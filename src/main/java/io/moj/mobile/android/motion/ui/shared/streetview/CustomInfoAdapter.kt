package io.moj.mobile.android.motion.ui.shared.streetview

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import io.moj.mobile.android.motion.ui.shared.AddressNameTag
import io.moj.mobile.android.motion.ui.shared.InfractionTag

/**
 * Info windows of the app's map markers. A marker tagged with an [AddressNameTag] shows its name
 * (or vehicle name) over its address (a tap opens street view there); one tagged with an
 * [InfractionTag] shows its title on the infraction's colour; any other marker gets the default
 * window (null).
 */
class CustomInfoAdapter(private val context: Context) : GoogleMap.InfoWindowAdapter {

    override fun getInfoWindow(marker: Marker): View? = null

    override fun getInfoContents(marker: Marker): View? = when (val tag = marker.tag) {
        is AddressNameTag -> content(tag.name ?: tag.vehicleName, tag.address)
        is InfractionTag -> content(marker.title, null).apply {
            setBackgroundColor(ContextCompat.getColor(context, tag.colorRes))
        }
        else -> null
    }

    private fun content(title: String?, text: String?): LinearLayout {
        val padding = (context.resources.displayMetrics.density * 8).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            if (!title.isNullOrEmpty()) {
                addView(TextView(context).apply {
                    this.text = title
                    setTypeface(typeface, Typeface.BOLD)
                })
            }
            if (!text.isNullOrEmpty()) {
                addView(TextView(context).apply { this.text = text })
            }
        }
    }
}
