/*
 * Carries a tow destination's name and address between Android components as a Parcelable. Either
 * field may be null.
 */
package io.moj.mobile.android.motion.data.model.allstate

import android.os.Parcel
import android.os.Parcelable

/**
 * The name and address of the chosen tow destination, shown when the request is confirmed.
 */
data class AllstateTowAddress(
    val towName: String?,
    val towAddress: String?
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(towName)
        parcel.writeString(towAddress)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AllstateTowAddress> {
            // Reads name and then address, the order writeToParcel writes them; reading in another
            // order would swap the two.
            override fun createFromParcel(source: Parcel) = AllstateTowAddress(source.readString(), source.readString())

            override fun newArray(size: Int) = arrayOfNulls<AllstateTowAddress>(size)
        }
    }
}
