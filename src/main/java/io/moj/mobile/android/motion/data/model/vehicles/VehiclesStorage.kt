package io.moj.mobile.android.motion.data.model.vehicles

/**
 * The user's per-vehicle settings kept in the "Motion.Vehicles" storage entry (icon, colour, shown
 * on the map, picked image), as JSON `{"vehicles":[{"vehicleId":…,"icon":…,"color":…,
 * "showOnMap":…,"vehicleImage":{…}}]}`.
 *
 * The object is the app's working copy; [VehicleContainer] has the same JSON layout, so an entry
 * parses as either.
 */
object VehiclesStorage {

    class VehicleContainer(var vehicles: MutableList<Vehicle>? = mutableListOf())

    class Vehicle(
        var vehicleId: String? = null,
        var icon: String? = null,
        var color: String? = null,
        var showOnMap: Boolean? = null,
        var vehicleImage: VehicleImage? = null
    ) {
        class VehicleImage(
            var url: String? = null,
            var hex: String? = null,
            var year: String? = null,
            var model: String? = null,
            var make: String? = null
        ) {
            /** True when the user picked make, model and year along with the image. */
            val isDataPreFilled: Boolean
                get() = !make.isNullOrEmpty() && !model.isNullOrEmpty() && !year.isNullOrEmpty()
        }
    }

    private var vehicles: MutableList<Vehicle>? = mutableListOf()

    /** The stored vehicles by id. */
    val dataMap: Map<String, Vehicle>
        get() = list().mapNotNull { vehicle -> vehicle.vehicleId?.let { it to vehicle } }.toMap()

    /** A copy to upload: the whole entry is replaced on the server. */
    val container: VehicleContainer
        @JvmName("containerCopy") get() = getContainer()

    fun getContainer(): VehicleContainer = VehicleContainer(list().toMutableList())

    fun setContainer(container: VehicleContainer?) {
        vehicles = container?.vehicles?.filterNotNull()?.toMutableList() ?: mutableListOf()
    }

    fun getVehicle(vehicleId: String?): Vehicle? =
        if (vehicleId == null) null else list().firstOrNull { it.vehicleId == vehicleId }

    /** Adds the vehicle, replacing the one with the same id. */
    fun addVehicle(vehicle: Vehicle) {
        val list = list().filterNot { it.vehicleId != null && it.vehicleId == vehicle.vehicleId }.toMutableList()
        list.add(vehicle)
        vehicles = list
    }

    private fun list(): List<Vehicle> = vehicles?.filterNotNull() ?: emptyList()
}
