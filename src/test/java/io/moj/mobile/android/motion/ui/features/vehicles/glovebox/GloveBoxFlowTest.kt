/*
 * Tests the glovebox, which sits behind a password. Selecting its tab opens a password screen, and
 * a correct password yields RESULT_OK, which is passed back to home so that it lists document
 * categories. newInsuranceDocument opens the first category and starts a document without a photo.
 * edit then fills form rows by position. A save either reaches the backend's documents table, or,
 * when required fields are blank, shows an error dialog. The helpers must run in order:
 * openGloveboxTab, unlock, newInsuranceDocument, then edit.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.glovebox

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.AppDriver.row
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu.DocumentFragment
import io.moj.mobile.android.motion.ui.shared.ErrorDialogHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GloveBoxFlowTest {

    /** Home's glovebox tab: the password screen first, then the categories; returns home and the auth screen. */
    private fun openGloveboxTab(backend: Backend): Pair<FragmentActivity, Activity> {
        Preference.tutorialIsShown(AppDriver.app)
        val home = AppDriver.signIn(backend) as FragmentActivity
        AppDriver.settle(10)
        // Selecting the glovebox tab starts the password screen instead of showing categories
        // right away.
        home.findViewById<BottomNavigationView>(R.id.layout_tabs).selectedItemId = R.id.action_glovebox
        return home to AppDriver.open(AppDriver.nextScreen()!!)
    }

    /** Unlocks with Ada's password on the password screen, which hands home its result. */
    private fun unlock(home: FragmentActivity, auth: Activity) {
        AppDriver.type(auth, R.id.input_password, "Drive2024!")
        AppDriver.click(auth, R.id.btn_unlock)
        AppDriver.settle(4)
        // The password screen must finish with RESULT_OK before its result is passed on.
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        // The password screen's result is handed to home explicitly through its shadow, and home
        // then shows the categories.
        shadowOf(home).receiveResult(auth.intent, shadowOf(auth).resultCode, shadowOf(auth).resultIntent)
        AppDriver.settle(4)
    }

    /** Opens the insurance documents and starts a new one without a photo. */
    private fun newInsuranceDocument(home: FragmentActivity): FragmentActivity {
        // Row 0 of the category list is insurance.
        row(home.findViewById(R.id.recycler), 0).performClick()
        val glovebox = AppDriver.open(AppDriver.nextScreen()!!) as FragmentActivity
        AppDriver.settle(4)
        AppDriver.click(glovebox, R.id.btn_add_document)
        AppDriver.settle(2)
        // The add-document chooser is a dialog fragment held in the first fragment's child
        // fragment manager.
        val sheet = glovebox.supportFragmentManager.fragments[0].childFragmentManager.fragments.first() as DialogFragment
        sheet.dialog!!.findViewById<View>(R.id.without_photo_option_layout).performClick()
        AppDriver.settle(2)
        return glovebox
    }

    /**
     * position indexes rows of list_menu; rows 1 and 2 are the carrier and policy number fields,
     * as the saved JSON shows.
     */
    private fun edit(glovebox: Activity, position: Int, text: String) =
        row(glovebox.findViewById(R.id.list_menu), position).findViewById<EditText>(R.id.glovebox_details_edit).setText(text)

    /** Unlock the glovebox, add an insurance card, see it listed and shown; the server holds it. */
    @Test
    fun addInsuranceDocument() {
        val backend = Backend.start()
        val (home, auth) = openGloveboxTab(backend)
        unlock(home, auth)
        // Three categories are listed once the glovebox is unlocked.
        assertEquals(3, home.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)

        val glovebox = newInsuranceDocument(home)
        edit(glovebox, 1, "BCAA")
        edit(glovebox, 2, "PN-77")
        shadowOf(glovebox).clickMenuItem(R.id.save)
        AppDriver.settle(4)
        // The backend's stored row holds the carrier and policy number exactly as typed.
        assertTrue(backend.table("documents").contains("\"carrier\":\"BCAA\",\"policyNumber\":\"PN-77\""))

        val docs = glovebox.findViewById<RecyclerView>(R.id.recycler)
        // After the save the list holds two documents, and row 0 opens the one just saved.
        assertEquals(2, docs.adapter!!.itemCount)
        row(docs, 0).performClick()
        AppDriver.settle(4)
        assertTrue(glovebox.supportFragmentManager.fragments.last() is DocumentFragment)
        val menu = glovebox.findViewById<RecyclerView>(R.id.list_menu)
        // Row 1 of the opened document's menu shows the typed carrier.
        assertEquals("BCAA", row(menu, 1).findViewById<TextView>(R.id.text).text.toString())
    }

    /** A wrong password keeps the glovebox locked, the right one opens it; an insurance card without carrier and policy is not sent. */
    @Test
    fun wrongPasswordAndBlankInsuranceAreRefused() {
        val backend = Backend.start()
        val (home, auth) = openGloveboxTab(backend)
        AppDriver.click(auth, R.id.btn_unlock)
        // An empty password is refused with the required-password message.
        assertEquals(auth.getString(R.string.glovebox_authentication_password_required), auth.findViewById<TextInputLayout>(R.id.container_password).error)
        AppDriver.type(auth, R.id.input_password, "nope")
        AppDriver.click(auth, R.id.btn_unlock)
        AppDriver.settle(4)
        // A wrong password brings a different error, and the screen stays open for another try.
        assertEquals(auth.getString(R.string.glovebox_authentication_wrong_password), auth.findViewById<TextInputLayout>(R.id.container_password).error)
        assertTrue(!auth.isFinishing)

        unlock(home, auth)
        val glovebox = newInsuranceDocument(home)
        edit(glovebox, 1, "BCAA")
        // Only the carrier is filled and the policy number is left blank, so the save must be
        // refused.
        shadowOf(glovebox).clickMenuItem(R.id.save)
        AppDriver.settle(2)
        assertTrue(glovebox.supportFragmentManager.findFragmentByTag(ErrorDialogHelper.TAG_ERROR_MESSAGE_DIALOG) != null)
        // Counting the "type" keys shows the documents table still holds a single document, so the
        // blank card was not sent.
        assertEquals(1, Regex("\"type\"").findAll(backend.table("documents")).count())
    }
}
