/*
 * AllstateRequest keeps a vehicle's id, icon, credits and color on itself and delegates everything
 * else to one AllstateServiceRequestInfo, through getter/setter properties and plain setters that
 * read and write its fields. The copy constructor builds a fresh info object from the source's.
 * Parceling writes the four outer fields and then the serialized info, and CREATOR has to read
 * them back in exactly that order.
 */
package io.moj.mobile.android.motion.data.model.allstate

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName

import io.moj.mobile.android.motion.data.model.AssetColor
import io.moj.mobile.android.motion.data.model.MojioLatLng
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateServiceType

/**
 * The `AllstateRequest` class holds the information necessary to create an Allstate
 * request, together with the id, icon, credits and color of the vehicle it belongs to.
 */
data class AllstateRequest(
        @SerializedName("vehicleId")
        var vehicleId: String? = null,

        @SerializedName("vehicleIconResId")
        var vehicleIconResId: Int = 0,

        @SerializedName("credits")
        var credits: Int = 0,

        @SerializedName("color")
        var color: AssetColor? = null,

        @SerializedName("serviceRequestInfo")
        var serviceRequestInfo: AllstateServiceRequestInfo = AllstateServiceRequestInfo()
) : Parcelable {
    var mojioId: String?
        get() = serviceRequestInfo.mojioId
        set(value) {
            serviceRequestInfo.mojioId = value
        }

    var vehicleLocation: MojioLatLng?
        get() = serviceRequestInfo.location
        set(value) = serviceRequestInfo.run { location = value }

    fun setVehicleLocation(location: LatLng?) {
        // A null LatLng clears the location; otherwise it is wrapped in a new MojioLatLng.
        serviceRequestInfo.location = location?.let { MojioLatLng(it) }
    }

    var serviceType: AllstateServiceType
        get() = serviceRequestInfo.serviceType
        set(value) {
            // The setter stores the enum's serverString on the info, not the enum value itself.
            serviceRequestInfo.serviceType = value.serverString

        }

    var phone: String?
        get() = serviceRequestInfo.phoneNumber
        set(value) {
            serviceRequestInfo.phoneNumber = value
        }

    fun setColorName(colorName: String) {
        serviceRequestInfo.color = colorName
    }

    var make: String?
        get() = serviceRequestInfo.make
        set(value) {
            serviceRequestInfo.make = value
        }

    var model: String?
        get() = serviceRequestInfo.model
        set(value) {
            serviceRequestInfo.model = value
        }

    var year: Int?
        get() = serviceRequestInfo.year
        set(value) {
            serviceRequestInfo.year = value
        }

    fun setTowDestination(towDestination: LatLng) {
        serviceRequestInfo.destinationLocation = MojioLatLng(towDestination)
    }

    val towDestination: MojioLatLng?
        get() = serviceRequestInfo.destinationLocation

    fun setFirstName(firstName: String) {
        serviceRequestInfo.firstName = firstName
    }

    fun setLastName(lastName: String) {
        serviceRequestInfo.lastName = lastName
    }

    fun setEmail(email: String) {
        serviceRequestInfo.email = email
    }

    fun setVin(vin: String?) {
        serviceRequestInfo.vin = vin
    }

    fun setGasType(gasType: String) {
        serviceRequestInfo.gasType = gasType
    }

    fun setReplacementTire(flatLocation: String) {
        serviceRequestInfo.replacementTire = flatLocation
        // Setting a replacement tire also sets gotSpareTire to true, and nothing in this class
        // sets it back to false.
        serviceRequestInfo.gotSpareTire = true
    }

    constructor(src: AllstateRequest?) : this() {
        // With a null source, the outer fields keep their defaults (null id, icon 0, credits 0,
        // null color) and only a new empty info is assigned.
        if (null == src) {
            serviceRequestInfo = AllstateServiceRequestInfo()
            return
        }

        vehicleId = src.vehicleId
        vehicleIconResId = src.vehicleIconResId
        credits = src.credits
        color = src.color
        // Building a new info instance means the copy and the source never hold the same info
        // object.
        serviceRequestInfo = AllstateServiceRequestInfo(src.serviceRequestInfo)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(vehicleId)
        parcel.writeInt(vehicleIconResId)
        parcel.writeInt(credits)
        // Color is written as a presence flag followed by the enum name: a null color writes only
        // 0, while a set color writes 1 and then its name.
        if (null != color) {
            parcel.writeInt(1)
            parcel.writeString(color?.name)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeSerializable(serviceRequestInfo)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<*> = object : Parcelable.Creator<Any> {
            override fun createFromParcel(source: Parcel): Any {
                return AllstateRequest().also {
                    it.vehicleId = source.readString()
                    it.vehicleIconResId = source.readInt()
                    it.credits = source.readInt()
                    // The flag decides whether a name follows; 0 skips the string read and leaves
                    // color null, which keeps the remaining reads aligned.
                    if (0 != source.readInt()) {
                        it.color = AssetColor.valueOf(source.readString())
                    }
                    // The info object is restored through Java serialization and cast back to its
                    // type.
                    it.serviceRequestInfo = source.readSerializable() as AllstateServiceRequestInfo
                }
            }

            @Suppress("UNCHECKED_CAST")
            override fun newArray(size: Int): Array<Any?> {
                // A typed AllstateRequest array is cast to Array<Any?> to match the Creator<Any>
                // signature.
                return arrayOfNulls<AllstateRequest>(size) as Array<Any?>
            }
        }
    }
}
