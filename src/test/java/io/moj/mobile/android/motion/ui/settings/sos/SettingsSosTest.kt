/*
 * Drives the account settings' emergency-contact screen and the home SOS card end to end under
 * Robolectric, against a local Backend started fresh in each test. Each test checks what the
 * screen lists, what the backend's sosContacts table stores and what its outbox sends. For the add
 * path, a test ContentProvider is registered under the contacts authority and a resolver is
 * registered for the pick intent. The app's pick can then be answered with a data URI that the
 * provider serves. Shared helpers lay out the settings list before reading its rows, and tap the
 * SOS card and then its send button.
 */
package io.moj.mobile.android.motion.ui.settings.sos

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsSosTest {

    /**
     * Measures the recycler and lays it out in a 1080 by 3000 box so that its row views exist as
     * children. Only attached children are returned, so rows that fall outside that height are not
     * read.
     */
    private fun rowViews(screen: Activity): List<android.view.View> {
        val recycler = screen.findViewById<RecyclerView>(R.id.recycler)
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 3000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /**
     * Reads each laid-out row's title text in child order, which is how the tests compare the
     * listed contact names.
     */
    private fun rows(screen: Activity) = rowViews(screen).map { it.findViewById<TextView>(R.id.txt_title).text.toString() }

    /** Android's contacts provider as a pick reads it: the phone row Ada picks. */
    class Contacts : ContentProvider() {
        /**
         * Builds a cursor with exactly the caller's projected columns. Only a URI whose id is 7
         * gets a row, with the display name and number filled and null for any other column. Any
         * other id yields an empty cursor, and a null projection fails at projection!!.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply {
                val row = mapOf(Phone.DISPLAY_NAME to "Alan Turing", Phone.NUMBER to "+16045550142")
                if (ContentUris.parseId(uri) == 7L) addRow(projection!!.map { row[it] })
            }
        /**
         * Returning true reports the provider as loaded; the write methods do nothing and report
         * zero rows changed.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** Taps home's send-SOS card; the SOS screen it opens. */
    private fun sendSos(home: Activity): Activity {
        // Picks the card fragment whose EXTRA_CARD argument is a SosSendCard. first throws if home
        // shows no such card, and arguments!! requires every card fragment to carry arguments.
        val card = fragments((home as FragmentActivity).supportFragmentManager).filterIsInstance<ContextualCardFragment>()
            .first { it.arguments!!.getSerializable("EXTRA_CARD") is SosSendCard }
        card.requireView().findViewById<android.view.View>(R.id.btn_action).performClick()
        // Clicking the card's action starts the SOS screen. nextScreen yields that started intent,
        // and AppDriver.open gives back the Activity that this helper returns.
        val sos = AppDriver.open(AppDriver.nextScreen()!!)
        AppDriver.click(sos, R.id.btn_send_sos)
        // Settles after the send so the backend outbox holds the texts before callers read it.
        AppDriver.settle(4)
        return sos
    }

    /**
     * Account settings -> emergency contacts: Ada writes her message, updates her contact and adds
     * one she picks from her contacts; an SOS texts both her message.
     */
    @Test
    fun contactsAndMessage() {
        val backend = Backend.start()
        // Attaches the Contacts provider under ContactsContract.AUTHORITY so the app's lookup of
        // the picked URI reaches its query.
        Robolectric.buildContentProvider(Contacts::class.java).create(ContactsContract.AUTHORITY)
        // Gives the pick-on-phone-content intent a matching activity, so the add button's pick has
        // something to resolve to.
        shadowOf(AppDriver.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_PICK, Phone.CONTENT_URI),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.contacts"; name = "Picker" } })
        val home = SettingsDriver.home(backend)
        val settings = AppDriver.drawer(home, NavigationItem.ACCOUNT)
        AppDriver.settle(4)
        AppDriver.click(settings, R.id.container_contacts)
        AppDriver.settle(4)
        // The backend's seeded account starts with exactly one emergency contact.
        assertEquals(listOf("Grace Hopper"), rows(settings))
        // The message is typed straight into the field and is checked only at the end, through the
        // text of each SOS.
        settings.findViewById<EditText>(R.id.edit_sos_message).setText("Crashed, please call")

        // Tapping the only row opens it for editing; each name and phone container opens a dialog
        // that answer fills.
        rowViews(settings).first().performClick()
        AppDriver.settle(2)
        AppDriver.click(settings, R.id.container_contact_name)
        answer(settings, "Grace B. Hopper")
        AppDriver.click(settings, R.id.container_contact_phone)
        answer(settings, "6045550777")
        AppDriver.click(settings, R.id.btn_save_contact)
        AppDriver.settle(6)

        assertEquals(listOf("Grace B. Hopper"), rows(settings))
        // The ten typed digits come back from the backend with a leading 1 prepended, so the
        // stored number differs from what was typed.
        assertTrue(backend.table("sosContacts").contains("\"name\":\"Grace B. Hopper\",\"phoneNumber\":\"16045550777\""))

        AppDriver.click(settings, R.id.btn_add_contact)
        // The add button starts a pick intent instead of a form dialog. The test hands back a
        // result through the shadow, as a picker would, carrying a data URI with id 7, the one id
        // the provider answers.
        val pick = AppDriver.nextScreen()!!
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 7)))
        AppDriver.settle(2)
        // The picked contact fills the form, and saving stores its number unchanged, with the +
        // prefix kept.
        AppDriver.click(settings, R.id.btn_save_contact)
        AppDriver.settle(6)
        assertTrue(backend.table("sosContacts").contains("\"name\":\"Alan Turing\",\"phoneNumber\":\"+16045550142\""))

        sendSos(home)
        // Both the edited and the picked contact must get a text that begins with the typed
        // message followed by SOS from. On failure, the assertion message prints the whole outbox.
        for (phone in listOf("16045550777", "+16045550142"))
            assertTrue(backend.outbox().toString(), backend.outbox().any { it.startsWith("To $phone: Crashed, please call SOS from") })
    }

    /** Home's send-SOS card opens the SOS screen; sending texts Ada's contact. */
    @Test
    fun sendSos() {
        val backend = Backend.start()
        val home = SettingsDriver.home(backend)
        AppDriver.settle(6)
        // The helper's returned screen must be the SOS activity, and the seeded contact's number
        // receives the text even though no message was set in this test.
        assertEquals(SosActivity::class.java, sendSos(home).javaClass)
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
        // Five digits fall under the 7-character minimum, so the sign-up short-phone message is
        // shown.
        answer(settings, "60455")
        assertEquals(settings.getString(R.string.sign_up_error_short_phone), error(settings))
        // The dialog stayed open, so this answer goes to the same phone field. Fifteen typed
        // digits are refused as too long because the country code counts toward the 15.
        answer(settings, "604555077712345")
        assertEquals(settings.getString(R.string.sign_up_error_long_phone), error(settings))
    }
}
