/*
 * Collects export settings and sends a single request so the server e-mails the user's trips as
 * CSV or PDF. The chosen dates, unit and car ids live in this fragment's fields, which outlast the
 * view, and are pushed to the presenter. The presenter reports the user's taps back through its
 * Listener. Cars come from a loader and are narrowed to vehicles. The date pickers return through
 * onActivityResult as target fragments. The export callback holds the fragment weakly, and the
 * outcome is a sent dialog, the server's error text, or a network error.
 */
package io.moj.mobile.android.motion.ui.settings.tripexport

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import io.moj.java.sdk.model.response.MessageResponse
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.MeasurementUnit
import io.moj.mobile.android.motion.data.model.TripExportRequest
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.android.motion.ui.shared.DatePickerDialogFragment
import io.moj.mobile.android.motion.util.ErrorUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.module.utility.android.common.TimeUtils
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response
import java.lang.ref.WeakReference

/**
 * Exports the user's trips by e-mail, as CSV or PDF: a date range (a month back to today at first)
 * or the full history, the cars (all at first) and the units (the user's at first).
 */
class SettingsExportTripFragment : SettingsFragment(), SettingsExportTripPresenter.Listener,
    AssetDeviceMapLoaderCallbacks.Listener {

    override val titleResId: Int
        get() = R.string.settings_account_export_trip

    /**
     * Null between onDestroyView and the next onCreateView, so updates made through ?. are dropped
     * while there is no view. onCreateView pushes every current field back to the new presenter.
     */
    private var presenter: SettingsExportTripPresenter? = null

    private var assets: List<Asset> = emptyList()
    /**
     * Null until the first load. After that it is never empty as long as any vehicle has an id.
     */
    private var selectedVehicleIds: List<String>? = null
    /**
     * Both timestamps are in milliseconds. onCreate sets them to midnight one month back and to
     * the end of today.
     */
    private var startTimestamp: Long = 0L
    private var endTimestamp: Long = 0L
    private var unit: MeasurementUnit? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val today = TimeUtils.getEndOfToday()
        endTimestamp = today.millis
        startTimestamp = today.minusMonths(1).withTimeAtStartOfDay().millis
        // May be null; export sends METRIC in that case.
        unit = MeasurementUnit.fromKey(Preference.MEASUREMENT_UNIT.getValue(requireContext()))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings_export_trip, container, false)
        presenter = SettingsExportTripPresenter(view).also {
            it.setListener(this)
            it.setStartDate(startTimestamp)
            it.setEndDate(endTimestamp)
            it.setUnit(unit)
            it.setAssetList(assets, selectedVehicleIds)
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loaderManager.initLoader(LOADER_ID_ASSETS, Bundle.EMPTY, AssetDeviceMapLoaderCallbacks.newInstance(requireContext(), this))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter = null
    }

    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        // A null map leaves no cars.
        assets = assetDeviceMap?.assets.orEmpty().filter { it.isVehicle }
        // Examples: chosen [a, b] with loaded ids [b, c] keeps [b]. Chosen [a] with loaded ids [b,
        // c] gives [b, c]. The first load, while the choice is still null, chooses every car.
        val ids = assets.mapNotNull { it.id }
        // Cars that are gone drop out of the choice; with none left, all are chosen again.
        selectedVehicleIds = selectedVehicleIds?.filter { it in ids }?.takeIf { it.isNotEmpty() } ?: ids
        presenter?.setAssetList(assets, selectedVehicleIds)
    }

    //region presenter

    override fun onFullHistoryToggled(isChecked: Boolean) {
    }

    override fun onStartDateClicked(startDateTimestamp: Long) {
        // The start can go back as far as the epoch but never past the chosen end.
        showDatePicker(R.string.settings_export_start_date, startDateTimestamp, 0L..endTimestamp, REQUEST_CODE_START_DATE)
    }

    override fun onEndDateClicked(endDateTimestamp: Long) {
        // The end can't be before the chosen start or after today.
        showDatePicker(R.string.settings_export_end_date, endDateTimestamp, startTimestamp..TimeUtils.getEndOfToday().millis, REQUEST_CODE_END_DATE)
    }

    override fun onUnitsClicked(unit: MeasurementUnit?) {
        val context = context ?: return
        // indexOf gives -1 for a null unit, so no item starts checked.
        val units = MeasurementUnit.values()
        AlertDialog.Builder(context)
            .setTitle(R.string.settings_export_units)
            .setSingleChoiceItems(units.map { getString(it.resId) }.toTypedArray(), units.indexOf(unit)) { dialog, which ->
                this.unit = units[which]
                presenter?.setUnit(this.unit)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onCarsClicked() {
        val context = context ?: return
        val names = assets.map { VehicleUtils.normalizeVehicleName(context, it.vehicle?.vehicle) }.toTypedArray()
        // The dialog changes checked in place, and Save reads it; Cancel discards the changes.
        val checked = assets.map { selectedVehicleIds?.contains(it.id) == true }.toBooleanArray()
        AlertDialog.Builder(context)
            .setTitle(R.string.settings_export_cars)
            .setMultiChoiceItems(names, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(R.string.save) { _, _ ->
                val chosen = assets.filterIndexed { index, _ -> checked[index] }.mapNotNull { it.id }
                // At least one car is always exported.
                if (chosen.isNotEmpty()) {
                    selectedVehicleIds = chosen
                    presenter?.setAssetList(assets, selectedVehicleIds)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onSendAsCsvClicked(startDateTimestamp: Long, endDateTimestamp: Long, unit: MeasurementUnit?) =
        export(TripExportRequest.FORMAT_CSV, startDateTimestamp, endDateTimestamp, unit)

    override fun onSendAsPdfClicked(startDateTimestamp: Long, endDateTimestamp: Long, unit: MeasurementUnit?) =
        export(TripExportRequest.FORMAT_PDF, startDateTimestamp, endDateTimestamp, unit)

    //endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both pickers return here, and the request code tells the start from the end.
        if (resultCode != Activity.RESULT_OK) return
        val date = DatePickerDialogFragment.getDate(data) ?: return
        when (requestCode) {
            REQUEST_CODE_START_DATE -> {
                // The start snaps to midnight of the picked day.
                startTimestamp = TimeUtils.getBeginningOfDay(date.time)
                presenter?.setStartDate(startTimestamp)
            }
            // The beginning of the day plus 86,400,000 ms, minus 1, is the last millisecond of
            // that day; a pick at noon gives 23:59:59.999 of the same day.
            REQUEST_CODE_END_DATE -> {
                // The whole last day counts.
                endTimestamp = TimeUtils.getBeginningOfDay(date.time) + DAY_MILLIS - 1
                presenter?.setEndDate(endTimestamp)
            }
        }
    }

    private fun showDatePicker(titleRes: Int, timestamp: Long, range: LongRange, requestCode: Int) {
        DatePickerDialogFragment.newInstance(getString(titleRes), timestamp, range).also {
            // setTargetFragment sends the picker's result to this fragment's onActivityResult with
            // this request code.
            it.setTargetFragment(this, requestCode)
            it.show(parentFragmentManager, DatePickerDialogFragment.TAG)
        }
    }

    /**
     * The presenter hands the end of today as the range's end (0 and 0 for the full history); a
     * chosen end date earlier than today narrows it.
     */
    private fun export(format: String, startDateTimestamp: Long, endDateTimestamp: Long, unit: MeasurementUnit?) {
        trackEvent(Event.ACCOUNT_EXPORT_TRIP_HISTORY_TAPPED)
        val context = context ?: return
        val userId = Preference.PRIMARY_USER.getValue(context) ?: return
        // Example: the presenter passes the end of today and the chosen end is yesterday at
        // 23:59:59.999, so yesterday's value is sent. A 0 stays 0 for the full history.
        val end = if (endDateTimestamp == 0L) 0L else minOf(endDateTimestamp, endTimestamp)
        val request = TripExportRequest(
            VehicleIds = selectedVehicleIds,
            StartTimestamp = startDateTimestamp,
            EndTimestamp = end,
            Format = format,
            Unit = (unit ?: MeasurementUnit.METRIC).key
        )
        // A missing user id or API client ends here with no request, after the tap has already
        // been tracked.
        val call = get<MojioClient>().motionApi?.exportTrips(userId, request) ?: return
        dialogHelper?.showProgress(R.string.settings_export_sending)
        call.enqueue(ExportCallback(this))
    }

    private fun onExported(response: Response<MessageResponse>?) {
        dialogHelper?.dismissProgress()
        val context = context ?: return
        // A 2xx status shows the sent dialog. Any other status shows the server's error text when
        // ErrorUtils finds one, or else error_unknown. A null response means the call itself
        // failed.
        if (response != null && response.isSuccessful) {
            AlertDialog.Builder(context)
                .setTitle(R.string.settings_export_sent_title)
                .setMessage(R.string.settings_export_sent_message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        } else if (response != null) {
            val messageRes = ErrorUtils.getErrorResId(get<Gson>(), response, R.string.error_unknown)
            dialogHelper?.showErrorMessageDialog(R.string.settings_export_error_title, getString(messageRes), true)
        } else {
            dialogHelper?.showNetworkError(true)
        }
    }

    private class ExportCallback(parent: SettingsExportTripFragment) :
        LoggingCallback<MessageResponse>(parent.context, SettingsExportTripFragment::class.java.simpleName) {

        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<MessageResponse>, response: Response<MessageResponse>) {
            // onExported dismisses the progress first and then returns early if the fragment has
            // no context.
            parentRef.get()?.onExported(response)
        }

        override fun onCallbackFailure(call: Call<MessageResponse>, t: Throwable) {
            parentRef.get()?.onExported(null)
        }
    }

    companion object {
        private const val LOADER_ID_ASSETS = 0
        private const val REQUEST_CODE_START_DATE = 1
        private const val REQUEST_CODE_END_DATE = 2
        /**
         * 86,400,000 ms; daylight-saving days are not adjusted for.
         */
        private const val DAY_MILLIS = 24L * 60 * 60 * 1000

        fun newInstance(): SettingsExportTripFragment = SettingsExportTripFragment()
    }
}
