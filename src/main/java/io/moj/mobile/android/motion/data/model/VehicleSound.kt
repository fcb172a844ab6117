/*
 * Holds per-vehicle notification sound choices: one SoundSetting for each alert kind, plus a flag,
 * each mapped to a JSON key by Gson through its SerializedName. equals and hashCode both walk
 * every field in the same order, so two instances with matching settings compare equal and hash
 * alike, as hash-based collections require. The companion's newDefault fills a fresh instance with
 * starter sounds. It calls getDefault once per alert, so no two alerts share a SoundSetting
 * object. Nothing is shared between instances, and the setters can be called in any order.
 */
package io.moj.mobile.android.motion.data.model

import com.google.gson.annotations.SerializedName

import io.moj.mobile.android.motion.ui.shared.NotificationSound

class VehicleSound {
    /**
     * Gson reads and writes this flag under the JSON key "UseDefault", whatever the Kotlin
     * property is called.
     */
    @SerializedName("UseDefault")
    var isDisabled: Boolean? = null

    @SerializedName("TripStart")
    var tripStart: SoundSetting? = null

    @SerializedName("TripCompleted")
    var tripComplete: SoundSetting? = null

    @SerializedName("LowFuel")
    var lowFuel: SoundSetting? = null

    @SerializedName("Speed")
    var speed: SoundSetting? = null

    @SerializedName("Disturbance")
    var disturbance: SoundSetting? = null

    @SerializedName("Towing")
    var towing: SoundSetting? = null

    @SerializedName("CheckEngine")
    var checkEngine: SoundSetting? = null

    @SerializedName("LowBattery")
    var lowBattery: SoundSetting? = null

    @SerializedName("Dtc")
    var dtc: SoundSetting? = null

    @SerializedName("Recalls")
    var recalls: SoundSetting? = null

    @SerializedName("AirFilter")
    var airFilter: SoundSetting? = null

    @SerializedName("Seatbelt")
    var seatbelt: SoundSetting? = null

    @SerializedName("OilPressure")
    var oilPressure: SoundSetting? = null

    @SerializedName("OilLevel")
    var oilLevel: SoundSetting? = null

    @SerializedName("TirePressure")
    var tirePressure: SoundSetting? = null

    @SerializedName("OilTemperature")
    var oilTemperature: SoundSetting? = null

    @SerializedName("ServiceBulletins")
    var serviceBulletins: SoundSetting? = null

    /**
     * Compares each field with !=, which is null-safe in Kotlin. Two fields that are both null
     * count as equal, and the method returns false at the first field that differs.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The smart cast from this check lets the lines below read the other object's fields
        // without a cast.
        if (other !is VehicleSound) return false

        val that = other
        if (tripComplete != that.tripComplete) return false
        if (lowFuel != that.lowFuel) return false
        if (speed != that.speed) return false
        if (disturbance != that.disturbance) return false
        if (towing != that.towing) return false
        if (checkEngine != that.checkEngine) return false
        if (lowBattery != that.lowBattery) return false
        if (dtc != that.dtc) return false
        if (recalls != that.recalls) return false
        if (airFilter != that.airFilter) return false
        if (serviceBulletins != that.serviceBulletins) return false
        if (tripStart != that.tripStart) return false
        if (seatbelt != that.seatbelt) return false
        if (oilPressure != that.oilPressure) return false
        if (oilLevel != that.oilLevel) return false
        if (tirePressure != that.tirePressure) return false
        if (oilTemperature != that.oilTemperature) return false
        // The nullable flag is compared last: null matches only null, and true or false must match
        // exactly.
        return if (isDisabled != null) isDisabled == that.isDisabled else that.isDisabled == null
    }

    /**
     * Folds the fields in the same order equals uses, multiplying the running value by 31 before
     * adding each field's hash, with a null field adding 0. If every field is null, the result is
     * 0. A lone non-null tripComplete with hash h ends up as h multiplied by 31 seventeen times,
     * once for each field folded in after it.
     */
    override fun hashCode(): Int {
        var result = if (tripComplete != null) tripComplete!!.hashCode() else 0
        result = 31 * result + if (lowFuel != null) lowFuel!!.hashCode() else 0
        result = 31 * result + if (speed != null) speed!!.hashCode() else 0
        result = 31 * result + if (disturbance != null) disturbance!!.hashCode() else 0
        result = 31 * result + if (towing != null) towing!!.hashCode() else 0
        result = 31 * result + if (checkEngine != null) checkEngine!!.hashCode() else 0
        result = 31 * result + if (lowBattery != null) lowBattery!!.hashCode() else 0
        result = 31 * result + if (dtc != null) dtc!!.hashCode() else 0
        result = 31 * result + if (recalls != null) recalls!!.hashCode() else 0
        result = 31 * result + if (airFilter != null) airFilter!!.hashCode() else 0
        result = 31 * result + if (serviceBulletins != null) serviceBulletins!!.hashCode() else 0
        result = 31 * result + if (tripStart != null) tripStart!!.hashCode() else 0
        result = 31 * result + if (seatbelt != null) seatbelt!!.hashCode() else 0
        result = 31 * result + if (oilPressure != null) oilPressure!!.hashCode() else 0
        result = 31 * result + if (oilLevel != null) oilLevel!!.hashCode() else 0
        result = 31 * result + if (tirePressure != null) tirePressure!!.hashCode() else 0
        result = 31 * result + if (oilTemperature != null) oilTemperature!!.hashCode() else 0
        result = 31 * result + if (isDisabled != null) isDisabled!!.hashCode() else 0
        return result
    }

    companion object {
        private val default: SoundSetting
            get() = getDefault(NotificationSound.DEFAULT)

        /**
         * Builds a new SoundSetting on each call with the given sound and useDefault set to false,
         * so the chosen sound is kept instead of being replaced by a default.
         */
        private fun getDefault(sound: NotificationSound): SoundSetting {
            val setting = SoundSetting()
            setting.notificationSound = sound
            setting.useDefault = false
            return setting
        }

        /**
         * Returns a new instance with the flag set to false and starter sounds for eleven alerts.
         * Several alerts share the same NotificationSound value but get separate SoundSetting
         * objects.
         */
        fun newDefault(): VehicleSound {
            val vehicleSound = VehicleSound()
            vehicleSound.isDisabled = false
            vehicleSound.tripStart = getDefault(NotificationSound.MOJIO)
            vehicleSound.tripComplete = getDefault(NotificationSound.ALL_DONE)
            vehicleSound.lowFuel = getDefault(NotificationSound.CHIME)
            vehicleSound.speed = getDefault(NotificationSound.NOTIFY)
            vehicleSound.disturbance = getDefault(NotificationSound.CHIME)
            vehicleSound.towing = getDefault(NotificationSound.ALARM_PULSE)
            vehicleSound.checkEngine = getDefault(NotificationSound.WARNING_BELL)
            vehicleSound.lowBattery = getDefault(NotificationSound.WARNING_BELL)
            vehicleSound.dtc = getDefault(NotificationSound.WARNING_BELL)
            vehicleSound.recalls = getDefault(NotificationSound.WARNING_BELL)
            vehicleSound.airFilter = getDefault(NotificationSound.WARNING_BELL)
            // seatbelt, oilPressure, oilLevel, tirePressure and oilTemperature are not set here,
            // so they stay null in the returned object.
            vehicleSound.serviceBulletins = getDefault(NotificationSound.CHIME)

            return vehicleSound
        }
    }
}
