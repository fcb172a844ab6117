/*
 * Holds one maintenance service's id and message and passes it through an Android Parcel:
 * writeToParcel writes the two strings, and CREATOR rebuilds the item from them.
 */
package io.moj.mobile.android.motion.data.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One maintenance service, e.g. "Replace engine oil".
 */
class ServiceItem(
    var itemId: String? = null,
    var message: String? = null
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(itemId)
        parcel.writeString(message)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ServiceItem> {
            // Reads itemId first, then message, the order writeToParcel writes them; reading in
            // another order would swap the two fields.
            override fun createFromParcel(source: Parcel) = ServiceItem(source.readString(), source.readString())

            override fun newArray(size: Int) = arrayOfNulls<ServiceItem>(size)
        }
    }
}
