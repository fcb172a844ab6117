package io.moj.mobile.module.utility.android.location

import android.content.Context
import android.location.Address
import android.location.Geocoder

import java.io.IOException
import java.util.Locale

/**
 * The platform's Geocoder for one locale. Lookups block, so they belong on a background thread.
 */
class AndroidGeocoder(context: Context, locale: Locale) {

    private val geocoder = Geocoder(context.applicationContext, locale)

    /**
     * Addresses near the point, best first, at most maxResults. Empty when nothing matches;
     * throws IOException when the lookup service is unavailable.
     */
    @Throws(IOException::class)
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        @Suppress("DEPRECATION")
        return geocoder.getFromLocation(latitude, longitude, maxResults) ?: emptyList()
    }
}
