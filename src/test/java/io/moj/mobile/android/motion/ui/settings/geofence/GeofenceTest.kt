/*
 * Adds geofences from the drawer's geofences list and checks both the list's titles and the
 * server's geofences table. The helper rows gives the titles in display order, and texts gathers
 * every text shown in a dialog. Menu actions are clicked through the Robolectric shadow of the
 * activity, and the name is entered with SettingsDriver.answer.
 */
package io.moj.mobile.android.motion.ui.settings.geofence

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import io.moj.mobile.android.motion.ui.home.navdrawer.NavigationItem
import io.moj.mobile.android.motion.ui.settings.SettingsDriver.answer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GeofenceTest {

    /**
     * Returns the titles of the rows that fit a 1080 by 3000 layout, in display order, so
     * comparing whole lists checks both content and order.
     */
    private fun rows(screen: android.app.Activity): List<String> {
        val recycler = screen.findViewById<RecyclerView>(R.id.recycler)
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 3000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(R.id.txt_title).text.toString() }
    }

    /** The drawer's geofences list; Ada adds a six-point geofence named Office. */
    @Test
    fun addGeofence() {
        val backend = Backend.start()
        val screen = AppDriver.drawer(SettingsDriver.home(backend), NavigationItem.GEOFENCES)
        AppDriver.settle(4)
        assertEquals(listOf("Home"), rows(screen))

        AppDriver.click(screen, R.id.btn_add_geofence)
        AppDriver.settle(4)
        // The six-point shape is chosen here, and the saved record is later expected to contain a
        // Polygon.
        AppDriver.click(screen, R.id.img_geofence_shape_sixpoint)
        shadowOf(screen).clickMenuItem(R.id.action_geofence_edit_map)
        AppDriver.settle(2)
        AppDriver.click(screen, R.id.container_geofence_name)
        answer(screen, "Office")
        shadowOf(screen).clickMenuItem(R.id.action_geofence_save)
        AppDriver.settle(6)

        assertEquals(listOf("Home", "Office"), rows(screen))
        val stored = backend.table("geofences")
        assertTrue(stored, stored.contains("\"Name\":\"Office\"") && stored.contains("Polygon"))
    }

    /** Saving needs a name, and the server refuses a second geofence of the same name: nothing new is stored. */
    @Test
    fun unnamedOrDuplicateGeofenceIsNotSaved() {
        val backend = Backend.start()
        val screen = AppDriver.drawer(SettingsDriver.home(backend), NavigationItem.GEOFENCES)
        AppDriver.settle(4)
        AppDriver.click(screen, R.id.btn_add_geofence)
        AppDriver.settle(4)
        // Saving without a name opens a dialog instead of storing; it is dismissed so the next
        // getLatestDialog call sees only the dialog that follows.
        shadowOf(screen).clickMenuItem(R.id.action_geofence_save)
        AppDriver.settle(1)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()

        shadowOf(screen).clickMenuItem(R.id.action_geofence_edit_map)
        AppDriver.click(screen, R.id.container_geofence_name)
        // This lower-case name is set against the existing Home row; the refusal expected below
        // means names are matched regardless of case.
        answer(screen, "home")
        shadowOf(screen).clickMenuItem(R.id.action_geofence_save)
        AppDriver.settle(4)
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(screen.getString(R.string.geofence_error_duplicate_name_body)))
        // Counts the Name keys in the stored JSON; a count of one means only the geofence that was
        // already there is held.
        assertEquals(1, Regex("\"Name\"").findAll(backend.table("geofences")).count())
    }

    /**
     * Collects, depth first, the text of every TextView under view, including buttons, since
     * Button extends TextView; any other leaf view adds nothing.
     */
    private fun texts(view: android.view.View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
