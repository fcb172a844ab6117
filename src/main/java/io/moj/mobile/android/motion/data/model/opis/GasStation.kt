package io.moj.mobile.android.motion.data.model.opis

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * A gas station with its prices, as read from OPIS' XML. Prices are per unit of volume; a fuel the
 * station does not sell has a null price. The dates of the prices stay as OPIS sends them
 * (yyyy-MM-dd'T'HH:mm:ss, UTC) and are read as epoch millis through the *Date properties.
 */
class GasStation : Parcelable, Serializable {
    var stationId: Int? = null
    var stationName: String? = null
    var brandName: String? = null
    var address1: String? = null
    var address2: String? = null
    var city: String? = null
    var state: String? = null
    var zip: String? = null
    var phone: String? = null
    var latitude: Double? = null
    var longitude: Double? = null

    /** Miles from the point the query measured from; null when it asked for none. */
    var distanceToStation: Double? = null

    var unleadedId: Int? = null
    var midGradeId: Int? = null
    var premiumId: Int? = null
    var dieselId: Int? = null

    var unleadedPrice: Float? = null
    var midGradePrice: Float? = null
    var premiumPrice: Float? = null
    var dieselPrice: Float? = null

    var unleadedDateStr: String? = null
    var midGradeDateStr: String? = null
    var premiumDateStr: String? = null
    var dieselDateStr: String? = null

    /** When the price was reported, epoch millis; 0 when unknown. */
    val unleadedDate: Long
        get() = parseDate(unleadedDateStr)
    val midGradeDate: Long
        get() = parseDate(midGradeDateStr)
    val premiumDate: Long
        get() = parseDate(premiumDateStr)
    val dieselDate: Long
        get() = parseDate(dieselDateStr)

    override fun describeContents(): Int = 0

    /** Parceled as its Serializable form. */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(this)
    }

    companion object {
        private const val serialVersionUID = 1L
        private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"

        private fun parseDate(text: String?): Long {
            if (text.isNullOrEmpty()) return 0L
            return try {
                SimpleDateFormat(DATE_FORMAT, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .parse(text)?.time ?: 0L
            } catch (e: ParseException) {
                0L
            }
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<GasStation> {
            override fun createFromParcel(source: Parcel) = source.readSerializable() as GasStation

            override fun newArray(size: Int) = arrayOfNulls<GasStation>(size)
        }
    }
}
