package io.moj.mobile.android.motion.data.transformer

import io.moj.java.sdk.model.values.VinDetails
import io.moj.mobile.android.motion.data.model.vehicles.VinRecord

/**
 * Stores a decoded VIN as its VinRecord (the VIN and its recalls), which the overview and the
 * recall list read back. Details without a VIN are not stored.
 */
class VinDetailsTransformer : DataTransformer<VinDetails, VinRecord?> {

    override fun transform(data: VinDetails): VinRecord? {
        val vin = data.vin ?: return null
        return VinRecord(vin, data.recalls.orEmpty().map { recall ->
            VinRecord.Recall(
                campaignNumber = recall.campaignNumber,
                component = recall.component,
                summary = recall.summary,
                consequence = recall.consequence,
                remedy = recall.remedy,
                notificationDate = recall.notificationDate
            )
        })
    }
}
