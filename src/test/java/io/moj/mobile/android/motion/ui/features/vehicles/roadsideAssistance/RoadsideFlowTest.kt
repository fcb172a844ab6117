package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.AppDriver.fragments
import io.moj.mobile.android.motion.AppDriver.row
import io.moj.mobile.android.motion.AppDriver.texts
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.analog.SettingsRoadsideAssistanceFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.confirm_service.RoadsideServiceRequestFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.info.AdditionalInfoFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.info.AllstateSendHelpToFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.location.ConfirmLocationFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.menu.RoadsideServiceMenuFragment
import io.moj.mobile.android.motion.ui.home.HomeActivity
import io.moj.mobile.android.motion.ui.home.contextualcard.ContextualCardFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoadsideFlowTest {

    private fun top(rsa: FragmentActivity) = rsa.supportFragmentManager.findFragmentById(R.id.container_content)!!

    /** The texts of the first card on home's panel. */
    private fun firstCard(home: FragmentActivity) = texts(fragments(home.supportFragmentManager).filterIsInstance<ContextualCardFragment>().first().requireView())

    private fun tap(rsa: FragmentActivity, id: Int, rounds: Int = 4) {
        top(rsa).requireView().findViewById<View>(id).performClick(); AppDriver.settle(rounds)
    }

    /**
     * From home's Services tab Ada accepts the roadside terms, asks for a jump start for her Civic,
     * sends help to the car where it stands and confirms: the server holds the request, one credit used,
     * and home follows it.
     */
    @Test
    fun requestRoadsideHelp() {
        val backend = Backend.start()
        Preference.tutorialIsShown(AppDriver.app)
        val home = AppDriver.signIn(backend) as FragmentActivity
        AppDriver.settle(10)
        row(AppDriver.servicesTab(home), 1).performClick()
        val rsa = AppDriver.open(AppDriver.nextScreen()!!) as FragmentActivity
        AppDriver.stop(home) // covered by the roadside screen
        AppDriver.settle(4)
        assertTrue(top(rsa) is SettingsRoadsideAssistanceFragment)
        assertTrue(texts(rsa.window.decorView).any { it.contains("Terms of Service") })

        // Ticking the box opens the terms; accepted, the account is checked and the services show.
        top(rsa).requireView().findViewById<View>(R.id.check_tos).performClick()
        val termsIntent = shadowOf(rsa).nextStartedActivityForResult.intent
        val terms = AppDriver.open(termsIntent)
        terms.findViewById<View>(R.id.webview)?.scrollTo(0, 2000)
        AppDriver.click(terms, R.id.btn_accept)
        shadowOf(rsa).receiveResult(termsIntent, Activity.RESULT_OK, Intent()); AppDriver.settle(8)
        assertTrue(top(rsa).toString(), top(rsa) is RoadsideServiceMenuFragment)

        tap(rsa, R.id.service_jump_start)
        tap(rsa, R.id.btn_option_1)
        assertTrue(top(rsa).toString(), top(rsa) is AdditionalInfoFragment)

        // Additional info: the car's rows come from its VIN details; she picks its colour.
        val info = top(rsa).requireView().findViewById<RecyclerView>(R.id.recycler)
        assertEquals(listOf("Make", "Honda", "Model", "Civic", "Year", "2019"), (1..3).flatMap { texts(row(info, it)) })
        row(info, 4).performClick(); AppDriver.settle(2) // the colour row opens the colour picker
        val colors = (rsa.supportFragmentManager.findFragmentByTag("TAG_COLOR_DIALOG") as DialogFragment).dialog!!.findViewById<RecyclerView>(R.id.recycler)
        (0 until colors.adapter!!.itemCount).map { row(colors, it) }.first { "Blue" in texts(it) }.performClick(); AppDriver.settle(2)
        assertEquals(listOf("Color", "Blue"), texts(row(info, 4)))
        tap(rsa, R.id.btn_next, 2)

        // Help goes to the car, where it stands; confirmed there, the request is shown to send.
        val sendTo = rsa.supportFragmentManager.findFragmentByTag(AllstateSendHelpToFragment.TAG) as DialogFragment
        sendTo.dialog!!.findViewById<View>(R.id.send_to_my_car_location_layout).performClick(); AppDriver.settle(4)
        assertTrue(top(rsa).toString(), top(rsa) is ConfirmLocationFragment)
        tap(rsa, R.id.btn_action)
        assertTrue(top(rsa).toString(), top(rsa) is RoadsideServiceRequestFragment)
        val request = texts(top(rsa).requireView())
        assertTrue(request.toString(), request.containsAll(listOf("Honda Civic (2019)", "Jump start", "Ada Driver", "+1 604-555-0101")))

        // Sent: the server holds the jump start at the car, and the app goes back home.
        top(rsa).requireView().findViewById<View>(R.id.btn_send).performClick()
        val back = AppDriver.settle(6).last()
        assertEquals(HomeActivity::class.java.name, back.component!!.className)
        val sent = JsonParser.parseString(backend.table("roadsideRequests")).asJsonObject.entrySet().single().value.asJsonObject
        assertEquals(listOf("v-civic", "JUMP_START", "NEW_JOB", "blue"), listOf("vehicleId", "serviceType", "status", "color").map { sent[it].asString })
        assertEquals(49.2827, sent["location"].asJsonObject["latitude"].asDouble, 1e-4)
        assertEquals(2, JsonParser.parseString(backend.table("roadsideAccounts")).asJsonObject["m-101"].asJsonObject["creditsAvailable"].asInt)
        // The app now counts a request in progress for the Civic, so a second one is not started.
        assertTrue(AllStateUtils.hasRequestInProgress(AppDriver.app, "v-civic"))

        // Back home, its card shows the request as sent. Home polls it every 10 s: once the server has
        // booked a provider, the card says so.
        val after = AppDriver.open(back) as FragmentActivity
        AppDriver.settle(6)
        assertEquals("Jump start request sent", firstCard(after)[0])
        Thread.sleep(10_000)
        repeat(20) { if (firstCard(after)[1] != "Booked with Lions Gate Towing") AppDriver.settle(1) }
        assertEquals("Booked with Lions Gate Towing", firstCard(after)[1])
    }
}
