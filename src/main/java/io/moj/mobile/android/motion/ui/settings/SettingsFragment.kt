/*
 * Keeps the hosting activity's title and action-bar subtitle in step with the visible settings
 * screen. The title is read from titleResId and re-applied in onResume. The subtitle is written to
 * the action bar each time it is assigned, saved to the instance bundle, and restored in
 * onActivityCreated. DismissProgressRunnable lets a posted task dismiss this fragment's progress
 * dialog without keeping the fragment alive.
 */
package io.moj.mobile.android.motion.ui.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import java.lang.ref.WeakReference

abstract class SettingsFragment : BaseFragment() {

    /**
     * Each assignment also pushes the value to the action bar at once, and null clears the shown
     * subtitle.
     */
    protected var subtitle: String? = null
        set(value) {
            field = value
            setSubtitle(value)
        }

    /**
     * The cast throws when the fragment is detached or hosted by any other activity type.
     */
    protected val settingsActivity: SettingsActivity
        get() = activity as SettingsActivity

    // Reading resolves the title from titleResId; writing stores the value and applies it to the activity
    protected var title: String? = null
        get() {
            // A resource id of 0 means no title, so the getter yields null and onResume leaves the
            // activity title as it is.
            val titleResId = titleResId.takeIf { it != 0 }
            return if (titleResId != null) getString(titleResId) else null
        }
        set(value) {
            field = value
            field?.let {
                activity?.title = it
            }
        }

    abstract val titleResId: Int

    override fun onResume() {
        super.onResume()

        title?.let {
            activity?.title = it
        }

        // Re-applied on each resume so the action bar shows this fragment's stored subtitle,
        // including one restored from the bundle.
        setSubtitle(subtitle)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(EXTRA_SUBTITLE, subtitle)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (savedInstanceState != null) {
            // Goes through the property setter, so the restored value is also shown right away.
            this.subtitle = savedInstanceState.getString(EXTRA_SUBTITLE)
        }
    }

    /**
     * Does nothing if the host is not an AppCompatActivity or has no support action bar.
     */
    fun setSubtitle(subtitle: CharSequence?) {
        (activity as? AppCompatActivity)?.supportActionBar?.subtitle = subtitle
    }

    class DismissProgressRunnable(parent: SettingsFragment) : Runnable {

        /**
         * Held weakly, so the fragment can be collected while the runnable is pending, and run
         * then does nothing.
         */
        private val parentRef = WeakReference<SettingsFragment>(parent)

        override fun run() {
            parentRef.get()?.let {
                it.dialogHelper?.dismissProgress()
            }
        }
    }

    companion object {

        private const val EXTRA_SUBTITLE = "EXTRA_SUBTITLE"
    }
}
