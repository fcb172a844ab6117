package io.moj.mobile.android.motion.data.model.parking

import android.os.Parcel
import android.os.Parcelable

/**
 * A parking facility with the details shown on its overview: a photo, its amenities and
 * directions.
 */
class ParkingPop : Pop(), Parcelable {
    var facilityPhoto: String? = null
    var amenities: Array<String>? = null
    var details: String? = null

    override fun describeContents(): Int = 0

    /** Parceled as its Serializable form. */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(this)
    }

    companion object {
        private const val serialVersionUID = 1L

        @JvmField
        val CREATOR = object : Parcelable.Creator<ParkingPop> {
            override fun createFromParcel(source: Parcel) = source.readSerializable() as ParkingPop

            override fun newArray(size: Int) = arrayOfNulls<ParkingPop>(size)
        }
    }
}
