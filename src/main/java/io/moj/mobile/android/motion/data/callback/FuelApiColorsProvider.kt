/*
 * Fetches the colour assets for one vehicle through a chain of asynchronous requests and reports a
 * single result to a Listener. Starting from year, model and make, it lists the matching vehicles,
 * loads the first one in full and collects its assets. Starting from a VIN, it first decodes the
 * VIN with the DataOne API to get those fields. Each step runs in a private callback that holds
 * the provider weakly and hands the response to the next step, and any failure ends the chain
 * through onFailure. The context and listener are also held weakly, so once they are collected,
 * checks fail and reports go nowhere.
 */
package io.moj.mobile.android.motion.data.callback

import android.content.Context
import com.google.gson.Gson
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.api.FuelApi
import io.moj.mobile.android.motion.data.model.dataone.DataOneDecodeResponse
import io.moj.mobile.android.motion.data.model.dataone.DecoderQuery
import io.moj.mobile.android.motion.data.model.dataone.byVin
import io.moj.mobile.android.motion.data.model.dataone.getVehicleBasicData
import io.moj.mobile.android.motion.data.model.fuelapi.ColorAsset
import io.moj.mobile.android.motion.data.model.fuelapi.FuelVehicleFull
import io.moj.mobile.android.motion.data.model.fuelapi.FuelVehicleSimple
import io.moj.mobile.android.motion.helper.supportsFuelApi
import io.moj.mobile.android.motion.util.weak
import io.moj.mobile.module.utility.android.extension.getTAG
import retrofit2.Call
import retrofit2.Response

class FuelApiColorsProvider(
    context: Context,
    private val mojioClient: MojioClient,
    listener: Listener
) {
    companion object {
        private val TAG = FuelApiColorsProvider::class.java.simpleName
    }

    /**
     * Weak delegates keep the context and listener from being held alive by pending requests; both
     * read as null once collected.
     */
    private val context by weak(context)
    private val listener by weak(listener)

    private fun onFailure(throwable: Throwable) {
        listener?.onApiGetColorsError(throwable)
    }

    fun canExecute(): Boolean {
        // Returns false once the context has been collected, so a later request reports an error
        // instead of running.
        return context?.let { supportsFuelApi(it) } ?: false
    }

    interface Listener {
        fun onApiGetColorsSuccess(colors: List<ColorAsset>)
        fun onApiGetColorsError(throwable: Throwable)
    }

    fun getColorList(vehicleYear: String, vehicleModel: String, vehicleMake: String) {
        if (canExecute()) {
            mojioClient.fuelApi?.vehicles(year = vehicleYear, model = vehicleModel, make = vehicleMake)
                ?.enqueue(GetVehiclesCallback(this))
        } else {
            onFailure(IllegalStateException("FuelApi is not supported"))
        }
    }

    fun getColorList(vehicleVin: String) {
        if (canExecute()) {
            // The VIN query is sent as a JSON string that Gson builds from DecoderQuery.byVin.
            val q = Gson().toJson(DecoderQuery.byVin(vehicleVin))
            mojioClient.dataOneApi?.decodeVin(q = q)?.enqueue(DecodeVinCallback(this))
        } else {
            onFailure(IllegalStateException("FuelApi is not supported"))
        }
    }

    // region vin callbacks

    private fun onDecodeSuccess(decodedData: DataOneDecodeResponse?) {
        // A null body, or one from which no basic data is derived, ends in the "empty" failure.
        val decoded = decodedData?.let { getVehicleBasicData(it) }
        decoded?.let {
            val year = it.year
            val model = it.model
            val make = it.make
            // The vehicles lookup needs all three fields, while trim is optional and passed
            // through as is.
            if (year == null || model == null || make == null) return onFailure(IllegalStateException("Decoded data is incomplete."))
            mojioClient.fuelApi?.vehicles(year = year, model = model, make = make, trim = it.trim)
                ?.enqueue(GetVehiclesCallback(this))
        } ?: onFailure(IllegalStateException("Decoded data is empty. Could be caused by wrong vin."))
    }

    /**
     * TAG for logging comes from the listener when it is still alive. A response that arrives
     * after the provider is collected is dropped.
     */
    private class DecodeVinCallback(parent: FuelApiColorsProvider) :
        LoggingCallback<DataOneDecodeResponse>(parent.context, parent.listener?.let { getTAG(it) }) {

        private val parent by weak(parent)

        override fun onCallbackResponse(call: Call<DataOneDecodeResponse>, response: Response<DataOneDecodeResponse>) {
            parent?.run { onDecodeSuccess(response.body()) }
        }

        override fun onCallbackFailure(call: Call<DataOneDecodeResponse>, t: Throwable) {
            parent?.run { onFailure(t) }
        }
    }

    private fun onVehiclesLoaded(vehicles: List<FuelVehicleSimple>?) {
        // Only the first listed vehicle is loaded. A null or empty list, or a first entry without
        // an id, reports failure.
        vehicles?.firstOrNull()?.id?.let {
            mojioClient.fuelApi?.vehicle(it)?.enqueue(GetVehicleCallback(this))
        } ?: onFailure(IllegalStateException("Vehicles are empty"))
    }

    private class GetVehiclesCallback(parent: FuelApiColorsProvider) :
        LoggingCallback<List<FuelVehicleSimple>>(parent.context, parent.listener?.let { getTAG(it) }) {

        private val parent by weak(parent)

        override fun onCallbackResponse(
            call: Call<List<FuelVehicleSimple>>,
            response: Response<List<FuelVehicleSimple>>
        ) {
            parent?.run { onVehiclesLoaded(response.body()) }
        }

        override fun onCallbackFailure(call: Call<List<FuelVehicleSimple>>, t: Throwable) {
            parent?.run { onFailure(t) }
        }
    }

    // endregion

    private fun onVehicleLoaded(vehicle: FuelVehicleFull?) {
        // Formats are chosen per product from the PRODUCT_FORMAT_IDS list. Because distinctBy runs
        // inside each format, one colour can still appear once per format in the flattened result.
        // A null vehicle or products list yields an empty success, not an error.
        listener?.onApiGetColorsSuccess(
            vehicle?.products
                ?.flatMap {
                    it.getPrioritizedProductFormats(FuelApi.PRODUCT_FORMAT_IDS.productIds)
                }
                // one asset per colour within each format
                ?.map { format -> format.assets.distinctBy { it.shotCode?.color } }
                ?.flatMap { productAssetList ->
                    productAssetList
                } ?: emptyList()
        )
    }

    private class GetVehicleCallback(parent: FuelApiColorsProvider) :
        LoggingCallback<FuelVehicleFull>(parent.context, parent.listener?.let { getTAG(it) }) {

        private val parent by weak(parent)

        override fun onCallbackResponse(
            call: Call<FuelVehicleFull>,
            response: Response<FuelVehicleFull>
        ) {
            parent?.run { onVehicleLoaded(response.body()) }
        }

        override fun onCallbackFailure(call: Call<FuelVehicleFull>, t: Throwable) {
            parent?.run { onFailure(t) }
        }
    }

}
