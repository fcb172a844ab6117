package io.moj.mobile.android.motion.ui.shared

import androidx.appcompat.app.AppCompatDialogFragment
import com.segment.analytics.Properties
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.analytics.Screen
import io.moj.mobile.android.motion.util.LocalTimeUtils

/**
 * The app's dialogs. Like a screen, a dialog is reported to analytics when it goes away, under
 * its [getScreen] key (by default its class name with "Fragment" turned into "Screen") plus the
 * "-suffix" of [getScreenSuffix], with the seconds it was shown. A dialog whose getScreen is null
 * is not reported.
 */
open class BaseDialogFragment : AppCompatDialogFragment() {

    /** The app, for its environment and managers; valid while the dialog is attached. */
    val app: App
        get() = requireContext().applicationContext as App

    private var resumedTimestamp: Long = 0

    override fun onResume() {
        super.onResume()
        resumedTimestamp = LocalTimeUtils.getCurrentLocalTime(requireContext())
    }

    override fun onPause() {
        super.onPause()
        val context = context ?: return
        val screen = getScreen() ?: return
        val suffix = getScreenSuffix()?.let { "-$it" } ?: ""
        Screen.track(context, screen.key + suffix, LocalTimeUtils.getElapsedSeconds(context, resumedTimestamp),
            getScreenProperties())
    }

    open fun getScreen(): Screen? = Screen(this::class.java.simpleName.replace("Fragment", "Screen"))

    open fun getScreenSuffix(): String? = null

    protected open fun getScreenProperties(): Properties? = null

    open fun trackEvent(event: Event?) {
        val context = context ?: return
        event?.track(context)
    }
}
