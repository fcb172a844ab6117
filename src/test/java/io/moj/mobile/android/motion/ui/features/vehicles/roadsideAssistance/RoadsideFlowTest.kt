package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.analog.SettingsRoadsideAssistanceFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoadsideFlowTest {

    private fun row(recycler: RecyclerView, position: Int): View {
        val exactly = View.MeasureSpec.EXACTLY
        recycler.scrollToPosition(position)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(5000, exactly))
        recycler.layout(0, 0, 1080, 5000)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString()) else if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    /** F2 (start only): the Services tab's roadside tile opens roadside assistance at its start screen, terms not yet accepted. */
    @Test
    fun roadsideOpensFromServices() {
        Preference.tutorialIsShown(AppDriver.app)
        val home = AppDriver.signIn(Backend.start()) as FragmentActivity
        AppDriver.settle(10)
        home.findViewById<BottomNavigationView>(R.id.layout_tabs).selectedItemId = R.id.action_services
        AppDriver.settle(4)
        row(home.findViewById(R.id.services_recycler_view), 1).performClick()
        val rsa = AppDriver.open(AppDriver.nextScreen()!!) as FragmentActivity
        AppDriver.settle(4)
        assertTrue(rsa is RoadsideAssistanceActivity)
        assertTrue(rsa.supportFragmentManager.fragments.single() is SettingsRoadsideAssistanceFragment)
        assertTrue(texts(rsa.window.decorView).any { it.contains("Terms of Service") })
    }
}
