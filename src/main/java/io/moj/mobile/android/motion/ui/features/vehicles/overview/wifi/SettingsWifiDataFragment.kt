/*
 * onResume asks the server for the usage of the mojio id in the arguments, every time the screen
 * resumes. The callback hands the body, or null, to onUsageLoaded. That method stores the result
 * and the failed flag, then calls show to render from those fields. onCreateView also calls show,
 * so a recreated view shows the last result. The views sit in nullable fields that are cleared in
 * onDestroyView, so a late response writes into nothing.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.wifi

import android.os.Bundle
import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.model.WifiUsageStatistics
import io.moj.mobile.android.motion.ui.featureNavigation.SettingsWiFiDataFragmentFeatureNavigator
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response
import java.lang.ref.WeakReference

/**
 * The data the device's hotspot used and has left in the current billing period, read from the
 * server each time the screen opens. SettingsActivity builds it by name (settings_wifi_data_fragment_
 * entry_point_class_name) with SettingsWiFiDataFragmentFeatureNavigator's arguments.
 */
class SettingsWifiDataFragment : SettingsFragment() {

    override val titleResId: Int
        get() = R.string.settings_wifi_data_usage

    /**
     * The last successful result. It survives view recreation.
     */
    private var usage: WifiUsageStatistics? = null
    /**
     * Separates not loaded yet (blank text) from loaded and failed (the unavailable text). Before
     * the first answer both fields are at their defaults, so the screen is blank.
     */
    private var failed = false

    /**
     * Nullable so they can be dropped in onDestroyView.
     */
    private var progressBar: ProgressBar? = null
    private var usedTextView: TextView? = null
    private var remainingTextView: TextView? = null
    private var updatedTextView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings_wifi_data, container, false)
        progressBar = view.findViewById(R.id.progress_wifi_data)
        usedTextView = view.findViewById(R.id.txt_wifi_data_used)
        remainingTextView = view.findViewById(R.id.txt_wifi_data_remaining)
        updatedTextView = view.findViewById(R.id.txt_wifi_data_updated)
        show()
        return view
    }

    override fun onResume() {
        super.onResume()
        // A missing id is handled like a failed request.
        val mojioId = arguments?.getString(SettingsWiFiDataFragmentFeatureNavigator.ARG_MOJIO_ID) ?: run {
            onUsageLoaded(null)
            return
        }
        // If motionApi is null, nothing is sent and the screen stays as it is.
        get<MojioClient>().motionApi?.getWifiUsage(mojioId)?.enqueue(UsageCallback(this))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        progressBar = null
        usedTextView = null
        remainingTextView = null
        updatedTextView = null
    }

    private fun onUsageLoaded(usage: WifiUsageStatistics?) {
        this.usage = usage
        failed = usage == null
        show()
    }

    private fun show() {
        // Nothing is drawn while the fragment is detached.
        val context = context ?: return
        val usage = usage
        if (usage == null) {
            // Only the updated line changes here. The bar and the amounts keep whatever they last
            // showed.
            updatedTextView?.text = if (failed) getString(R.string.settings_wifi_data_unavailable) else ""
            return
        }
        val total = usage.bytesUsed + usage.bytesRemaining
        // For example, 300 used and 700 remaining make 1000 in total, giving 30. One used of three
        // in total gives 33, because the division truncates. A zero total gives 0 rather than
        // dividing by zero.
        progressBar?.progress = if (total > 0) (usage.bytesUsed * 100 / total).toInt() else 0
        // Formatter turns the byte counts into short, locale-aware sizes.
        usedTextView?.text = Formatter.formatShortFileSize(context, usage.bytesUsed)
        remainingTextView?.text = Formatter.formatShortFileSize(context, usage.bytesRemaining)
        // With no timestamp the line is blank. Otherwise its time in millis is formatted with both
        // date and time.
        updatedTextView?.text = usage.timestamp?.let {
            getString(R.string.settings_wifi_data_updated,
                DateUtils.formatDateTime(context, it.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME))
        } ?: ""
    }

    private class UsageCallback(parent: SettingsWifiDataFragment) :
        LoggingCallback<WifiUsageStatistics>(parent.context, SettingsWifiDataFragment::class.java.simpleName) {

        /**
         * The weak reference lets the fragment be collected while the request is in flight. If it
         * has been collected, the result is dropped.
         */
        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<WifiUsageStatistics>, response: Response<WifiUsageStatistics>) {
            // Any response that is not successful counts as a failure, the same as no response at
            // all.
            parentRef.get()?.onUsageLoaded(if (response.isSuccessful) response.body() else null)
        }

        override fun onCallbackFailure(call: Call<WifiUsageStatistics>, t: Throwable) {
            // A transport failure also sets failed, so the unavailable text is shown.
            parentRef.get()?.onUsageLoaded(null)
        }
    }
}
