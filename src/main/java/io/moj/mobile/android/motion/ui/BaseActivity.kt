package io.moj.mobile.android.motion.ui

import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event

/**
 * Base of the app's activities: the app theme, fragment transactions into a container, the back
 * button (the shown fragment is asked first), analytics, whether the screen is in the foreground,
 * and the display cutout's top inset.
 */
abstract class BaseActivity : AppCompatActivity() {

    val app: App
        get() = application as App

    /**
     * Tracked when the back button leaves this screen (after the fragment let it through); null
     * tracks nothing.
     */
    protected open val backTappedEvent: Event?
        get() = null

    /**
     * The style set before the content is built: a style resource id (an Int), or null to keep the
     * theme the manifest gives the activity (as a translucent or dialog screen needs).
     */
    protected open fun getThemeRes(): Any? = R.style.BrandTheme_Branded

    /**
     * The height of the display cutout at the top of the screen, which screens drawing under the
     * status bar add to their top padding. 0 without a cutout, before the window is attached, and
     * below Android 9.
     */
    val cutoutTopPadding: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window?.decorView?.rootWindowInsets?.displayCutout?.safeInsetTop ?: 0
        } else {
            0
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        (getThemeRes() as? Int)?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
    }

    /**
     * The fragment the screen shows in its main container, asked first when back is pressed.
     * Screens with such a fragment override this; by default there is none.
     */
    open fun getFragment(): BaseFragment? = null

    /**
     * The fragment consumes the back press by returning true from its onBackPressed. Otherwise the
     * screen's back event is tracked and the default handling runs (pop the back stack, or close).
     */
    override fun onBackPressed() {
        if (getFragment()?.onBackPressed() == true) return
        backTappedEvent?.let { trackEvent(it) }
        super.onBackPressed()
    }

    /**
     * True while the screen is in the foreground (resumed). Work that finishes while the user is
     * elsewhere, or after the screen closed, checks this before opening another screen.
     */
    fun isActive(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    open fun trackEvent(event: Event?) {
        event?.track(this)
    }

    /**
     * Shows [fragment] in the container [containerViewId] in place of whatever it holds, tagged
     * with the fragment's simple class name (how a screen finds it again by tag).
     *
     * @param addToBackStack back returns to the fragment shown before.
     * @param allowStateLoss commits even after the activity saved its state (for calls from
     * callbacks that may arrive late); otherwise such a commit throws.
     * @param isAnimated the fragments cross-fade.
     * @param showProgress a progress indicator covers the container until the fragment's view is
     * created (only in a FrameLayout container).
     */
    fun addFragment(
        containerViewId: Int,
        fragment: Fragment,
        addToBackStack: Boolean = false,
        allowStateLoss: Boolean = false,
        isAnimated: Boolean = true,
        showProgress: Boolean = false
    ) {
        val tag = fragment::class.java.simpleName
        val transaction = supportFragmentManager.beginTransaction()
        if (isAnimated) {
            transaction.setCustomAnimations(
                android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out
            )
        } else {
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        }
        transaction.replace(containerViewId, fragment, tag)
        if (addToBackStack) transaction.addToBackStack(tag)
        if (showProgress) showProgressUntilViewCreated(containerViewId, fragment)
        if (allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
    }

    private fun showProgressUntilViewCreated(containerViewId: Int, fragment: Fragment) {
        val container = findViewById<View>(containerViewId) as? FrameLayout ?: return
        val progress = ProgressBar(this).apply { isIndeterminate = true }
        container.addView(progress, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f === fragment) done(fm)
            }

            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                if (f === fragment) done(fm)
            }

            private fun done(fm: FragmentManager) {
                fm.unregisterFragmentLifecycleCallbacks(this)
                container.removeView(progress)
            }
        }, false)
    }
}
