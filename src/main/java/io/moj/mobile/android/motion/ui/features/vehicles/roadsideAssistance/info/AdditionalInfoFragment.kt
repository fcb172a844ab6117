/*
 * A fragment lets the user check and edit the extra details of a roadside assistance request
 * (mobile phone, vehicle make, model, year and colour) before moving on. It reads the
 * AllstateRequest from its arguments and hands the view to AdditionalInfoPresenter, which reports
 * row clicks back through the listener interfaces. When the view is created it fetches the year
 * and make lists from FuelAPI. Each click records the row and its position, then opens a dialog
 * aimed back at this fragment with a request code. onActivityResult writes the chosen value into
 * the shared request and refreshes the row. Next writes the request back into the arguments and
 * passes it to the activity.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.info

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import com.google.android.gms.maps.model.LatLng
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.model.AssetColor
import io.moj.mobile.android.motion.data.model.allstate.AllstateRequest
import io.moj.mobile.android.motion.data.model.allstate.AllstateTowAddress
import io.moj.mobile.android.motion.data.model.fuelapi.Make
import io.moj.mobile.android.motion.data.model.fuelapi.Model
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.BaseAllstateExitFragment
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment
import io.moj.mobile.android.motion.ui.shared.SingleChoicePickerDialog
import io.moj.mobile.module.utility.android.extension.getTAG
import io.moj.mobile.module.utility.android.os.ResourceUtils
import io.moj.mobile.module.utility.android.validation.PhoneUtils
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response
import java.lang.ref.WeakReference

/**
 * Acts as both the adapter's click listener and the presenter's listener, so row taps and the Next
 * button both land here.
 */
class AdditionalInfoFragment : BaseAllstateExitFragment(),
    AdditionalInfoAdapter.ClickListener, AdditionalInfoPresenter.AdditionalInfoClickListener {

    companion object {
        val TAG: String = AdditionalInfoFragment::class.java.simpleName

        /**
         * Each request code is matched in onActivityResult to route a dialog result to the right
         * field, so the codes must stay distinct.
         */
        private const val REQUEST_CODE_EDIT_PHONE = 0
        private const val REQUEST_CODE_EDIT_MAKE = 1
        private const val REQUEST_CODE_EDIT_MODEL = 2
        private const val REQUEST_CODE_CAR_YEAR = 3
        private const val REQUEST_CODE_CAR_COLOR = 4

        /**
         * onResume passes these same tag and code pairs to restoreTargetFragment, so each tag must
         * stay in step with the show call that uses it.
         */
        private const val TAG_MAKE_DIALOG = "TAG_MAKE_DIALOG"
        private const val TAG_MODEL_DIALOG = "TAG_MODEL_DIALOG"
        private const val TAG_YEAR_DIALOG = "TAG_YEAR_DIALOG"
        private const val TAG_COLOR_DIALOG = "TAG_COLOR_DIALOG"
        private const val TAG_MODELS_NOT_FOUND = "TAG_MODELS_NOT_FOUND"

        private const val ARG_ALLSTATE_REQUEST = "ARG_ALLSTATE_REQUEST"
        private const val ARG_ALLSTATE_TOW_ADDRESS = "ARG_ALLSTATE_TOW_ADDRESS"

        /**
         * Only the request is needed by onCreate; the tow address may be null and is just carried
         * through to onCarInfoProvided.
         */
        fun newArguments(
            allstateRequest: AllstateRequest,
            allstateTowAddress: AllstateTowAddress?
        ) = Bundle().apply {
            putParcelable(ARG_ALLSTATE_REQUEST, allstateRequest)
            putParcelable(ARG_ALLSTATE_TOW_ADDRESS, allstateTowAddress)
        }

        fun newInstance(
            allstateRequest: AllstateRequest,
            allstateTowAddress: AllstateTowAddress?
        ) = AdditionalInfoFragment().apply {
            arguments = newArguments(allstateRequest, allstateTowAddress)
        }

        private const val EMPTY_STR = ""
    }

    @StringRes
    override fun getTitleResId() =
        R.string.roadside_assistance_additional_info_title

    /**
     * Assigned in onCreateView; every notifyAdapter call, including those from the FuelAPI
     * callbacks started in onViewCreated, relies on it being set first.
     */
    private lateinit var additionalInfoPresenter: AdditionalInfoPresenter

    /**
     * Mutated in place by every selection handler and callback, so all edits build up on this one
     * object until Next is pressed.
     */
    private var allstateRequest: AllstateRequest? = null
    private var vehicleLocation: LatLng? = null

    private var vehicle: VehiclesStorage.Vehicle? = null

    // From FuelAPI
    private var makes: List<Make>? = null
    private var models: List<Model>? = null
    private var years: List<String>? = null

    /**
     * Adapter position of the last clicked row, kept at -1 until a row is tapped; onActivityResult
     * uses it to refresh only that row.
     */
    private var position = -1

    // Track current editable Item
    private var currentChangeableItem: AdditionalInfoAdapter.Item.ContentItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        allstateRequest = arguments?.getParcelable(ARG_ALLSTATE_REQUEST)
        // The not-null assertion means the fragment must be built with an ARG_ALLSTATE_REQUEST
        // argument, as newInstance does.
        vehicleLocation = allstateRequest!!.vehicleLocation?.latLng
        vehicle = VehiclesStorage.getVehicle(allstateRequest?.vehicleId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings_roadside_assistance_info, container, false)
        // The presenter gets the same request instance, so the edits made here show up when it
        // refreshes its adapter.
        additionalInfoPresenter = AdditionalInfoPresenter(view, allstateRequest, this@AdditionalInfoFragment)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Years and makes load in parallel; neither picker opens until its list has arrived, since
        // the click handlers do nothing while the list is null.
        get<MojioClient>().fuelApi?.years()?.enqueue(OnGetYearsCallback(this))
        get<MojioClient>().fuelApi?.makes()?.enqueue(OnGetMakesCallback(this))
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, covering dialogs still showing after the fragment is recreated;
        // the phone dialog is not part of this set.
        restoreTargetFragment(TAG_MAKE_DIALOG, this, REQUEST_CODE_EDIT_MAKE)
        restoreTargetFragment(TAG_MODEL_DIALOG, this, REQUEST_CODE_EDIT_MODEL)
        restoreTargetFragment(TAG_YEAR_DIALOG, this, REQUEST_CODE_CAR_YEAR)
        restoreTargetFragment(TAG_COLOR_DIALOG, this, REQUEST_CODE_CAR_COLOR)
    }

    override fun onNextClicked() {

        // Falls back to the default colour key when the user never picked one, so the service
        // request always carries a colour.
        allstateRequest?.serviceRequestInfo?.color =
            allstateRequest?.serviceRequestInfo?.color ?: AssetColor.DEFAULT.key

        // Update model in bundle
        arguments?.putParcelable(ARG_ALLSTATE_REQUEST, allstateRequest)

        // The tow address is read back from the arguments unchanged, as it may be null.
        if (allstateRequest != null) {
            allstateActivity?.onCarInfoProvided(
                allstateRequest!!, arguments?.getParcelable(ARG_ALLSTATE_TOW_ADDRESS)
            )
        }
    }

    override fun onPhoneItemClicked(item: AdditionalInfoAdapter.Item.ContentItem, position: Int) {
        this@AdditionalInfoFragment.position = position
        currentChangeableItem = item
        // Stored numbers are shown in a friendly local format for editing; a row with no value
        // opens the dialog empty.
        onPhoneClicked(
            if (item.value == null) EMPTY_STR
            else PhoneUtils.formatFriendly(item.value!!, ResourceUtils.getLocale(context), false)
        )
    }

    override fun onMakeItemClicked(item: AdditionalInfoAdapter.Item.ContentItem, position: Int) {
        this@AdditionalInfoFragment.position = position
        currentChangeableItem = item
        // Position and row are saved before the dialog opens because the result arrives later in
        // onActivityResult, which reads them back.
        onMakeClicked(item.value ?: EMPTY_STR)
    }

    override fun onModelItemClicked(item: AdditionalInfoAdapter.Item.ContentItem, position: Int) {
        this@AdditionalInfoFragment.position = position
        currentChangeableItem = item
        onModelClicked(item.value ?: EMPTY_STR)
    }

    override fun onYearItemClicked(item: AdditionalInfoAdapter.Item.ContentItem, position: Int) {
        this@AdditionalInfoFragment.position = position
        currentChangeableItem = item
        onYearClicked()
    }

    override fun onColorItemClicked(item: AdditionalInfoAdapter.Item.ContentItem, position: Int) {
        this@AdditionalInfoFragment.position = position
        currentChangeableItem = item
        onColorClicked()
    }

    private fun onPhoneClicked(phoneNumber: String) {
        // Phone input type brings up the numeric keyboard; the text comes back under the
        // RESULT_TEXT extra with REQUEST_CODE_EDIT_PHONE.
        val dialog = EditTextDialogFragment.Builder(requireContext())
            .title(R.string.roadside_assistance_additional_info_mobile_title)
            .text(phoneNumber)
            .positiveButton(R.string.save)
            .negativeButton(R.string.cancel)
            .autoDismiss(true)
            .inputType(InputType.TYPE_CLASS_PHONE)
            .target(this, REQUEST_CODE_EDIT_PHONE)
        dialog.show(requireFragmentManager(), EditTextDialogFragment.TAG)
    }

    private fun onMakeClicked(make: String) {
        // Makes with a null name are dropped and the rest sorted A to Z; the current make is
        // passed so the picker can preselect it.
        makes?.run {
            SingleChoicePickerDialog.newInstance(
                getString(R.string.car_image_picker_hint),
                this.filter { it.name != null }.map { it.name!! }.sorted(),
                make,
                R.string.car_image_picker_make_label
            ).apply {

                setTargetFragment(this@AdditionalInfoFragment, REQUEST_CODE_EDIT_MAKE)
                show(this@AdditionalInfoFragment.requireFragmentManager(), TAG_MAKE_DIALOG)
            }
        }
    }

    private fun onModelClicked(model: String) {
        // Models are fetched per make id, so if no make is chosen or it is not in the loaded list
        // the method returns before showing progress.
        val makeId = makes?.firstOrNull { it.name == allstateRequest?.make }?.id ?: return
        // The progress indicator stays up until OnGetModelsCallback dismisses it on any response
        // or failure.
        dialogHelper?.showProgress(R.string.loading)

        getApp()?.get<MojioClient>()
            ?.fuelApi
            ?.models(makeId)
            ?.enqueue(OnGetModelsCallback(this@AdditionalInfoFragment, false))
    }

    private fun onYearClicked() {

        // Empty entries are removed and years sorted newest first as strings, e.g. "2021", "2020",
        // "2019", which works because years share a digit count.
        years?.run {
            SingleChoicePickerDialog.newInstance(
                getString(R.string.car_image_picker_hint),
                this.filter { it.isNotEmpty() }.sortedDescending(),
                allstateRequest?.year?.toString(),
                R.string.car_image_picker_year_label
            ).apply {
                setTargetFragment(this@AdditionalInfoFragment, REQUEST_CODE_CAR_YEAR)
                show(this@AdditionalInfoFragment.requireFragmentManager(), TAG_YEAR_DIALOG)
            }
        }
    }

    private fun onColorClicked() {
        // Colour needs no prior FuelAPI data, so this picker opens at once with the current
        // colour.
        AllstateColorFragment.newInstance(allstateRequest?.color).apply {
            setTargetFragment(this@AdditionalInfoFragment, REQUEST_CODE_CAR_COLOR)
            show(this@AdditionalInfoFragment.requireFragmentManager(), TAG_COLOR_DIALOG)
        }
    }

    private fun onMakeSelected(selection: String?) {
        // A model only makes sense for its make, so switching make, say from "Ford" to "Honda",
        // clears the model, while picking "Ford" again keeps it.
        if (allstateRequest?.make != selection)
            allstateRequest?.model = null
        allstateRequest?.make = selection
        additionalInfoPresenter.notifyAdapter()
    }

    private fun onModelSelected(selection: String?) {
        allstateRequest?.model = selection
        additionalInfoPresenter.notifyAdapter()
    }

    private fun onYearSelected(selection: String?) {
        // The selection must be numeric, because toInt throws NumberFormatException on other text;
        // a null selection clears the year.
        allstateRequest?.year = selection?.toInt()
        additionalInfoPresenter.notifyAdapter()
    }

    /**
     * Receives names already filtered by year and sorted; the progress was dismissed by the
     * callback before this is called.
     */
    private fun onLoadModelsSuccess(mods: List<String>) {
        // Model names were retrieved successfully
        SingleChoicePickerDialog.newInstance(
            getString(R.string.car_image_picker_hint),
            mods,
            allstateRequest?.model,
            R.string.car_image_picker_model_label
        ).apply {
            setTargetFragment(this@AdditionalInfoFragment, REQUEST_CODE_EDIT_MODEL)
            show(this@AdditionalInfoFragment.requireFragmentManager(), TAG_MODEL_DIALOG)
        }
    }

    /**
     * Shown when the chosen make has no models for the chosen year, e.g. a year with no FuelAPI
     * entry for that make.
     */
    private fun onLoadModelsFailure() {
        dialogHelper?.dismissProgress()
        AlertDialogFragment.newInstance(
            R.string.car_image_picker_error_no_car_found_title,
            getString(R.string.car_image_picker_error_no_car_found_message),
            getString(R.string.ok),
            null, null, true
        ).show(requireFragmentManager(), TAG_MODELS_NOT_FOUND)
    }

    /**
     * Any failed FuelAPI call only hides the progress indicator; no error message is shown.
     */
    private fun onApiError() = dialogHelper?.dismissProgress()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_EDIT_PHONE ->
                if (resultCode == Activity.RESULT_OK) {
                    // The raw text is kept on the request even when invalid; only the row's
                    // displayed value is cleared.
                    allstateRequest!!.phone = data?.getStringExtra("RESULT_TEXT")
                    currentChangeableItem?.run {
                        // An invalid number sets the row to null, so the next tap opens the dialog
                        // empty instead of with the rejected text.
                        value = if (PhoneUtils.isPhoneValid(context!!, allstateRequest!!.phone))
                            allstateRequest!!.phone
                        else null
                    }

                    additionalInfoPresenter.notifyAdapter(position)
                }

            REQUEST_CODE_EDIT_MAKE ->
                if (resultCode == Activity.RESULT_OK) {
                    onMakeSelected(SingleChoicePickerDialog.getSelectionFromResult(data))
                }

            REQUEST_CODE_EDIT_MODEL ->
                if (resultCode == Activity.RESULT_OK) {
                    onModelSelected(SingleChoicePickerDialog.getSelectionFromResult(data))
                }

            REQUEST_CODE_CAR_YEAR ->
                if (resultCode == Activity.RESULT_OK) {
                    onYearSelected(SingleChoicePickerDialog.getSelectionFromResult(data))
                }

            REQUEST_CODE_CAR_COLOR ->
                if (resultCode == Activity.RESULT_OK) {
                    // A null colour from the result leaves the request and row untouched.
                    AllstateColorFragment.getColorFromResultIntent(data)?.apply {
                        allstateRequest!!.color = this
                        // Both the colour object and its key are updated so the request and its
                        // service info stay in agreement.
                        allstateRequest!!.serviceRequestInfo.color = this.key

                        currentChangeableItem?.run {
                            value = AllstateColorFragment.getColorFromResultIntent(data)?.key
                        }
                        additionalInfoPresenter.notifyAdapter(position)
                    }
                }
        }
    }

    /**
     * initLoad is true when models are fetched at startup to restore a saved model, and false when
     * the user taps the model row and a picker should open.
     */
    private class OnGetModelsCallback(
        parent: AdditionalInfoFragment,
        val initLoad: Boolean
    ) : LoggingCallback<List<Model>>(parent.context, parent.getTAG()) {
        /**
         * Held weakly so a pending request does not keep a destroyed fragment alive; if it has
         * been collected, get() returns null and the response is ignored.
         */
        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<List<Model>>, response: Response<List<Model>>) {
            parentRef.get()?.run {
                dialogHelper?.dismissProgress()

                if (response.isSuccessful) {
                    models = response.body()

                    // On the first load the saved model is reapplied and no dialog opens.
                    if (initLoad) {
                        allstateRequest?.model?.run { onModelSelected(this) }
                    } else {
                        // The year is compared as text, so year 2015 matches only models whose
                        // year field is "2015".
                        models?.filter { it.name != null && it.year == "${allstateRequest?.year}" }
                            ?.map { requireNotNull(it.name) }
                            ?.sorted()
                            ?.run {
                                if (isNotEmpty()) onLoadModelsSuccess(this)
                                else onLoadModelsFailure()
                            }
                    }
                } else onApiError()
            }
        }

        override fun onCallbackFailure(call: Call<List<Model>>, throwable: Throwable) {
            Log.e(getTAG(), "Error retrieving model list from FuelAPI", throwable)
            parentRef.get()?.onApiError()
        }
    }

    /**
     * Loads the make list and, when the request already names a make, also starts the model fetch
     * that restores the saved model.
     */
    private class OnGetMakesCallback(parent: AdditionalInfoFragment) :
        LoggingCallback<List<Make>>(parent.context, parent.getTAG()) {

        // Make names left out of the make list
        private val modelNamesFilterList = listOf(
            "CODA",
            "GEM",
            "GM",
            "RAM",
            "S5",
            "sedan",
            "SRT"
        )
        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<List<Make>>, response: Response<List<Make>>) {
            parentRef.get()?.run {
                if (response.isSuccessful) {
                    // Names in modelNamesFilterList are removed by exact, case-sensitive match, so
                    // "sedan" drops only that spelling.
                    makes = response.body()
                        ?.filterNot { modelNamesFilterList.contains(it.name) }

                    // Reapplying the same make keeps the saved model, because onMakeSelected
                    // clears the model only when the make changes.
                    allstateRequest?.make?.let { make ->
                        onMakeSelected(make)

                        // Get models for current make
                        makes?.firstOrNull { it.name == allstateRequest?.make }
                            ?.apply {
                                // The id is turned into a string for the models call, matching how
                                // onModelClicked passes a make id.
                                getApp()?.get<MojioClient>()?.fuelApi?.models("$id")?.enqueue(
                                    OnGetModelsCallback(this@run, true)
                                )
                            }
                    }
                } else onApiError()
            }
        }

        override fun onCallbackFailure(call: Call<List<Make>>, throwable: Throwable) {
            Log.e(getTAG(), "Error retrieving make list from FuelAPI", throwable)
            parentRef.get()?.onApiError()
        }
    }

    private class OnGetYearsCallback(parent: AdditionalInfoFragment) :
        LoggingCallback<List<String>>(parent.context, parent.getTAG()) {
        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<List<String>>, response: Response<List<String>>) {
            parentRef.get()?.run {
                if (response.isSuccessful) {
                    // A saved year is reapplied after the list arrives so the presenter refreshes
                    // the year row.
                    years = response.body()
                    allstateRequest?.year?.run {
                        onYearSelected(this.toString())
                    }
                } else onApiError()
            }
        }

        override fun onCallbackFailure(call: Call<List<String>>, throwable: Throwable) {
            Log.e(getTAG(), "Error retrieving year list from FuelAPI", throwable)
            parentRef.get()?.onApiError()
        }
    }
}
