/*
 * Opens the appointments screen through the navigation fragment's handler and checks the list rows
 * in order: a header, then the upcoming entries, then the past ones. texts flattens each row into
 * pipe-joined text, and only the part before the first pipe is compared.
 */
package io.moj.mobile.android.motion.ui.features.common.appointments

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.home.navdrawer.NavigationFragment
import io.moj.mobile.android.motion.ui.home.navdrawer.NavigationItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppointmentsFlowTest {

    /**
     * Depth-first: a TextView gives its text, a group joins its children with a pipe, and any
     * other view gives an empty string.
     */
    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("|") { texts(v.getChildAt(it)) }
        else -> ""
    }

    /**
     * The drawer's appointments entry (its handler: the drawer list leaves the item out) opens
     * Ada's appointments from the server, upcoming then past, each under its header.
     */
    @Test
    fun listAppointments() {
        val home = AppDriver.signIn(Backend.start()) as FragmentActivity
        AppDriver.settle(10)
        // The item goes straight to onNavigationItemSelected because the drawer list does not
        // include it.
        home.supportFragmentManager.fragments.filterIsInstance<NavigationFragment>().first()
            .onNavigationItemSelected(NavigationItem.APPOINTMENTS)
        val screen = AppDriver.open(AppDriver.nextScreen()!!)
        AppDriver.settle(6)
        val list = screen.findViewById<RecyclerView>(R.id.list_appointments)
        // The RecyclerView is measured and laid out by hand so that it creates and binds its child
        // rows.
        list.measure(0, 0); list.layout(0, 0, 1080, 5000)
        val rows = (0 until list.childCount).map { texts(list.getChildAt(it)).substringBefore("|") }
        // The empty entry between the groups is a row whose first text is blank.
        assertEquals(listOf("Upcoming", "Brake inspection", "Oil change", "", "Past", "Tire rotation", "Air filter replacement"), rows)
    }
}
