package io.moj.mobile.android.motion.ui.settings.helpAndFeedback

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.apptentive.android.sdk.Apptentive
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.home.navdrawer.NavigationItem
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import io.moj.mobile.android.motion.ui.settings.about.SettingsAboutFragment
import io.moj.mobile.android.motion.ui.shared.TermsActivity
import io.moj.mobile.android.motion.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpAndFeedbackTest {

    /** Taps the drawer item on home (once home has opened what it opens first) and opens the screen the app asks for. */
    private fun drawer(home: Activity, item: NavigationItem): FragmentActivity {
        AppDriver.settle(2)
        return (AppDriver.drawer(home, item) as FragmentActivity).also { AppDriver.settle(1) }
    }

    private fun RecyclerView.lay(height: Int) {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, height)
    }

    private fun FragmentActivity.top() = supportFragmentManager.findFragmentById(R.id.container_content)

    /** From the drawer, Help -> Contact care opens the dialer; Help -> Feedback: the user writes and sends it, and is thanked. */
    @Test
    fun sendFeedbackFromDrawer() {
        val settings = drawer(AppDriver.signIn(Backend.start()), NavigationItem.HELP_AND_FEEDBACK)
        val list = settings.findViewById<RecyclerView>(R.id.help_feedback_list)
        list.lay(2000)
        list.getChildAt(1).performClick() // contact care, without the call permission: the dialer
        assertEquals(Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:1-800-555-0100")).toUri(0), AppDriver.nextScreen()!!.toUri(0))
        list.getChildAt(0).performClick(); AppDriver.settle(1)
        assertTrue(settings.top() is FeedbackFragment)

        val send = settings.findViewById<Button>(R.id.btn_send_feedback)
        assertFalse(send.isEnabled)
        AppDriver.type(settings, R.id.edit_feedback, "   ")
        assertFalse(send.isEnabled)
        AppDriver.type(settings, R.id.edit_feedback, "Love the trip log")
        send.performClick(); AppDriver.settle(1)

        assertTrue(settings.top() is ThankYouFeedbackFragment)
        assertEquals("Love the trip log", Apptentive.SENT_TEXTS.last())
    }

    /** About from the drawer shows the version; without a stored marketing answer the terms open; the answer is kept on the server. */
    @Test
    fun aboutAsksForMarketingConsentAndStoresIt() {
        val backend = Backend.start()
        val about = drawer(AppDriver.signIn(backend), NavigationItem.ABOUT)
        assertTrue(about.top() is SettingsAboutFragment)
        assertEquals("1.0", about.findViewById<View>(R.id.container_version).findViewById<TextView>(R.id.txt_subtitle).text)
        val terms = shadowOf(about).nextStartedActivityForResult.intent
        assertEquals(TermsActivity::class.java.name, terms.component!!.className)

        // Decline asks first: the terms stay and nothing is stored until she confirms.
        val screen = AppDriver.open(terms)
        AppDriver.click(screen, R.id.btn_decline)
        assertFalse(screen.isFinishing)
        assertNull(backend.userStorage("u-ada", "MarketingConsentAccepted"))
        SettingsDriver.press(screen, "AlertDialogFragment")
        shadowOf(about).receiveResult(terms, shadowOf(screen).resultCode, shadowOf(screen).resultIntent); AppDriver.settle(2)
        assertEquals("declined", backend.userStorage("u-ada", "MarketingConsentAccepted"))

        // The marketing row opens the terms again; accepting them is stored.
        AppDriver.click(about, R.id.container_marketing)
        val again = shadowOf(about).nextStartedActivityForResult.intent
        shadowOf(about).receiveResult(again, Activity.RESULT_OK, Intent()); AppDriver.settle(2)
        assertEquals("accepted", backend.userStorage("u-ada", "MarketingConsentAccepted"))
    }

    /** Rate the app: asked on a launch only after enough launches, days and events; "No, thanks" ends it. */
    @Test
    fun appRaterAsksWhenDueUntilDeclined() {
        val prefs = AppDriver.app.getSharedPreferences("app_rater", Context.MODE_PRIVATE)
        fun launch(): DialogFragment? {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            AppDriver.settle(1)
            return splash.supportFragmentManager.findFragmentByTag("TAG_APP_RATER_DIALOG") as DialogFragment?
        }
        prefs.edit().putInt("launch_count", 4).putInt("event_count", 3)
            .putLong("first_launch", System.currentTimeMillis() - 4 * 24 * 3600_000L).apply()
        val dialog = launch()!!
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); AppDriver.settle(1)
        assertTrue(prefs.getBoolean("dont_show_again", false))
        assertNull(launch())

        // Too few events: not asked yet.
        prefs.edit().clear().putInt("launch_count", 10).putInt("event_count", 1)
            .putLong("first_launch", System.currentTimeMillis() - 4 * 24 * 3600_000L).apply()
        assertNull(launch())
    }
}
