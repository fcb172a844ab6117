package io.moj.mobile.android.motion.ui.quick_stop

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.LayoutRes
import com.google.android.gms.maps.model.LatLng
import io.moj.mobile.android.motion.R

/**
 * A card of the gas station details pager (GasStationPresenter): a photo of the station or a map of
 * where it is. Each card travels to its page fragment as a Parcelable.
 */
abstract class GasStationCard : Parcelable {

    /**
     * The card layout holds both the map and the image view; GasStationCardPresenter fills the one
     * of the card's kind.
     */
    @LayoutRes
    fun getLayoutRes(): Int = R.layout.item_gas_station_card

    override fun describeContents(): Int = 0
}

/** A photo of the station, as a base64-encoded image. */
class Photo(val base64Image: String) : GasStationCard() {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(base64Image)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Photo> {
            override fun createFromParcel(source: Parcel) = Photo(source.readString() ?: "")

            override fun newArray(size: Int) = arrayOfNulls<Photo>(size)
        }
    }
}

/** Where the station is, shown on a small map. */
class Location(val latLng: LatLng) : GasStationCard() {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latLng.latitude)
        parcel.writeDouble(latLng.longitude)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Location> {
            override fun createFromParcel(source: Parcel) = Location(LatLng(source.readDouble(), source.readDouble()))

            override fun newArray(size: Int) = arrayOfNulls<Location>(size)
        }
    }
}
