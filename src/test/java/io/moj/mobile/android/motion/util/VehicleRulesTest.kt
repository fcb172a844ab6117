/*
 * Checks vehicle rules by building SDK Vehicle, Mojio and Trip objects from small JSON fragments
 * with Gson. These objects are fed to the state, connection, alert, naming, odometer and storage
 * helpers. The vehicle and mojio helpers wrap each fragment with fixed ids, so vehicle v1 points
 * at device m1 and device m1 always has that id. Fresh and stale contact times are built relative
 * to the current local time and VehicleState.OFFLINE_AFTER_MILLIS. The storage test resets
 * VehiclesStorage's shared container first, because later calls add to it and read it.
 */
package io.moj.mobile.android.motion.util

import android.content.Context
import com.google.gson.Gson
import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.Trip
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.data.model.AssetColor
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.ServiceInterval
import io.moj.mobile.android.motion.data.model.ServiceSchedule
import io.moj.mobile.android.motion.data.model.Storage
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.DeviceConnection.ConnectionState
import io.moj.mobile.android.motion.data.model.vehicles.VehicleState
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.util.extension.hasAirFilterAlert
import io.moj.mobile.android.motion.util.extension.hasBatteryAlert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VehicleRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val gson = Gson()
    /**
     * A getter, so each use reads the clock again instead of a time fixed when the test object was
     * built.
     */
    private val now get() = LocalTimeUtils.getCurrentLocalTime(context)
    /**
     * A Location member spliced into vehicle fragments to give a vehicle a known position.
     */
    private val here = "\"Location\":{\"Lat\":49.28,\"Lng\":-123.12}"

    /**
     * The fragment is appended after the fixed Id and MojioId with a comma, so it must hold one or
     * more members with no leading comma.
     */
    private fun vehicle(json: String): Vehicle = gson.fromJson("{\"Id\":\"v1\",\"MojioId\":\"m1\",$json}", Vehicle::class.java)
    private fun mojio(json: String): Mojio = gson.fromJson("{\"Id\":\"m1\",$json}", Mojio::class.java)

    @Test
    fun stateComesFromDeviceIgnitionTripAndLastContact() {
        // fresh is one minute old, while stale is one minute past the offline threshold.
        val fresh = now - 60_000
        val stale = now - VehicleState.OFFLINE_AFTER_MILLIS - 60_000
        fun state(json: String) = VehicleState.fromVehicle(context, vehicle(json))

        // Fresh contact with a location and nothing else is PARKED. A true ignition or a current
        // trip makes it DRIVING, and a stale contact with a trip is DRIVING_BUT_OFFLINE.
        assertEquals(VehicleState.PARKED, state("\"LastContactTime\":$fresh,$here"))
        assertEquals(VehicleState.DRIVING, state("\"LastContactTime\":$fresh,\"IgnitionState\":{\"Value\":true}"))
        assertEquals(VehicleState.DRIVING, state("\"LastContactTime\":$fresh,\"CurrentTrip\":\"t1\""))
        assertEquals(VehicleState.DRIVING_BUT_OFFLINE, state("\"LastContactTime\":$stale,\"CurrentTrip\":\"t1\""))
        // With a location, a stale or missing contact time is OFFLINE; a fresh contact without a
        // location is OFFLINE_SEARCHING.
        assertEquals(VehicleState.OFFLINE, state("\"LastContactTime\":$stale,$here"))
        assertEquals(VehicleState.OFFLINE, state(here))
        assertEquals(VehicleState.OFFLINE_SEARCHING, state("\"LastContactTime\":$fresh"))
        // A disconnected battery gives UNPLUGGED even with fresh contact, as does a bare vehicle
        // with neither MojioId nor contact time.
        assertEquals(VehicleState.UNPLUGGED, state("\"LastContactTime\":$fresh,\"Battery\":{\"Connected\":false}"))
        assertEquals(VehicleState.UNPLUGGED, VehicleState.fromVehicle(context, gson.fromJson("{\"Id\":\"v2\"}", Vehicle::class.java)))

        // A driving-but-offline vehicle counts as offline, while an unplugged one does not.
        assertTrue(VehicleUtils.isOfflineState(VehicleState.DRIVING_BUT_OFFLINE))
        assertFalse(VehicleUtils.isOfflineState(VehicleState.UNPLUGGED))
        assertTrue(VehicleUtils.isConnected(vehicle("\"Battery\":{\"Connected\":true}")))
        assertFalse(VehicleUtils.isConnected(vehicle("\"Battery\":{\"Connected\":false}")))
    }

    @Test
    fun devicesMoveFromConnectingToConnected() {
        val fresh = now - 60_000
        // A null vehicle fragment means the device has no vehicle. single throws unless the map
        // yields exactly one connection entry.
        fun connection(vehicleJson: String?, mojioJson: String): ConnectionState {
            val vehicles = vehicleJson?.let { listOf(DecoratedVehicle(vehicle(it))) } ?: emptyList()
            return AssetDeviceMap(vehicles, listOf(mojio(mojioJson))).getDeviceConnectionList(context).single().connectionState
        }
        // Worked cases: a device with fresh contact and no vehicle is CONNECTING, as is a fresh
        // vehicle whose device has no contact time. Both fresh without a vehicle location is
        // ACQUIRING_LOCATION, and a disconnected vehicle battery is UNPLUGGED. Both fresh with a
        // location is CONNECTED.
        assertEquals(ConnectionState.CONNECTING, connection(null, "\"LastContactTime\":$fresh"))
        assertEquals(ConnectionState.CONNECTING, connection("\"LastContactTime\":$fresh", "\"VehicleId\":\"v1\""))
        assertEquals(ConnectionState.ACQUIRING_LOCATION, connection("\"LastContactTime\":$fresh", "\"LastContactTime\":$fresh"))
        assertEquals(ConnectionState.UNPLUGGED, connection("\"Battery\":{\"Connected\":false},$here", "\"LastContactTime\":$fresh"))
        assertEquals(ConnectionState.CONNECTED, connection("\"LastContactTime\":$fresh,$here", "\"LastContactTime\":$fresh"))

        // With the device pointing at v1 and the vehicle at m1, each lookup finds the other side;
        // a null asset id returns null.
        val map = AssetDeviceMap(listOf(DecoratedVehicle(vehicle(here))), listOf(mojio("\"VehicleId\":\"v1\"")))
        assertEquals("m1", map.getDeviceWithAssetId("v1")?.id)
        assertEquals("m1", map.getAsset("v1")?.deviceId)
        assertNull(map.getAsset(null))
    }

    @Test
    fun alertsCountersAndTroubleCodes() {
        // A battery warning with a timestamp raises only the battery alert, and an empty
        // PredictiveMaintenance object raises none.
        val warned = vehicle("\"PredictiveMaintenance\":{\"BatteryPredictiveWarning\":{\"Timestamp\":\"2024-01-05T10:00:00.000Z\"}}")
        assertTrue(warned.hasBatteryAlert())
        assertFalse(warned.hasAirFilterAlert())
        assertFalse(vehicle("\"PredictiveMaintenance\":{}").hasBatteryAlert())

        val codes = vehicle("\"DiagnosticCodes\":[{\"Code\":\"P0300\"},{\"Code\":\"u0100\"},{\"Code\":\"Tire pressure low\"},{\"Code\":\"P03\"}]")
        // Only well-formed codes are kept, in either letter case; free text and the too-short P03
        // are dropped. A vehicle with no DiagnosticCodes gives null rather than an empty list.
        assertEquals(listOf("P0300", "u0100"), codes.normalDTCs!!.map { it.code })
        assertNull(vehicle("\"Name\":\"x\"").normalDTCs)

        val trip = gson.fromJson(
            "{\"Tags\":[\"Business\"],\"HarshEvents\":[" +
                "{\"HarshEventState\":{\"EventType\":\"ACCELERATION\"}},{\"HarshEventState\":{\"EventType\":\"ACCELERATION\"}}," +
                "{\"HarshEventState\":{\"EventType\":\"DECELERATION\"}},{\"HarshEventState\":{\"EventType\":\"TURNING\"}},{}]}",
            Trip::class.java
        )
        // Two ACCELERATION events count as rapid accels, DECELERATION counts as a harsh brake and
        // TURNING as cornering. The empty event counts nowhere, and a null list counts zero.
        assertEquals(2, trip.harshEvents.rapidAccelsCount)
        assertEquals(1, trip.harshEvents.harshBrakesCount)
        assertEquals(1, trip.harshEvents.corneringCount)
        assertEquals(0, (null as List<io.moj.java.sdk.model.values.HarshEvent>?).corneringCount)
        // The Business tag sets hasBisinessTag, while a default Trip has no tags and gives false.
        assertTrue(trip.hasBisinessTag)
        assertFalse(Trip().hasBisinessTag)
    }

    @Test
    fun namesAndOdometerOrigin() {
        // With only a name, the name is trimmed; with only VIN details, year, make and model are
        // joined; with only a plate, the plate is used. A null vehicle gives the default name.
        assertEquals("Blue Civic", VehicleUtils.normalizeVehicleName(context, vehicle("\"Name\":\" Blue Civic \"")))
        assertEquals("2019 Honda Civic", VehicleUtils.normalizeVehicleName(context, vehicle("\"VinDetails\":{\"Year\":2019,\"Make\":\"Honda\",\"Model\":\"Civic\"}")))
        assertEquals("CV 123", VehicleUtils.normalizeVehicleName(context, vehicle("\"LicensePlate\":\"CV 123\"")))
        assertEquals(VehicleUtils.getDefaultVehicleName(context), VehicleUtils.normalizeVehicleName(context, null))

        // An Odometer alone is a real reading. When VirtualOdometer holds the same value, it
        // counts as set by the user and not as real.
        val reported = vehicle("\"Odometer\":{\"Value\":40211}")
        val typed = vehicle("\"Odometer\":{\"Value\":40211},\"VirtualOdometer\":{\"Value\":40211}")
        assertTrue(VehicleUtils.hasRealOdometerValue(reported))
        assertFalse(VehicleUtils.hasOdometerBeenSetByUser(reported))
        assertFalse(VehicleUtils.hasRealOdometerValue(typed))
        assertTrue(VehicleUtils.hasOdometerBeenSetByUser(typed))

        // 40,211 km is about 24,986 miles: the 20,000-mile service is due unless marked done.
        val odometer = vehicle("\"Odometer\":{\"Value\":40211,\"Unit\":\"KILOMETERS\"}").odometer
        fun schedule(vararg intervals: ServiceInterval) = ServiceSchedule().apply { serviceIntervals = intervals.toList() }
        // The 20,000 interval is due at this reading. Once it is marked completed, only 30,000
        // remains, which is not yet reached. A null odometer is never due, even for an interval of
        // 0.
        assertTrue(VehicleUtils.isAnyServiceIntervalShouldBeDone(odometer, schedule(ServiceInterval(20000), ServiceInterval(30000)), context))
        assertFalse(VehicleUtils.isAnyServiceIntervalShouldBeDone(odometer, schedule(ServiceInterval(20000, completed = true), ServiceInterval(30000)), context))
        assertFalse(VehicleUtils.isAnyServiceIntervalShouldBeDone(null, schedule(ServiceInterval(0)), context))
    }

    @Test
    fun vehiclesStorageEntryDecoratesVehicles() {
        // Clears the shared container so earlier tests cannot leak entries. The second add for v1
        // replaces the first, which is why the decoration below is VAN.
        VehiclesStorage.setContainer(null)
        VehiclesStorage.addVehicle(VehiclesStorage.Vehicle(vehicleId = "v1", icon = "suv", color = "red", showOnMap = false))
        VehiclesStorage.addVehicle(VehiclesStorage.Vehicle(vehicleId = "v1", icon = "van", color = "RED", showOnMap = false))
        val json = gson.toJson(VehiclesStorage.container)

        // Only storage named Motion.Vehicles is read. v2 has no stored entry, so it gets the
        // DEFAULT color and is shown on the map.
        val decorated = VehicleUtils.getDecoratedVehicles(gson, listOf(vehicle("\"Name\":\"a\""), gson.fromJson("{\"Id\":\"v2\"}", Vehicle::class.java)), Storage("Motion.Vehicles", json))
        assertEquals(DecoratedVehicle.Model.VAN, decorated[0].decoration!!.model)
        assertEquals(AssetColor.RED, decorated[0].decoration!!.color)
        assertFalse(decorated[0].showOnMap)
        assertEquals(AssetColor.DEFAULT, decorated[1].decoration!!.color)
        assertTrue(decorated[1].showOnMap)
        // Decorating v2 does not add it to storage, so v1 stays the only key. Storage under any
        // other name yields no decorated vehicles.
        assertEquals(setOf("v1"), VehiclesStorage.dataMap.keys)
        assertNull(VehicleUtils.getDecoratedVehicles(gson, emptyList(), Storage("Other", json)).firstOrNull())
    }
}
