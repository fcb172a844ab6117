package io.moj.mobile.android.motion.data.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The services due at one distance of a schedule.
 *
 * @property distanceKey the distance, in miles, at which the services are due; it also identifies
 * the interval within its schedule
 * @property serviceItems the [ServiceItem.itemId]s due
 * @property completed whether the user marked the interval done
 */
class ServiceInterval(
    var distanceKey: Int = 0,
    var serviceItems: List<String>? = null,
    var completed: Boolean = false
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(distanceKey)
        parcel.writeStringList(serviceItems)
        parcel.writeInt(if (completed) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ServiceInterval> {
            override fun createFromParcel(source: Parcel) =
                ServiceInterval(source.readInt(), source.createStringArrayList(), source.readInt() != 0)

            override fun newArray(size: Int) = arrayOfNulls<ServiceInterval>(size)
        }
    }
}
