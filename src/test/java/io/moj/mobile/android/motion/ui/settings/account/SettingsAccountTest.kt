/*
 * Drives the account settings screen the way a user would, against a fresh Backend, and checks
 * both the rows' subtitles and the server's tables. Each test signs in with SettingsDriver.home
 * and opens the drawer's account entry. It settles with AppDriver before reading any view, and it
 * answers edit dialogs with SettingsDriver.answer. Every test starts its own backend, so none
 * depends on data another test left behind.
 */
package io.moj.mobile.android.motion.ui.settings.account

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import io.moj.mobile.android.motion.data.model.MeasurementUnit
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.home.navdrawer.NavigationItem
import io.moj.mobile.android.motion.ui.settings.SettingsDriver.answer
import io.moj.mobile.android.motion.ui.settings.SettingsDriver.dialog
import io.moj.mobile.android.motion.ui.settings.SettingsDriver.error
import io.moj.mobile.android.motion.ui.settings.SettingsDriver.press
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment
import io.moj.mobile.android.motion.ui.featureNavigation.SplashActivityFeatureNavigator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsAccountTest {

    /**
     * Reads the subtitle TextView inside the given row container as a String, so it compares equal
     * to literals; it throws if the row or its subtitle view is missing.
     */
    private fun subtitle(screen: Activity, row: Int) =
        screen.findViewById<View>(row).findViewById<TextView>(R.id.txt_subtitle).text.toString()

    /** From the drawer's account entry Ada renames herself, changes her e-mail and her units. */
    @Test
    fun editAccount() {
        val backend = Backend.start()
        val settings = AppDriver.drawer(SettingsDriver.home(backend), NavigationItem.ACCOUNT)
        AppDriver.settle(4)
        assertEquals("Ada Driver", subtitle(settings, R.id.container_name))

        AppDriver.click(settings, R.id.container_name)
        // The typed name has a doubled inner space and a trailing space; the assertions below
        // expect single spacing with no trailing space, and the second word in the server's
        // LastName field.
        answer(settings, "Ada  Lovelace ")
        AppDriver.click(settings, R.id.container_email)
        answer(settings, "ada@lovelace.dev")
        // The save, the old address's delete and the re-fetches are three round trips in a row.
        repeat(20) { if (subtitle(settings, R.id.container_email) != "ada@lovelace.dev") AppDriver.settle(1) }
        assertEquals("Ada Lovelace", subtitle(settings, R.id.container_name))
        assertEquals("ada@lovelace.dev", subtitle(settings, R.id.container_email))
        val users = backend.table("users")
        // Passing users as the message prints the whole table when the check fails; the old
        // address being absent shows it was deleted, not merely joined by the new one.
        assertTrue(users, users.contains("\"LastName\":\"Lovelace\"") && !users.contains("ada@example.com"))

        AppDriver.click(settings, R.id.container_unit)
        // The list position comes from the enum's declaration order, so this relies on the dialog
        // listing the units in that same order.
        dialog(settings, UnitSelectorDialogFragment.TAG).listView
            .performItemClick(null, MeasurementUnit.values().indexOf(MeasurementUnit.IMPERIAL), 0)
        assertEquals(MeasurementUnit.IMPERIAL.key, Preference.MEASUREMENT_UNIT.getValue(settings))
    }

    /** Deleting the account from its settings: the server forgets Ada and the app starts over. */
    @Test
    fun deleteAccount() {
        val backend = Backend.start()
        val home = SettingsDriver.home(backend)
        val settings = AppDriver.drawer(home, NavigationItem.ACCOUNT)
        AppDriver.stop(home)
        AppDriver.settle(4)
        AppDriver.click(settings, R.id.container_delete_account)
        AppDriver.settle(1)
        AppDriver.click(settings, R.id.btn_delete_account)
        AppDriver.settle(1)
        AppDriver.click(settings, R.id.btn_delete_account)
        dialog(settings, "TAG_DIALOG_CONFIRM").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The value settle returns is used as the list of intents opened meanwhile; its last one
        // must target the splash screen, so deleting the account sends the app back to its start.
        val opened = AppDriver.settle(6)

        assertFalse(backend.table("users").contains("u-ada"))
        assertEquals(SplashActivityFeatureNavigator(settings).newIntent()!!.component, opened.last().component)
    }

    /** The edits' rules: an empty name, a malformed e-mail and one the server finds taken keep the dialog open. */
    @Test
    fun invalidEditsKeepTheDialogOpen() {
        val backend = Backend.start()
        val settings = AppDriver.drawer(SettingsDriver.home(backend), NavigationItem.ACCOUNT)
        AppDriver.settle(4)
        AppDriver.click(settings, R.id.container_name)
        // A name made only of whitespace counts as empty.
        answer(settings, "   ")
        assertEquals(settings.getString(R.string.settings_account_dialog_empty_name), error(settings))
        press(settings, EditTextDialogFragment.TAG, DialogInterface.BUTTON_NEGATIVE)

        AppDriver.click(settings, R.id.container_email)
        answer(settings, "ada@")
        assertEquals(settings.getString(R.string.sign_up_error_invalid_email), error(settings))
        // The malformed address left the dialog open, so this answer goes to the same dialog; for
        // the taken address only the presence of some error is checked, not its wording.
        answer(settings, "ben@example.com")
        assertTrue(error(settings)!!.isNotEmpty())
        // The stored address is unchanged, so neither refused edit reached the user record.
        assertTrue(backend.table("users").contains("ada@example.com"))
    }
}
