package io.moj.mobile.android.motion.data.model.dataone

/**
 * What the DataOne decoder is asked: one VIN and the data sets wanted back. It travels as JSON in
 * the decode request's q parameter.
 */
data class DecoderQuery(
    var vin: String? = null,
    var dataSets: List<String> = listOf(DATA_SET_BASIC)
) {
    companion object {
        /** Year, make, model and trim. */
        const val DATA_SET_BASIC = "BASIC"
    }
}

/** A query for the basic data of one VIN. */
fun DecoderQuery.Companion.byVin(vin: String): DecoderQuery = DecoderQuery(vin = vin)
