/*
 * Keeps a launch count, a significant-event count, the time of the first counted launch and a stop
 * flag in a private SharedPreferences file. After every counted launch or event it checks whether
 * the prompt is due. The prompt is an AlertDialogFragment whose click listener writes the user's
 * answer back into the same file. Once the stop flag is set, nothing more is counted and isDue
 * returns false.
 */
package io.moj.mobile.android.motion.ui.shared

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.fragment.app.FragmentManager
import io.moj.mobile.android.motion.R

/**
 * Asks the user to rate the app in the store, once the app has been used enough: at least
 * [LAUNCHES_UNTIL_PROMPT] launches over [DAYS_UNTIL_PROMPT] days, with [EVENTS_UNTIL_PROMPT]
 * significant events (trips looked at or completed). "Later" starts the count over, "No, thanks"
 * and "Rate now" end the asking.
 */
class AppRaterDialogHelper {

    /** Counts a launch of the app (and dates the first one). */
    fun appLaunched(context: Context, fragmentManager: FragmentManager?) {
        val prefs = prefs(context)
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) return
        // The launch count and, on the first launch, its time go into one editor, so they are
        // applied together. A stored time of 0 means no launch has been dated yet.
        val editor = prefs.edit().putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1)
        if (prefs.getLong(KEY_FIRST_LAUNCH, 0L) == 0L) {
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
        }
        editor.apply()
        showIfDue(context, fragmentManager)
    }

    /** Counts a look at a trip's details. */
    fun tripDetailView(context: Context, fragmentManager: FragmentManager?) = significantEvent(context, fragmentManager)

    /** Counts a completed trip opened from its notification. */
    fun newCompletedTrip(context: Context, fragmentManager: FragmentManager?) = significantEvent(context, fragmentManager)

    private fun significantEvent(context: Context, fragmentManager: FragmentManager?) {
        val prefs = prefs(context)
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) return
        // Events are counted separately from launches, and both counts must reach their
        // thresholds.
        prefs.edit().putInt(KEY_EVENT_COUNT, prefs.getInt(KEY_EVENT_COUNT, 0) + 1).apply()
        showIfDue(context, fragmentManager)
    }

    private fun showIfDue(context: Context, fragmentManager: FragmentManager?) {
        if (!isDue(prefs(context), System.currentTimeMillis())) return
        // The prompt is skipped for now when there is no manager, or when the manager has already
        // saved its state, since showing a dialog fragment then would throw. The counts are kept,
        // so the prompt is tried again at the next launch or event.
        val fm = fragmentManager?.takeUnless { it.isStateSaved } ?: return
        // A prompt already shown under this tag prevents a second one when launches and events
        // arrive close together.
        if (fm.findFragmentByTag(TAG_DIALOG) != null) return
        // The answer handler gets the application context, which stays valid after the activity
        // that showed the dialog is gone.
        val appContext = context.applicationContext
        AlertDialogFragment.Builder(context)
            .title(R.string.app_rater_title, context.getString(R.string.app_name))
            .message(R.string.app_rater_message)
            .positiveButton(R.string.app_rater_rate)
            .neutralButton(R.string.app_rater_later)
            .negativeButton(R.string.app_rater_never)
            .build()
            .apply {
                setOnClickListener(DialogInterface.OnClickListener { _, which -> onAnswer(appContext, which) })
                show(fm, TAG_DIALOG)
            }
    }

    private fun onAnswer(context: Context, which: Int) {
        val prefs = prefs(context)
        // which is the DialogInterface button constant passed on by AlertDialogFragment.onClick.
        // Any other button, here the neutral "later" one, restarts the wait: both counts go to 0
        // and the first launch is dated now, so all three thresholds must be met again from this
        // moment.
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply()
                openStore(context)
            }
            // Declining only sets the stop flag. The counts remain, but isDue never reads them
            // while the flag is set.
            DialogInterface.BUTTON_NEGATIVE -> prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply()
            else -> prefs.edit()
                .putInt(KEY_LAUNCH_COUNT, 0)
                .putInt(KEY_EVENT_COUNT, 0)
                .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
                .apply()
        }
    }

    private fun openStore(context: Context) {
        val packageName = context.packageName
        // The market: scheme is tried first. When no installed app handles it, the
        // ActivityNotFoundException leads to the same page on the Play Store website.
        // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an activity,
        // starts it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    companion object {
        const val LAUNCHES_UNTIL_PROMPT = 5
        const val DAYS_UNTIL_PROMPT = 3
        const val EVENTS_UNTIL_PROMPT = 3

        private const val PREFS_NAME = "app_rater"
        private const val KEY_DONT_SHOW_AGAIN = "dont_show_again"
        private const val KEY_LAUNCH_COUNT = "launch_count"
        private const val KEY_EVENT_COUNT = "event_count"
        private const val KEY_FIRST_LAUNCH = "first_launch"
        private const val TAG_DIALOG = "TAG_APP_RATER_DIALOG"
        private const val DAY_MILLIS = 24L * 60 * 60 * 1000

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * Example: after 5 launches and 3 events with a first launch 2 days ago, 2 × 86,400,000 ms
         * is less than the 259,200,000 ms of 3 days, so the prompt waits; a day later it is due. A
         * first launch of 0 was never recorded, so the prompt is not due.
         */
        internal fun isDue(prefs: SharedPreferences, now: Long): Boolean {
            if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) return false
            val firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0L)
            return prefs.getInt(KEY_LAUNCH_COUNT, 0) >= LAUNCHES_UNTIL_PROMPT &&
                prefs.getInt(KEY_EVENT_COUNT, 0) >= EVENTS_UNTIL_PROMPT &&
                firstLaunch > 0L && now - firstLaunch >= DAYS_UNTIL_PROMPT * DAY_MILLIS
        }
    }
}
