/*
 * Writes entities through the app's persistence manager and data manager, then reads them back by
 * three routes: a raw content resolver query, EntityLoader, and a typed query on the data manager.
 * The first test shows a second write under an existing Id updates that row; the second shows an
 * insert URI carrying a delete selection removes the matched rows first, and that a delete on the
 * provider URI empties the stored rows.
 */
package io.moj.mobile.android.motion.data.database

import com.google.gson.Gson
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.response.DataResponse
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.loader.EntityLoader
import io.moj.mobile.android.motion.data.model.Storage
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.module.utility.android.io.db.Selection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class DatabaseProviderTest {

    private val app get() = RuntimeEnvironment.getApplication() as App

    private fun vehicle(id: String, name: String) = Gson().fromJson("""{"Id":"$id","Name":"$name"}""", Vehicle::class.java)

    @Test
    fun writtenEntitiesAreReadBackByLoaderAndQueryAndWrittenAgainInPlace() {
        val response = DataResponse<Vehicle>().apply { data = listOf(vehicle("v1", "Car"), vehicle("v2", "Van")) }
        // A DataResponse writes all its entities at once, here two vehicles.
        app.getDataPersistenceManager().write(response)
        // Written again under the same Id: updated, not added.
        app.getDataPersistenceManager().write(vehicle("v1", "Renamed"))

        // The URI limits to 5 rows sorted by Id; a count of 2 shows the second write of v1 did not
        // add a row.
        val cursor = app.contentResolver.query(ContentUri(Vehicle::class.java).limit(5).toUri(), null, null, null, "Id")!!
        assertEquals(2, cursor.count)
        cursor.close()

        // The loader sees the renamed row; an unknown Id gives null rather than throwing.
        assertEquals("Renamed", EntityLoader(app, Vehicle::class.java, "v1").loadInBackground()?.name)
        assertNull(EntityLoader(app, Vehicle::class.java, "nope").loadInBackground())
    }

    @Test
    fun deleteUriReplacesMatchingRowsAndProviderUriClearsAll() {
        val compartment = app.getDataManager().withContext(app)
        compartment.put(ContentUri.forEntity(Storage::class.java), Storage::class.java, listOf(Storage("a", "1"), Storage("b", "2")))

        // An insert carrying a delete selection first removes the rows it matches.
        val replace = ContentUri(Storage::class.java).delete(Selection.equals("Id", "a")).toUri()
        // Putting c through this URI first drops a, the row the selection matches, so b stays and
        // c joins it.
        compartment.put(replace, Storage::class.java, listOf(Storage("c", "3")))
        val ids = compartment.query(ContentUri.forEntity(Storage::class.java), Storage::class.java).list().map { it.id }.sorted()
        assertEquals(listOf("b", "c"), ids)

        // A null selection on the provider URI removes every row, so the query below comes back
        // empty.
        compartment.delete(ContentUri.forProvider(), null, null)
        assertEquals(0, compartment.query(ContentUri.forEntity(Storage::class.java), Storage::class.java).list().size)
    }
}
