package io.moj.mobile.android.motion.data.interactor.vehicles

import android.content.Context
import com.google.gson.Gson
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.data.model.AssetColor
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.Storage
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.module.utility.android.io.db.Selection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.qbusict.cupboard.ProviderCompartment
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * [GloveBoxInteractor] of the vehicle [vehicleId]; reads the app's database off the main thread.
 */
class GloveBoxDefaultInteractor(
    private val vehicleId: String,
) : GloveBoxInteractor, KoinComponent {

    /**
     * The stored vehicle, decorated as the user chose in the vehicles' storage entry (the default
     * colour and kind of car when there is none).
     */
    override suspend fun getVehicleHeader(): GloveBoxVehicleHeader? = withContext(Dispatchers.IO) {
        val context: Context = get()
        val compartment: ProviderCompartment = get()
        val vehicle = compartment.query(ContentUri.forEntity(Vehicle::class.java), Vehicle::class.java)
            .withSelection(Selection.equals("Id"), vehicleId)
            .get()
            ?: return@withContext null
        val stored = compartment.get(ContentUri(Storage::class.java).id(VEHICLES_STORAGE_KEY).toUri(), Storage::class.java)
            ?.value
            ?.let { get<Gson>().fromJson(it, VehiclesStorage::class.java) }
            ?.getVehicle(vehicleId)
        GloveBoxVehicleHeader(
            name = VehicleUtils.normalizeVehicleName(context, vehicle),
            color = AssetColor.fromString(stored?.color).getColorValue(context),
            iconRes = DecoratedVehicle.Model.fromString(stored?.icon).onlineIconId
        )
    }

    private companion object {
        /** The storage entry holding each vehicle's chosen colour and kind of car. */
        const val VEHICLES_STORAGE_KEY = "Motion.Vehicles"
    }
}
