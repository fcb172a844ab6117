package io.moj.mobile.android.motion.ui.settings.sos

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.AppDriver.fragments
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import io.moj.mobile.android.motion.ui.home.contextualcard.ContextualCardFragment
import io.moj.mobile.android.motion.ui.home.contextualcard.card.SosSendCard
import io.moj.mobile.android.motion.ui.home.navdrawer.NavigationItem
import io.moj.mobile.android.motion.ui.settings.SettingsDriver.answer
import io.moj.mobile.android.motion.ui.settings.SettingsDriver.error
import io.moj.mobile.android.motion.ui.sos.SosActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsSosTest {

    private fun rowViews(screen: Activity): List<android.view.View> {
        val recycler = screen.findViewById<RecyclerView>(R.id.recycler)
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 3000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun rows(screen: Activity) = rowViews(screen).map { it.findViewById<TextView>(R.id.txt_title).text.toString() }

    /** G5: account settings -> emergency contacts: Ada writes her message and updates her contact. */
    @Test
    fun contactsAndMessage() {
        val backend = Backend.start()
        val settings = AppDriver.drawer(SettingsDriver.home(backend), NavigationItem.ACCOUNT)
        AppDriver.settle(4)
        AppDriver.click(settings, R.id.container_contacts)
        AppDriver.settle(4)
        assertEquals(listOf("Grace Hopper"), rows(settings))
        settings.findViewById<EditText>(R.id.edit_sos_message).setText("Crashed, please call")

        rowViews(settings).first().performClick()
        AppDriver.settle(2)
        AppDriver.click(settings, R.id.container_contact_name)
        answer(settings, "Grace B. Hopper")
        AppDriver.click(settings, R.id.container_contact_phone)
        answer(settings, "6045550777")
        AppDriver.click(settings, R.id.btn_save_contact)
        AppDriver.settle(6)

        assertEquals(listOf("Grace B. Hopper"), rows(settings))
        assertTrue(backend.table("sosContacts").contains("\"name\":\"Grace B. Hopper\",\"phoneNumber\":\"16045550777\""))
        assertTrue(backend.userStorage("u-ada", SettingsSosFragment.STORAGE_SOS_MESSAGE)!!.contains("Crashed, please call"))
    }

    /** G5: home's send-SOS card opens the SOS screen; sending texts Ada's contact. */
    @Test
    fun sendSos() {
        val backend = Backend.start()
        val home = SettingsDriver.home(backend)
        AppDriver.settle(6)
        val card = fragments((home as FragmentActivity).supportFragmentManager).filterIsInstance<ContextualCardFragment>()
            .first { it.arguments!!.getSerializable("EXTRA_CARD") is SosSendCard }
        card.requireView().findViewById<android.view.View>(R.id.btn_action).performClick()
        val sos = AppDriver.open(AppDriver.nextScreen()!!)
        assertEquals(SosActivity::class.java, sos.javaClass)
        AppDriver.click(sos, R.id.btn_send_sos)
        AppDriver.settle(4)
        assertTrue(backend.outbox().any { it.startsWith("To +16045550601") })
    }

    /** A contact's phone, its country code first, needs 7 to 15 characters: the dialog stays open with the reason. */
    @Test
    fun contactPhoneLength() {
        val settings = AppDriver.drawer(SettingsDriver.home(Backend.start()), NavigationItem.ACCOUNT)
        AppDriver.settle(4)
        AppDriver.click(settings, R.id.container_contacts)
        AppDriver.settle(2)
        AppDriver.click(settings, R.id.btn_add_contact)
        AppDriver.settle(2)
        AppDriver.click(settings, R.id.container_contact_phone)
        answer(settings, "60455")
        assertEquals(settings.getString(R.string.sign_up_error_short_phone), error(settings))
        answer(settings, "604555077712345")
        assertEquals(settings.getString(R.string.sign_up_error_long_phone), error(settings))
    }
}
