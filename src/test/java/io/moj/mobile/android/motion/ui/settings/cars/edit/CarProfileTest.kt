/*
 * Opens a vehicle's profile through home and the vehicle selector, edits its fields through their
 * dialogs, and checks what the fresh Backend's vehicles table holds afterwards. openProfile
 * returns the profile activity, and field finds the EditText inside one profile row.
 * SettingsDriver.answer fills the generic edit dialog, while the VIN has its own dialog and is
 * filled by hand.
 */
package io.moj.mobile.android.motion.ui.settings.cars.edit

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import io.moj.mobile.android.motion.ui.settings.SettingsDriver.answer
import io.moj.mobile.android.motion.ui.settings.SettingsDriver.dialog
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarProfileTest {

    /** Home -> vehicle selector -> the edit button of the vehicle's row: its profile. */
    private fun openProfile(backend: Backend, name: String): Activity {
        val home = SettingsDriver.home(backend)
        AppDriver.click(home, R.id.btn_selector)
        val selector = AppDriver.open(AppDriver.nextScreen()!!)
        AppDriver.settle(2)
        val recycler = selector.findViewById<RecyclerView>(R.id.recycler)
        // A RecyclerView creates its row views only during layout; measuring with 0, an
        // UNSPECIFIED spec, and then laying it out in a 1080 by 3000 box binds the rows that fit,
        // so only those can be searched.
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 3000)
        (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txt_title).text.toString() == name }
            .findViewById<View>(R.id.btn_edit).performClick()
        // Tapping the edit button only records the next screen's intent; it is opened from that
        // intent here.
        val car = AppDriver.open(AppDriver.nextScreen()!!)
        AppDriver.settle(4)
        return car
    }

    /**
     * Each profile row includes the same layout, so its EditText is found by one shared id inside
     * the row's container.
     */
    private fun field(screen: Activity, layout: Int) = screen.findViewById<View>(layout).findViewById<EditText>(R.id.asset_details_edit)

    /** Ada renames her Civic, sets its plate and corrects its VIN; the server keeps them. */
    @Test
    fun editCarProfile() {
        val backend = Backend.start()
        val car = openProfile(backend, "Blue Civic")
        assertEquals("Blue Civic", field(car, R.id.car_detail_name_layout).text.toString())

        field(car, R.id.car_detail_name_layout).performClick()
        answer(car, "Daily Civic")
        field(car, R.id.car_detail_licence_plate_layout).performClick()
        answer(car, "AB 987")
        field(car, R.id.car_detail_vin_layout).performClick()
        // The VIN uses VinEditDialogFragment with its own edit_vin field, so answer, which looks
        // up the generic edit dialog's tag and field, cannot fill it.
        val vin = dialog(car, VinEditDialogFragment.TAG)
        vin.findViewById<StickyTextInputLayout>(R.id.edit_vin)!!.setText("1HGCM82633A004352")
        vin.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.settle(4)

        val vehicles = backend.table("vehicles")
        assertTrue(vehicles, vehicles.contains("\"Name\":\"Daily Civic\"") && vehicles.contains("\"LicensePlate\":\"AB 987\"")
            && vehicles.contains("1HGCM82633A004352"))
    }

    /** A VIN of other characters or another length keeps its dialog open with the reason; nothing is sent. */
    @Test
    fun invalidVinIsRefused() {
        val backend = Backend.start()
        val car = openProfile(backend, "Blue Civic")
        field(car, R.id.car_detail_vin_layout).performClick()
        val vin = dialog(car, VinEditDialogFragment.TAG)
        val edit = vin.findViewById<StickyTextInputLayout>(R.id.edit_vin)!!
        // This has the full 17 characters but in lower case, so only the character rule can fail.
        edit.setText("1hgcm82633a004352")
        vin.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(car.getString(R.string.car_profile_vin_invalid_characters), edit.error)
        // This is upper case but 8 characters long, so only the length rule fails.
        edit.setText("1HGCM826")
        vin.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(car.getString(R.string.car_profile_vin_error_length), edit.error)
        AppDriver.settle(2)
        // After both refusals the dialog is still showing and the table still contains the VIN
        // checked here, so neither value replaced it.
        assertTrue(vin.isShowing && backend.table("vehicles").contains("2HGFC2F59KH542342"))
    }
}
