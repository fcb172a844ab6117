package io.moj.mobile.module.utility.android.mojio

import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.values.WifiRadio

object MojioUtils {

    /**
     * The device reports a Wi-Fi hotspot (it has an SSID).
     */
    fun hasWifi(mojio: Mojio?): Boolean = mojio?.wifiRadio?.ssid != null

    /**
     * The hotspot is on: connected or roaming.
     */
    fun isWifiEnabled(mojio: Mojio?): Boolean {
        val status = mojio?.wifiRadio?.status
        return status == WifiRadio.Status.CONNECTED || status == WifiRadio.Status.ROAMING
    }
}
