package io.moj.mobile.android.motion

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import io.moj.mobile.android.motion.ui.home.HomeActivity
import io.moj.mobile.android.motion.ui.login.LoginActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Runs the app as Android would under Robolectric: its looper, the services and screens it starts. */
object AppDriver {
    val app get() = RuntimeEnvironment.getApplication()

    /** Lets the app work for about [rounds] half-seconds; returns the screens it asked to open. */
    fun settle(rounds: Int = 10): List<Intent> {
        val opened = mutableListOf<Intent>()
        repeat(rounds) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); Thread.sleep(50)
            repeat(100) { if (callsUnderWay()) Thread.sleep(50) }
            shadowOf(app).nextStartedService?.let {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(it.component!!.className) as Class<Service>, it).create().startCommand(0, 1)
            }
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { opened += it }
        }
        return opened
    }

    /** An OkHttp call runs under a thread named for its URL; a web socket's reader stays in one for its life. */
    private fun callsUnderWay() = Thread.getAllStackTraces().any { (thread, stack) ->
        thread.name.startsWith("OkHttp http") && stack.none { it.methodName == "loopReader" }
    }

    /** Waits up to [rounds] half-seconds for the app to open a screen; the last one it opened. */
    fun nextScreen(rounds: Int = 60): Intent? {
        repeat(rounds) { settle(1).lastOrNull()?.let { return settle(2).lastOrNull() ?: it } }
        return null
    }

    private val screens = mutableMapOf<Activity, ActivityController<*>>()

    @Suppress("UNCHECKED_CAST")
    fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            .also { screens[it.get()] = it }.get()

    /** Puts a screen this driver opened in the background, as Android does when another covers it. */
    fun stop(activity: Activity) {
        screens[activity]?.pause()?.stop()
    }

    /**
     * Signs Ada in on the sign-in screen as a user would, then follows the screens the app opens
     * (the splash syncs her vehicles) until home shows; returns it. Without a backend, the app's
     * environment stays as it is.
     */
    fun signIn(backend: Backend?, phone: String = "6045550101", password: String = "Drive2024!"): Activity {
        screens.clear()
        backend?.pointAppAt(app)
        var screen: Activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        click(screen, R.id.txt_sign_in); settle(1)
        type(screen, R.id.edit_phone, phone)
        type(screen, R.id.edit_password, password)
        click(screen, R.id.btn_sign_in)
        while (screen !is HomeActivity) {
            val next = nextScreen() ?: return screen
            // Android pauses a screen that finished before the next one shows, then ends it
            val finished = screens.filterKeys { it.isFinishing }.onEach { screens.remove(it.key) }.values.onEach { it.pause() }
            screen = open(next)
            finished.forEach { it.stop().destroy() }
        }
        return screen
    }

    /** Types into a text field of the screen, or into the first one inside the view (an input layout). */
    fun type(activity: Activity, id: Int, text: String) {
        editText(activity.findViewById(id))!!.setText(text)
    }

    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editText(group.getChildAt(it)) } }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
    }

    /** Taps the item's row in home's navigation drawer; builds and returns the screen it opens. */
    fun drawer(home: Activity, item: io.moj.mobile.android.motion.ui.home.navdrawer.NavigationItem): Activity {
        settle(2) // screens home opened by itself (the tutorial after a first sign-in) are not this one
        // home replaces its drawer when the vehicles' connection states change: take the current one
        val nav = (home as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
            .last { it is io.moj.mobile.android.motion.ui.home.navdrawer.NavigationFragment }
        val recycler = nav.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler)
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 5000)
        val title = item.formattedTitle(home)
        (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<android.widget.TextView>(R.id.txt_title)?.text == title }.performClick()
        return open(nextScreen()!!)
    }

    /** Opens home's sliding panel on the selected vehicle's status overview; returns its laid-out list of tiles. */
    fun overview(home: Activity): androidx.recyclerview.widget.RecyclerView {
        click(home, R.id.container_collapsed_view) // a tap on the panel's header opens it
        settle(4)
        val overview = (home as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments // home's panel is in its fragment
            .firstNotNullOf { it.childFragmentManager.findFragmentByTag(io.moj.mobile.android.motion.ui.features.common.overview.OverviewFragment.TAG) }
        val list = overview.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.car_overview_menu)
        return layOut(list)
    }

    /** Taps the overview's tile with this title; builds and returns the screen the tile opens. */
    fun overviewTile(home: Activity, title: String): Activity {
        val list = overview(home)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<android.widget.TextView>(R.id.item_decorated_title).text == title }.performClick()
        return open(nextScreen()!!)
    }

    /** Opens the selected vehicle's timeline tab in home; returns its laid-out list. */
    fun timeline(home: Activity): androidx.recyclerview.widget.RecyclerView {
        home.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.layout_tabs).selectedItemId = R.id.action_timeline
        settle(6)
        val list = home.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler)
        return layOut(list)
    }

    /** Lays a list out on a screen tall enough to show all its rows, as a user scrolling it through sees them. */
    fun layOut(list: androidx.recyclerview.widget.RecyclerView): androidx.recyclerview.widget.RecyclerView {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list
    }

    /** The row at this position of the list, as the user scrolls to it. */
    fun row(list: androidx.recyclerview.widget.RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        return layOut(list).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Every row of the list, as the user scrolls to each. */
    fun rows(list: androidx.recyclerview.widget.RecyclerView): List<View> = (0 until list.adapter!!.itemCount).map { row(list, it) }

    /** The texts the view shows, in order. */
    fun texts(v: View): List<String> = if (v is android.widget.TextView) listOf(v.text.toString()) else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    /** Opens home's Services tab; returns its list of services. */
    fun servicesTab(home: Activity): androidx.recyclerview.widget.RecyclerView {
        home.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.layout_tabs).selectedItemId = R.id.action_services
        settle(4)
        return home.findViewById(R.id.services_recycler_view)
    }

    /** The fragments of the manager and, in turn, of each fragment's own manager. */
    fun fragments(fm: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> =
        fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }
}
