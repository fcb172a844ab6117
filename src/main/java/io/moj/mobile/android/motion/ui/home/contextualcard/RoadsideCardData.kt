/*
 * Builds a serializable snapshot of an active roadside request for a home-screen card and formats
 * the card's title from it. newInstance picks a callable number and an ETA from the request, and
 * getCardTitleArgs later turns the ETA into a time window after the request date. An ETA of 0.0
 * means "unknown" and falls back to a title with only the service name.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard

import android.content.Context

import io.moj.java.sdk.utils.TimeUtils
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.allstate.AllstateActiveRequestResponse
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateRequestStatus
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateServiceType
import io.moj.mobile.module.utility.android.validation.PhoneUtils

import java.io.Serializable

import org.joda.time.DateTime

/**
 * eta is in minutes, since getCardTitleArgs adds it to the request date with plusMinutes;
 * newInstance stores 0.0 when no ETA is known.
 */
data class RoadsideCardData(
    val phone: String?,
    val providerName: String?,
    val request: AllstateActiveRequestResponse,
    val serviceType: AllstateServiceType,
    val eta: Double
) : Serializable {

    companion object {
        private const val US_COUNTRY_CODE = 1
        private const val TEL_SYMBOL = "+"

        /**
         * The displayed window runs from 85% to 115% of the ETA; for eta 10 that gives 8.5 and
         * 11.5, truncated by toInt to 8 and 11 minutes.
         */
        const val ETA_START_MULTIPLIER = 0.85

        const val ETA_END_MULTIPLIER = 1.15

        fun newInstance(request: AllstateActiveRequestResponse): RoadsideCardData {
            // The driver's number wins over the provider's; if both are null the phone stays null.
            val phone = convertToCallNumber(request.driver?.contactNumber ?: request.provider?.contactNumber)
            // A BOOKED request takes the ETA from the request itself; any other status uses the
            // assigned driver's ETA, which is null without a driver.
            val eta = if (request.status == AllstateRequestStatus.BOOKED) request.eta else request.driver?.eta
            return RoadsideCardData(
                phone,
                request.provider?.companyName,
                request,
                request.serviceType,
                eta ?: 0.0
            )
        }

        private fun convertToCallNumber(number: String?): String? {
            return number?.let {
                val formatedNumber = PhoneUtils.formatServer(it)
                // A 10-digit result gets +1 in front, so "5551234567" becomes "+15551234567"; any
                // other length only gets "+".
                if (formatedNumber.length == 10) {
                    TEL_SYMBOL + US_COUNTRY_CODE + formatedNumber
                } else {
                    TEL_SYMBOL + formatedNumber
                }
            }
        }
    }

    /**
     * Always returns a single string, formatted with the ETA window or just the service's display
     * name.
     */
    fun getCardTitleArgs(context: Context): List<String> {
        val statuses = listOf(AllstateRequestStatus.ENROUTE, AllstateRequestStatus.BOOKED)
        // The window is only shown for ENROUTE or BOOKED requests that have a request date and a
        // nonzero ETA.
        return when (request.status in statuses && request.requestDate != null && eta != 0.0) {
            true -> {
                // request.requestDate is nullable, but the check above ensures it is set
                val millisRequested = TimeUtils.convertTimestampToMillis(request.requestDate!!)
                val requestedDate = DateTime(millisRequested)
                val formatter = io.moj.mobile.module.utility.android.common.TimeUtils.getTimeLocaleFormatterTimestamp(context)
                val startDate = requestedDate.plusMinutes((eta * ETA_START_MULTIPLIER).toInt())
                val fromTime = formatter.print(startDate.millis)
                val endDate = requestedDate.plusMinutes((eta * ETA_END_MULTIPLIER).toInt())
                val toTime = formatter.print(endDate.millis)
                listOf(
                    context.getString(
                        R.string.home_allstate_request_eta_title,
                        context.getString(serviceType.displayedNameResId),
                        fromTime,
                        toTime
                    )
                )
            }
            false -> listOf(context.getString(serviceType.displayedNameResId))
        }
    }
}
