package io.moj.mobile.android.motion.service.update

import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.data.util.ContentUri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateServicesTest {

    private fun storedFuel(): Any? = (AppDriver.app as App).getDataManager().withContext(AppDriver.app)
        .query(ContentUri.forEntity(Vehicle::class.java), Vehicle::class.java)
        .list().first { it.id == "v-civic" }.fuelLevel?.value

    @After
    fun bindNoRealServices() {
        System.clearProperty("robolectric.bindRealServices")
    }

    /** Once home shows, the bound vehicle service keeps the stored vehicles live from the server's web socket. */
    @Test
    fun liveVehicleChangeReachesDatabase() {
        // Android binds the app's update services for real.
        System.setProperty("robolectric.bindRealServices", "true")
        val backend = Backend.start()
        AppDriver.signIn(backend)
        AppDriver.settle(4)
        assertEquals(12f, storedFuel())

        // The car reports a fill-up: the server streams it, and the service writes it at its next periodic sync.
        assertTrue(backend.reportVehicle("v-civic", """{"FuelLevel": {"Value": 80, "BaseValue": 80, "RiskSeverity": "NONE"}}"""))
        AppDriver.settle(70)
        assertEquals(80f, storedFuel())
    }
}
