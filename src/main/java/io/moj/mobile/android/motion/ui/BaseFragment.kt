/*
 * Supplies the lifecycle behaviour shared by the app's fragments. On resume it starts a screen
 * timer, connects the error-dialog helper and a network-state receiver to internet-availability
 * events, and checks a stored start time for a new session. On pause it reverses that and tracks a
 * screen view with the elapsed seconds. The helper is created in onCreate, and onResume and
 * onPause are expected to run in pairs. Retry and cancel callbacks from the helper reach
 * subclasses through syncData and the no-argument hooks.
 */
package io.moj.mobile.android.motion.ui

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.snackbar.Snackbar
import com.segment.analytics.Properties
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.analytics.Screen
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.event.LocalEvent
import io.moj.mobile.android.motion.receiver.NetworkStateBroadcastReceiver
import io.moj.mobile.android.motion.ui.shared.ErrorDialogHelper
import io.moj.mobile.android.motion.util.LocalTimeUtils
import io.moj.mobile.module.utility.android.os.DeviceUtils
import io.moj.mobile.module.utility.android.os.IntentUtils
import java.util.ArrayList
import java.util.HashSet

abstract class BaseFragment : Fragment(), ErrorDialogHelper.Listener {

    companion object {
        /**
         * Shared by all instances for the whole process. setInAppTaskFlag adds a flag once, and
         * isInAppFlagForTask consumes it.
         */
        private val flags = ArrayList<Int>()
        const val FLAG_RUN_SERVICE_SCHEDULE_REQUEST = 0
    }

    private val networkStateReceiver = NetworkStateBroadcastReceiver()
    /**
     * Local time taken in onResume and used in onPause to work out how many seconds the screen was
     * shown.
     */
    private var resumedTimestamp: Long = 0
    /**
     * Session start time seen on this instance's previous resume. It starts at 0, so the first
     * resume always counts as a new session.
     */
    private var lastSessionStartTime: Long = 0

    @Volatile
    var dialogHelper: ErrorDialogHelper? = null
        private set

    protected var isNewSession: Boolean = false

    var snackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogHelper = ErrorDialogHelper(context!!, this)
    }

    override fun onResume() {
        super.onResume()
        resumedTimestamp = LocalTimeUtils.getCurrentLocalTime(context!!)
        dialogHelper!!.onResume()
        networkStateReceiver.register(dialogHelper!!, context!!, LocalEvent.INTERNET_AVAILABLE, LocalEvent.INTERNET_UNAVAILABLE)
        // A missing or changed stored session start time marks a new session
        val sessionStartTime = Preference.SESSION_START_TIME.getLongValue(context!!)
        // Example: a stored 500 with a last value of 0 starts a new session and records 500, and a
        // later resume reading 500 sets isNewSession to false. A stored 0 calls onNewSession on
        // every resume.
        if (sessionStartTime == 0L || lastSessionStartTime != sessionStartTime) {
            lastSessionStartTime = sessionStartTime
            isNewSession = true
            onNewSession()
        } else {
            isNewSession = false
        }
        // The no-internet snackbar shows here only for subclasses that override
        // checkInternetOnResume to return true.
        if (checkInternetOnResume() && !DeviceUtils.hasInternetConnection(context!!)) {
            dialogHelper!!.showNoInternetAvailableSnackbar()
        }
    }

    override fun onPause() {
        super.onPause()
        dialogHelper?.onPause()
        networkStateReceiver.unregister(context!!)
        context?.let {
            val screenSuffix: String? = getScreenSuffix()
            val suffix = if (screenSuffix == null) "" else "-$screenSuffix"
            val key: String = getScreenKey() + suffix
            Screen.track(
                    it,
                    key,
                    LocalTimeUtils.getElapsedSeconds(it, resumedTimestamp),
                    getScreenProperties()
            )
        }
    }

    override fun onRetryRequest() {}
    /**
     * Each pending request code goes to syncData and the set is then emptied, so a second retry
     * does not repeat them. The no-argument hook runs either way.
     */
    override fun onRetryRequest(requestCodes: HashSet<Int>) {
        if (requestCodes.isNotEmpty()) {
            requestCodes.forEach { syncData(it) }
            requestCodes.clear()
        }
        onRetryRequest()
    }

    protected open fun syncData(requestCode: Int) {}

    override fun onCancelRequest() {}
    override fun onCancelRequest(requestCodes: HashSet<Int>) {
        requestCodes.clear()
        onCancelRequest()
    }

    override fun onNetworkSettings() {
        context?.startActivity(IntentUtils.createNetworkSettingsIntent(context!!))
    }

    protected open fun checkInternetOnResume(): Boolean {
        return false
    }

    protected fun setInAppTaskFlag(flag: Int) {
        if (!flags.contains(flag)) flags.add(flag)
    }

    protected fun isInAppFlagForTask(flag: Int): Boolean {
        // Returns true only if the flag was set, and removes it, so each set flag is reported
        // once.
        return flags.remove(flag)
    }

    /**
     * Returning false leaves the back press to the caller. The back-tap event is tracked only when
     * a subclass supplies one.
     */
    open fun onBackPressed(): Boolean {
        getBackTappedEvent()?.let { trackEvent(it) }
        return false
    }

    protected open fun getBackTappedEvent(): Event? = null

    protected open fun onNewSession() {}

    protected fun startFragmentForResult(fragment: Fragment, targetFragment: Fragment, requestCode: Int) {
        // The new fragment replaces this one in the same parent container. Nothing happens if this
        // view has no ViewGroup parent.
        val parentView = view?.parent as? ViewGroup
        parentView?.let {
            val containerId = it.id
            fragment.setTargetFragment(targetFragment, requestCode)
            fragmentManager!!.beginTransaction()
                    .replace(containerId, fragment, fragment::class.java.simpleName)
                    .addToBackStack(fragment::class.java.simpleName)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commitAllowingStateLoss()
        }
    }

    protected fun restoreTargetFragment(tag: String, targetFragment: Fragment, requestCode: Int) {
        fragmentManager!!.findFragmentByTag(tag)?.let {
            it.setTargetFragment(targetFragment, requestCode)
        }
    }

    protected fun setResult(resultCode: Int, data: Intent) {
        targetFragment?.onActivityResult(targetRequestCode, resultCode, data)
    }

    open fun trackEvent(event: Event?) {
        if (context != null && event != null) {
            event.track(context!!)
        }
    }

    open fun trackEvent(event: Event?, properties: Properties) {
        if (context != null && event != null) {
            event.track(context!!, properties)
        }
    }

    protected fun getApp() = context?.applicationContext as? App

    /** The same as getApp(), for the callers that read it as a property. */
    @get:JvmName("app")
    protected val app get() = getApp()

    protected val baseActivity get() = activity as? BaseActivity

    /**
     * Without a Screen, the class name is used with "Fragment" replaced by "Screen", e.g.
     * SettingsFragment becomes SettingsScreen.
     */
    fun getScreenKey(): String = getScreen()?.key ?: this::class.java.simpleName.replace("Fragment", "Screen")

    open fun getScreen(): Screen? = null

    open fun getScreenSuffix(): String? = null

    protected open fun getScreenProperties(): Properties? = null
}
