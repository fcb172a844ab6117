/*
 * Each test starts its own backend with fresh seed data, builds the app client around a shared
 * MemoryAuthenticator and signs in as the seed user, so every test begins signed in on untouched
 * data; the server is stopped afterwards. Calls go through the app's API interfaces synchronously
 * with execute(), and results are checked against seed contents and the backend's own records such
 * as its outbox. The authenticator is a field because two tests use its token outside the client:
 * requestHelp sends it as a Bearer header and the image test hands it to PicassoAuthInterceptor.
 */
package io.moj.mobile.android.motion.data.api

import com.google.gson.Gson
import io.moj.java.sdk.model.stream.Settings
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.model.Document
import io.moj.mobile.android.motion.data.model.DocumentType
import io.moj.mobile.android.motion.data.model.Receipt
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateAccountStatus
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateRequestStatus
import io.moj.mobile.android.motion.data.model.dataone.DecoderQuery
import io.moj.mobile.android.motion.data.model.dataone.byVin
import io.moj.mobile.android.motion.data.model.dataone.getVehicleBasicData
import io.moj.mobile.android.motion.data.model.opis.UserTicket
import io.moj.mobile.android.motion.data.model.sos.SosContact
import io.moj.mobile.android.motion.data.util.PicassoAuthInterceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * One read and one write per API family of data/api, through the app's MojioClient signed in as
 * the seed's user Ada against the stand-in backend.
 */
@RunWith(RobolectricTestRunner::class)
class AppApisTest {
    private lateinit var backend: Backend
    private lateinit var client: MojioClient
    private val authenticator = MemoryAuthenticator()

    @Before
    fun setUp() {
        backend = Backend.start()
        client = appClient(backend, authenticator)
        // Asserting here makes a failed sign-in fail at setup instead of showing up later as 401s;
        // the successful login leaves its token in authenticator.
        assertTrue(client.login("ada@example.com", "Drive2024!").execute().isSuccessful)
    }

    /**
     * Each test stops its own server, so no seed changes carry over into the next test.
     */
    @After
    fun tearDown() = backend.stop()

    @Test
    fun sosContactIsSavedAndAlertSent() {
        val contact = SosContact().apply { name = "Marie"; phoneNumber = "+16045550142" }
        val saved = client.sosApi!!.saveSosContact(contact).execute().body()!!

        val contacts = client.sosApi!!.getSosContacts().execute().body()!!
        // The seed already holds one contact, so the list is that contact followed by the one just
        // saved.
        assertEquals(listOf("Grace Hopper", "Marie"), contacts.map { it.name })
        // The id returned by the save is the id the list reports for the new, last entry.
        assertEquals(saved.id, contacts.last().id)
        assertTrue(client.sosApi!!.sendSos("v-civic").execute().isSuccessful)
        // The outbox records each text as "To <number>: ...", so a prefix match shows the alert
        // reached the new contact's number.
        assertTrue(backend.outbox().any { it.startsWith("To +16045550142: SOS from Ada") })
    }

    @Test
    fun gloveboxDocumentsAreWrittenAndFilteredByType() {
        // The type is sent as RECEIPT's server key, the same key getDocuments filters on below.
        val receipt = Document(type = DocumentType.RECEIPT.serverKey, name = "Oil change", receipt = Receipt(cost = 59.5f), assetIds = listOf("v-civic"))
        val created = client.gloveboxApi!!.postDocument(receipt).execute().body()!!
        assertNotNull(created.id)

        val receipts = client.gloveboxApi!!.getDocuments(listOf(DocumentType.RECEIPT.serverKey)).execute().body()!!
        assertEquals(listOf("Oil change"), receipts.map { it.name })
        assertEquals(59.5f, receipts.single().receipt!!.cost)
        // After the delete the same filter returns an empty list rather than an error.
        assertTrue(client.gloveboxApi!!.deleteDocument(created.id!!).execute().isSuccessful)
        assertTrue(client.gloveboxApi!!.getDocuments(listOf(DocumentType.RECEIPT.serverKey)).execute().body()!!.isEmpty())
    }

    @Test
    fun roadsideRequestMovesOnAsItIsPolled() {
        val allstate = client.allstateApi!!
        // Availability at the given coordinates comes back as a plain boolean body.
        assertTrue(allstate.getAvailability(49.2827f, -123.1207f).execute().body()!!)
        val credits = allstate.getCredits("m-101").execute().body()!!
        assertEquals(AllstateAccountStatus.ACTIVE, credits.status)
        // The request is posted by hand, since the roadside API offers no call for creating one
        // here.
        val id = requestHelp("m-101")

        assertEquals(listOf(id), allstate.getActiveServices().execute().body()!!.map { it.id })
        // Each getServices poll moves the request one step: the first poll sees BOOKED with a
        // provider, the second ENROUTE, so adding or reordering polls changes the expected
        // statuses.
        val booked = allstate.getServices(id).execute().body()!!
        assertEquals(AllstateRequestStatus.BOOKED, booked.status)
        assertEquals("Lions Gate Towing", booked.provider!!.companyName)
        assertEquals(AllstateRequestStatus.ENROUTE, allstate.getServices(id).execute().body()!!.status)
        assertEquals(AllstateRequestStatus.CANCELLED, allstate.cancelRequest(id).execute().body()!!.status)
        // A cancelled request no longer appears among the active ones.
        assertTrue(allstate.getActiveServices().execute().body()!!.isEmpty())
        assertEquals("Downtown Auto Care", allstate.getTowDestinations("m-101", 49.2827, -123.1207).execute().body()!!.first().name)
    }

    @Test
    fun vinDecodesAndFuelApiHasItsPictures() {
        // decodeVin takes the query as a JSON string, so the DecoderQuery is serialized with plain
        // Gson first.
        val decoded = client.dataOneApi!!.decodeVin(Gson().toJson(DecoderQuery.byVin("2HGFC2F59KH542342"))).execute().body()!!
        val basic = getVehicleBasicData(decoded)!!
        assertEquals(listOf("2019", "Honda", "Civic"), listOf(basic.year, basic.make, basic.model))

        // Year, make and model from the decode feed the fuel lookup, which yields the two trims in
        // the seed.
        val vehicles = client.fuelApi!!.vehicles(year = basic.year!!, make = basic.make!!, model = basic.model).execute().body()!!
        assertEquals(listOf("LX", "Sport"), vehicles.map { it.trim })
        val vehicle = client.fuelApi!!.vehicle(vehicles.first().id!!).execute().body()!!
        // Formats come back in the priority order of FuelApi.PRODUCT_FORMAT_IDS, and the first
        // asset's shot code carries the colour name.
        val formats = vehicle.products.first().getPrioritizedProductFormats(FuelApi.PRODUCT_FORMAT_IDS.productIds)
        assertEquals("Aegean Blue Metallic", formats.first().assets.first().shotCode!!.color!!.oemName)
    }

    @Test
    fun gasStationsNeedTheOpisTicket() {
        val opis = client.opisApi!!
        // UserTicket.value is shared process-wide, so it is cleared first to make sure no ticket
        // from another test is sent.
        UserTicket.value = null
        assertEquals(401, opis.getByLatLongSortByProduct("49.2827", "-123.1207", "Diesel").execute().code())

        // init answers with the ticket wrapped in a string element; the regex takes the text just
        // before the closing tag as the ticket.
        UserTicket.value = Regex(">([^<]+)</string>").find(opis.init().execute().body()!!)!!.groupValues[1]
        val xml = opis.getByLatLongSortByProductWithDistance(
            latitude = "49.2827", longitude = "-123.1207", productType = "Premium", currentLat = "49.2827", currentLong = "-123.1207"
        ).execute().body()!!
        // Cheapest premium first, every station with its distance
        assertTrue(xml.indexOf("Hastings Petro-Canada") < xml.indexOf("Robson Shell"))
        assertTrue(xml.contains("<distancetostation>"))
        // Cleared again so later tests in the same process do not inherit the ticket.
        UserTicket.value = null
    }

    @Test
    fun imageIsStoredAndServedToTheSignedInUser() {
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        val part = MultipartBody.Part.createFormData("image", "receipt.png", RequestBody.create(MediaType.parse("image/png"), png))
        // The returned image carries a URL on the backend from which the stored bytes are served.
        val image = client.imageApi!!.saveImage(part, true).execute().body()!!

        // The token reaches the image request only through the interceptor built on the signed-in
        // authenticator, so the bytes must match those uploaded.
        val signed = OkHttpClient.Builder().addInterceptor(PicassoAuthInterceptor(authenticator)).build()
        val bytes = signed.newCall(Request.Builder().url(image.url!!).build()).execute().body()!!.bytes()
        assertTrue(png.contentEquals(bytes))
        // With no authenticator the interceptor adds no token and the backend answers 401.
        val unsigned = OkHttpClient.Builder().addInterceptor(PicassoAuthInterceptor(null)).build()
        assertEquals(401, unsigned.newCall(Request.Builder().url(image.url!!).build()).execute().code())
    }

    @Test
    fun serviceScheduleAndNotificationSettings() {
        val schedule = client.serviceScheduleApi!!.getServiceSchedules("v-civic").execute().body()!!
        // Only completed intervals are kept; in the seed these are the ones at 5000 and 15000.
        assertEquals(listOf(5000, 15000), schedule.serviceIntervals!!.filter { it.completed }.map { it.distanceKey })
        assertEquals("Replace engine oil and filter", schedule.serviceItems!!.first { it.itemId == "oil" }.message)

        val settings = client.restV3!!.getVehicleActivitySettings("v-civic").execute().body()!!
        assertTrue(settings.enableLowFuelActivity!!)
        // Plain Gson builds a Settings that carries only the one field to change.
        val changed = Gson().fromJson("{\"EnableLowFuelActivity\":false}", Settings::class.java)
        assertTrue(client.restV3!!.updateVehicleActivitySettings("v-civic", changed).execute().isSuccessful)
        // Reading the settings back shows the update was stored, not merely accepted.
        assertFalse(client.restV3!!.getVehicleActivitySettings("v-civic").execute().body()!!.enableLowFuelActivity!!)
    }

    /** Sends a roadside request the way the confirm screen would (AllstateServiceRequestInfo JSON). */
    private fun requestHelp(mojioId: String): String {
        // The mojioId is placed into the JSON as is, without escaping.
        val body = "{\"mojioId\":\"$mojioId\",\"serviceType\":\"TOW\",\"location\":{\"lat\":49.2827,\"lng\":-123.1207}}"
        // The Bearer header uses the token login stored; the !! throws if the test is not signed
        // in.
        val request = Request.Builder().url(backend.getUrl() + "/allstate/services")
            .header("Authorization", "Bearer " + authenticator.accessToken!!.accessToken)
            .post(RequestBody.create(MediaType.parse("application/json"), body)).build()
        val answer = OkHttpClient().newCall(request).execute().body()!!.string()
        // Takes the first string "id" value in the answer; with none, the !! throws.
        return Regex("\"id\":\"([^\"]+)\"").find(answer)!!.groupValues[1]
    }
}
