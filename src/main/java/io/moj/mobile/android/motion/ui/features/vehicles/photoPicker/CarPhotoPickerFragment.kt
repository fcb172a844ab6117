/*
 * Lets the user choose a vehicle's make, year and model from lists fetched from the fuel API, then
 * looks up a matching trim and shows a photo of it. On start it reads the stored vehicle record,
 * starts a loader for the SDK vehicle and requests years and makes in parallel; each list callback
 * pre-selects a value from the current choice, the stored pre-filled image data, or the VIN
 * details. User picks come back from single-choice dialogs through onActivityResult into the three
 * selection handlers, and once year, make and model are all set, a trim lookup runs, then a
 * full-vehicle request, then an image asset is chosen. Network callbacks hold the fragment weakly
 * and report through private handlers that dismiss the progress dialog and set imageFound, which
 * drives the visibility of the image, description and action button. The action button hands the
 * three chosen names to the activity if it implements the listener interface.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.photoPicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.api.FuelApi
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.loader.VehicleLoaderCallbacks
import io.moj.mobile.android.motion.data.model.fuelapi.FuelVehicleFull
import io.moj.mobile.android.motion.data.model.fuelapi.FuelVehicleSimple
import io.moj.mobile.android.motion.data.model.fuelapi.Make
import io.moj.mobile.android.motion.data.model.fuelapi.Model
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.settings.cars.edit.image.CarImageSelectionActivity
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.SingleChoicePickerDialog
import io.moj.mobile.module.utility.android.extension.TAG
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.extension.setTitleSupport
import org.koin.android.ext.android.getKoin
import retrofit2.Call
import retrofit2.Response
import java.lang.ref.WeakReference

class CarPhotoPickerFragment : BaseFragment(), VehicleLoaderCallbacks.Listener {
    //region Views
    private lateinit var descriptionTextView: TextView
    private lateinit var makeTextView: TextView
    private lateinit var yearTextView: TextView
    private lateinit var modelTextView: TextView
    private lateinit var modelLabelTextView: TextView
    private lateinit var vehicleImageView: ImageView
    private lateinit var actionButton: TextView
    private lateinit var noColorsMessageTextView: TextView

    /**
     * The setter keeps the action button, image and description in step, so it may only be
     * assigned after onCreateView has bound the views. The description becomes INVISIBLE rather
     * than GONE, so it keeps its space, and the drawable is cleared on false so an earlier
     * vehicle's photo does not linger.
     */
    private var imageFound = false
        set(value) {
            field = value
            actionButton.visibility = if (field) View.VISIBLE else View.GONE
            descriptionTextView.visibility = if (field) View.INVISIBLE else View.VISIBLE
            vehicleImageView.visibility = if (field) View.VISIBLE else View.GONE

            if (!field) vehicleImageView.setImageDrawable(null)
        }

    //endregion

    //region Constants
    companion object {
        private val TAG = CarPhotoPickerFragment::class.java.simpleName
        private const val TAG_MAKE_PICKER = "TAG_MAKE_PICKER"
        private const val TAG_MODEL_PICKER = "TAG_MODEL_PICKER"
        private const val TAG_YEAR_PICKER = "TAG_YEAR_PICKER"

        /**
         * Identify which picker dialog a result belongs to in onActivityResult; each picker tag
         * below is paired with one of these codes, so they must stay distinct.
         */
        private const val REQUEST_CODE_MAKE = 0
        private const val REQUEST_CODE_YEAR = 1
        private const val REQUEST_CODE_MODEL = 2

        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        private const val ARG_DATA_FOUND = "ARG_DATA_FOUND"

        private const val LOADER_ID_VEHICLE = 0

        /**
         * The vehicle id is read once in onCreate and the flag lazily through dataFound.
         */
        fun newInstance(vehicleId: String, infoFound: Boolean): CarPhotoPickerFragment {
            val fragment = CarPhotoPickerFragment()
            val args = Bundle()
            args.putString(ARG_VEHICLE_ID, vehicleId)
            args.putBoolean(ARG_DATA_FOUND, infoFound)

            fragment.arguments = args
            return fragment
        }
    }
    //endregion

    private lateinit var vehicleId: String
    private val dataFound: Boolean by lazy { arguments!!.getBoolean(ARG_DATA_FOUND) }

    /**
     * Current selections, null until chosen or pre-selected; the action button needs all three to
     * be non-null.
     */
    private var make: Make? = null

    private var year: String? = null
    private var model: Model? = null

    private var vehicle: Vehicle? = null
    private var storedVehicle: VehiclesStorage.Vehicle? = null

    private var listener: OnVehicleSelectedListener? = null

    /**
     * Lists from the most recent responses; they stay null until those responses arrive, so the
     * make and year pickers ignore taps before then.
     */
    private var makes: List<Make>? = null
    private var models: List<Model>? = null
    private var years: List<String>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance always puts this argument, so it is present whenever the fragment was built
        // through that factory.
        vehicleId = arguments!!.getString(ARG_VEHICLE_ID)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_car_photo_picker, container, false)
        setTitleSupport(getString(R.string.car_image_picker_title))

        descriptionTextView = view.findViewById(R.id.txt_description)
        makeTextView = view.findViewById(R.id.txt_make)
        yearTextView = view.findViewById(R.id.txt_year)
        modelTextView = view.findViewById(R.id.txt_model)
        modelLabelTextView = view.findViewById(R.id.txt_model_label)
        vehicleImageView = view.findViewById(R.id.img_car_image)
        actionButton = view.findViewById(R.id.txt_button)
        noColorsMessageTextView = view.findViewById(R.id.txt_no_colors_message)

        // Stays disabled until both make and year are set, through enableModelSelection.
        modelTextView.isEnabled = false
        makeTextView.setOnClickListener {
            // Makes with a null name are dropped and the rest sorted alphabetically; the current
            // text is passed so the dialog can show it as the existing choice.
            val makes = makes ?: return@setOnClickListener
            val fm = fragmentManager ?: return@setOnClickListener
            val dialog = SingleChoicePickerDialog.newInstance(
                getString(R.string.car_image_picker_hint),
                makes.filter { it.name != null }.map { it.name!! }.sorted(),
                makeTextView.text?.toString(),
                R.string.car_image_picker_make_label
            )
            // Makes the dialog deliver its result to onActivityResult under REQUEST_CODE_MAKE.
            dialog.setTargetFragment(this, REQUEST_CODE_MAKE)
            dialog.show(fm, TAG_MAKE_PICKER)
        }
        yearTextView.setOnClickListener {
            val years = years ?: return@setOnClickListener
            val fm = fragmentManager ?: return@setOnClickListener
            val dialog = SingleChoicePickerDialog.newInstance(
                getString(R.string.car_image_picker_hint),
                years.filter { it.isNotEmpty() }.sortedDescending(),
                yearTextView.text?.toString(),
                R.string.car_image_picker_year_label
            )
            dialog.setTargetFragment(this, REQUEST_CODE_YEAR)
            dialog.show(fm, TAG_YEAR_PICKER)
        }
        modelTextView.setOnClickListener {
            // Each tap fetches models for the current make again instead of reusing the cached
            // list; initialLoad = false makes the callback open a picker filtered by the chosen
            // year.
            dialogHelper?.showProgress(R.string.loading)
            val fuelApi = getKoin().rootScope.get<MojioClient>().fuelApi
            fuelApi?.models(make!!.id!!)?.enqueue(OnGetModelsCallback(this, initialLoad = false))
        }
        actionButton.setOnClickListener {
            if (!imageFound) return@setOnClickListener
            listener?.onVehicleSelected(make!!.name!!, year!!, model!!.name!!)
        }
        descriptionTextView.text = getString(R.string.car_image_picker_description)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Read before the list requests are queued so their callbacks can use its pre-filled data.
        // The loader result arrives on its own schedule, so vehicle may still be null when a list
        // callback runs, and the VIN fallback then yields nothing.
        storedVehicle = VehiclesStorage.getVehicle(vehicleId)
        context?.let {
            loaderManager.initLoader(
                LOADER_ID_VEHICLE,
                VehicleLoaderCallbacks.newArguments(vehicleId),
                VehicleLoaderCallbacks.newInstance(it, this)
            )
        }
        // Years and makes are requested together and may answer in either order; both selection
        // handlers enable the model field only when make and year are both present.
        getKoin().rootScope.get<MojioClient>().fuelApi?.years()?.enqueue(OnGetYearsCallback(this))
        getKoin().rootScope.get<MojioClient>().fuelApi?.makes()?.enqueue(OnGetMakesCallback(this))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Set only when the activity implements the interface; otherwise the action button does
        // nothing.
        listener = activity as? OnVehicleSelectedListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onResume() {
        super.onResume()
        // Each picker tag is paired with the request code it was shown with, so after recreation a
        // result still reaches the matching branch.
        restoreTargetFragment(TAG_MAKE_PICKER, this, REQUEST_CODE_MAKE)
        restoreTargetFragment(TAG_YEAR_PICKER, this, REQUEST_CODE_YEAR)
        restoreTargetFragment(TAG_MODEL_PICKER, this, REQUEST_CODE_MODEL)
    }

    /**
     * A cancelled pick returns without changing any selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_MAKE -> {
                if (resultCode != Activity.RESULT_OK) return
                onMakeSelected(SingleChoicePickerDialog.getSelectionFromResult(data))
            }
            REQUEST_CODE_YEAR -> {
                if (resultCode != Activity.RESULT_OK) return
                onYearSelected(SingleChoicePickerDialog.getSelectionFromResult(data))
            }
            REQUEST_CODE_MODEL -> {
                if (resultCode != Activity.RESULT_OK) return
                onModelSelected(SingleChoicePickerDialog.getSelectionFromResult(data))
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Kept only for the VIN fallback in the list callbacks.
     */
    override fun onVehicleLoaded(vehicle: Vehicle?) {
        this.vehicle = vehicle
    }

    /**
     * Runs after makes load with a pre-selected make; initialLoad = true makes the models callback
     * pre-select a model instead of opening the picker.
     */
    private fun initialLoadModel() {
        if (make == null) return
        val fuelApi = getKoin().rootScope.get<MojioClient>().fuelApi
        fuelApi?.models(make!!.id!!)?.enqueue(OnGetModelsCallback(this, initialLoad = true))
    }

    /**
     * A null year returns quietly, as on first load with no current, stored or VIN year, while a
     * year missing from the fetched list shows the unsupported-car dialog, e.g. a VIN year of 1985
     * that the list lacks.
     */
    private fun onYearSelected(year: String?) {
        noColorsMessageTextView.visibility = View.GONE

        val selectedYear = year ?: return
        val matchedYear = years?.firstOrNull { it == selectedYear } ?: return onUnsupportedCar()
        this.year = matchedYear
        yearTextView.text = matchedYear
        context?.let { yearTextView.setTextColor(it.resolveColorAttr(R.attr.textLinkColor)) }

        // tryObtainVehicleImage then proceeds only if make and model are also already set.
        enableModelSelection(make != null && this.year != null)
        tryObtainVehicleImage()
    }

    /**
     * The match ignores case, so "toyota" selects the list's "Toyota" and the list's spelling is
     * what gets shown. Unlike the year and model handlers, this does not start an image lookup.
     */
    private fun onMakeSelected(make: String?) {
        noColorsMessageTextView.visibility = View.GONE

        val matchedMake = makes?.firstOrNull { it.name.equals(make, true) } ?: return onUnsupportedCar()
        // The old name is compared case-sensitively with the raw argument; a different make clears
        // the model and hides the image, since the models belong to the previous make.
        if (this.make?.name != make) noOpOnModelTextView()
        this.make = matchedMake
        makeTextView.text = matchedMake.name
        context?.let { makeTextView.setTextColor(it.resolveColorAttr(R.attr.textLinkColor)) }

        enableModelSelection(this.make != null && this.year != null)
    }

    /**
     * Returns when the fragment is not added, since it touches the context and views.
     */
    private fun noOpOnModelTextView() {
        if (!isAdded) return
        model = null
        context?.let {
            modelTextView.text = it.getString(R.string.car_image_picker_hint)
            modelTextView.setTextColor(it.resolveColorAttr(R.attr.bodyTextTwoColor))
        }
        imageFound = false
    }

    private fun onModelSelected(model: String?) {
        noColorsMessageTextView.visibility = View.GONE

        // Matched case-insensitively against the most recently fetched model list.
        val matchedModel = models?.firstOrNull { it.name.equals(model, true) } ?: return onUnsupportedCar()
        this.model = matchedModel
        modelTextView.text = this.model?.name
        context?.let { modelTextView.setTextColor(it.resolveColorAttr(R.attr.textLinkColor)) }
        tryObtainVehicleImage()
    }

    /**
     * The label colour follows the enabled state so a disabled field looks dimmed.
     */
    private fun enableModelSelection(enable: Boolean) {
        modelTextView.isEnabled = enable
        context?.let {
            modelLabelTextView.setTextColor(
                it.resolveColorAttr(
                    if (enable) R.attr.bodyTextOneColor else R.attr.bodyTextTwoColor
                )
            )
        }
    }

    private fun onUnsupportedCar() {
        val fm = fragmentManager
        // Returns if a dialog is already shown under this tag, so mismatches of both year and make
        // on first load produce only one dialog.
        if (fm?.findFragmentByTag(AlertDialogFragment::class.java.simpleName) != null) return

        context?.let {
            val dialog = AlertDialogFragment.newInstance(
                it.getString(R.string.car_image_picker_unsupported_message),
                it.getString(R.string.car_image_picker_button_continue),
                null,
                null,
                true,
                null
            )
            fragmentManager?.let { manager ->
                dialog.show(manager, AlertDialogFragment::class.java.simpleName)
            }
        }
    }

    /**
     * A null URL is treated as an API error, which tells the host activity that no image was
     * found.
     */
    private fun onImageRetrieved(url: String?) {
        dialogHelper?.dismissProgress()
        noColorsMessageTextView.visibility = View.GONE

        if (url != null) {
            imageFound = true
            // Picasso loads the image asynchronously into the image view.
            getKoin().rootScope.get<Picasso>().load(url)?.into(vehicleImageView)
        } else {
            imageFound = false
            onApiError()
        }
    }

    /**
     * Reached when a product format exists but no chosen asset has a URL; shows the inline message
     * instead of an error dialog.
     */
    private fun onColorsNotFound() {
        dialogHelper?.dismissProgress()
        imageFound = false

        noColorsMessageTextView.visibility = View.VISIBLE
    }

    /**
     * The host is notified only when it is a CarImageSelectionActivity; otherwise only the
     * progress dialog is dismissed.
     */
    private fun onApiError() {
        dialogHelper?.dismissProgress()
        (activity as? CarImageSelectionActivity)?.onVehicleImageNotFound()
    }

    private fun onVehicleNotFound() {
        dialogHelper?.dismissProgress()
        imageFound = false

        context?.let {
            AlertDialogFragment.newInstance(
                R.string.car_image_picker_error_no_car_found_title,
                it.getString(R.string.car_image_picker_error_no_car_found_message),
                it.getString(R.string.ok),
                null,
                null,
                true,
                null
            ).let { dialog ->
                fragmentManager?.let { fm ->
                    dialog.show(fm, AlertDialogFragment::class.java.simpleName)
                }
            }
        }
    }

    /**
     * Hides the action button first so it cannot be tapped for a stale vehicle while a new lookup
     * runs.
     */
    private fun tryObtainVehicleImage() {
        actionButton.visibility = View.GONE
        val components = arrayOf(year, make?.name, model?.name)
        // After this check, filterNotNull keeps all three entries, so indices 0, 1 and 2 stay
        // year, make and model.
        if (!components.all { it != null }) return // One part is missing

        components.filterNotNull().let {
            val year = it[0]
            val make = it[1]
            val model = it[2]

            dialogHelper?.showProgress(R.string.loading)
            app?.let { application ->
                val fuelApi = application.getKoin().rootScope.get<MojioClient>().fuelApi
                fuelApi?.vehicles(
                    baseModel = model, year = year, make = make
                )?.enqueue(OnGetTrimsCallback(this))
            }
        }
    }

    /**
     * Like the other callbacks, it holds the fragment through a WeakReference and drops the
     * response if the fragment has been collected.
     */
    private class OnGetMakesCallback(parent: CarPhotoPickerFragment) :
        LoggingCallback<List<Make>>(parent.context, parent.TAG) {
        private val parentRef = WeakReference(parent)

        /**
         * Makes whose name equals an entry exactly, case-sensitively, are removed; a stored or VIN
         * make with such a name then fails to match and shows the unsupported-car dialog.
         */
        private val modelNamesFilterList = listOf(
            "CODA",
            "GEM",
            "GM",
            "RAM",
            "S5",
            "sedan",
            "SRT"
        )

        override fun onCallbackResponse(call: Call<List<Make>>, response: Response<List<Make>>) {
            val parent = parentRef.get() ?: return
            if (response.isSuccessful) {
                val makes = response.body()
                    ?.filterNot {
                        modelNamesFilterList.contains(it.name)
                    }

                // Stored before onMakeSelected, which matches against this list.
                parent.makes = makes

                // Current selection first, then pre-filled stored value, then VIN details
                val make = parent.make?.name
                    ?: parent.storedVehicle?.vehicleImage?.takeIf { it.isDataPreFilled }?.make
                    ?: parent.vehicle?.vinDetails?.make

                // initialLoadModel comes after onMakeSelected so it sees the new make; if the
                // match failed, make keeps its earlier value and initialLoadModel returns when
                // that is null.
                if (make != null) {
                    parent.onMakeSelected(make)
                    parent.initialLoadModel()
                }
            } else parent.onApiError()
        }

        override fun onCallbackFailure(call: Call<List<Make>>, t: Throwable) {
            Log.e(this.TAG, "Error retrieving make list from FuelAPI", t)
            parentRef.get()?.onApiError()
        }
    }

    private class OnGetYearsCallback(parent: CarPhotoPickerFragment) :
        LoggingCallback<List<String>>(parent.context, parent.TAG) {
        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<List<String>>, response: Response<List<String>>) {
            val parent = parentRef.get() ?: return
            if (response.isSuccessful) {
                // Stored before onYearSelected, which matches against this list; that handler is
                // called even with a null year and then returns early.
                parent.years = response.body()
                val year = parent.year
                    ?: parent.storedVehicle?.vehicleImage?.takeIf { it.isDataPreFilled }?.year
                    ?: parent.vehicle?.vinDetails?.year?.toString()

                parent.onYearSelected(year)
            } else parent.onApiError()
        }

        override fun onCallbackFailure(call: Call<List<String>>, t: Throwable) {
            Log.e(this.TAG, "Error retrieving year list from FuelAPI", t)
            parentRef.get()?.onApiError()
        }
    }

    /**
     * Second step of the image lookup: finds trims for the chosen year, make and model and
     * requests the full record of the first.
     */
    private class OnGetTrimsCallback(parent: CarPhotoPickerFragment) :
        LoggingCallback<List<FuelVehicleSimple>>(parent.context, parent.TAG) {
        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(
            call: Call<List<FuelVehicleSimple>>,
            response: Response<List<FuelVehicleSimple>>
        ) {
            val parent = parentRef.get() ?: return
            // A 404 means no vehicle exists for that combination and shows a dialog; other failure
            // codes go to onApiError.
            if (response.isSuccessful) {
                val trims = response.body()
                // Only the first trim is used. An empty list or a missing id counts as no vehicle
                // found.
                val firstTrimId = trims?.firstOrNull()?.id ?: return parent.onVehicleNotFound()

                parent.app?.getKoin()?.let { koin ->
                    koin.rootScope.get<MojioClient>().fuelApi?.vehicle(firstTrimId)?.enqueue(
                        OnGetVehicleCallback(
                            parent
                        )
                    )
                }
            } else if (response.code() == 404) parent.onVehicleNotFound()
            else parent.onApiError()
        }

        override fun onCallbackFailure(call: Call<List<FuelVehicleSimple>>, t: Throwable) {
            Log.e(this.TAG, "Error retrieving model trims from FuelAPI", t)
            parentRef.get()?.onApiError()
        }
    }

    private class OnGetVehicleCallback(parent: CarPhotoPickerFragment) :
        LoggingCallback<FuelVehicleFull>(parent.context, parent.TAG) {

        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<FuelVehicleFull>, response: Response<FuelVehicleFull>) {
            val parent = parentRef.get() ?: return
            // An unsuccessful response here is reported as no vehicle found, not as an API error.
            if (response.isSuccessful) {
                // Reads the stored vehicle again to get the colour hex used when picking an asset.
                val storedVehicle = VehiclesStorage.getVehicle(parentRef.get()?.vehicleId)
                val vehicleImage = storedVehicle?.vehicleImage

                // Takes the first product, orders its formats with the configured product format
                // ids and keeps the first; a null at any step counts as no image and ends in the
                // API-error path.
                val format = response.body()
                    ?.products
                    ?.firstOrNull()
                    ?.getPrioritizedProductFormats(FuelApi.Companion.PRODUCT_FORMAT_IDS.productIds)
                    ?.firstOrNull()

                if (format == null) {
                    parent.onImageRetrieved(null)
                    return
                }

                val assets = format.assets
                // The stored hex is used only when non-empty. Example: if an asset's rgb1 equals
                // it, that asset wins; otherwise the first whose colour name lowercased contains
                // "white", such as "Pearl White"; otherwise the first asset.
                val hex = vehicleImage?.hex

                // Stored color first, then a white one, then any
                val image = assets.firstOrNull { !hex.isNullOrEmpty() && it.shotCode?.color?.rgb1 == hex }
                    ?: assets.firstOrNull {
                        it.shotCode?.color?.simpleName?.toLowerCase()?.contains("white") == true
                    }
                    ?: assets.firstOrNull()

                val url = image?.url
                if (url != null) parent.onImageRetrieved(url)
                else parent.onColorsNotFound()
            } else parent.onVehicleNotFound()
        }

        override fun onCallbackFailure(call: Call<FuelVehicleFull>, t: Throwable) {
            Log.e(this.TAG, "Error retrieving model image from FuelAPI", t)
            parentRef.get()?.onApiError()
        }
    }

    /**
     * initialLoad chooses between pre-selecting a model on startup and opening the model picker
     * after a tap.
     */
    private class OnGetModelsCallback(parent: CarPhotoPickerFragment, private val initialLoad: Boolean) :
        LoggingCallback<List<Model>>(parent.context, parent.TAG) {
        private val parentRef = WeakReference(parent)
        override fun onCallbackResponse(call: Call<List<Model>>, response: Response<List<Model>>) {
            val parent = parentRef.get() ?: return
            // Dismissed on every response, whether successful or not.
            parent.dialogHelper?.dismissProgress()

            if (response.isSuccessful) {
                parent.models = response.body()

                // The pre-selected model comes from the current choice, then stored pre-filled
                // data, then VIN details; onModelSelected then tries to fetch the image.
                if (initialLoad) {
                    val model = parent.model?.name
                        ?: parent.storedVehicle?.vehicleImage?.takeIf { it.isDataPreFilled }?.model
                        ?: parent.vehicle?.vinDetails?.model

                    if (model != null) {
                        parent.onModelSelected(model)
                    }
                } else {
                    // The picker lists only models whose year equals the selected year; a tap
                    // reaches here only through the model field, which is enabled once a year is
                    // set. An empty result shows the vehicle-not-found dialog.
                    val models = parent.models
                        ?.filter { it.name != null && it.year == parent.year!! }
                        ?.map { it.name!! }
                        ?.sorted() ?: return

                    if (models.isNotEmpty()) {
                        parent.fragmentManager?.let { fm ->
                            val dialog = SingleChoicePickerDialog.newInstance(
                                parent.getString(R.string.car_image_picker_hint),
                                models,
                                parent.modelTextView.text?.toString(),
                                R.string.car_image_picker_model_label
                            )
                            // Targets the fragment so the chosen model reaches onActivityResult
                            // under REQUEST_CODE_MODEL.
                            dialog.setTargetFragment(parent, REQUEST_CODE_MODEL)
                            dialog.show(fm, TAG_MODEL_PICKER)
                        }
                    } else {
                        parent.onVehicleNotFound()
                    }
                }
            } else parent.onApiError()
        }

        override fun onCallbackFailure(call: Call<List<Model>>, t: Throwable) {
            Log.e(this.TAG, "Error retrieving model list from FuelAPI", t)
            parentRef.get()?.onApiError()
        }
    }

    /**
     * Called only from the action button, which acts only while imageFound is true, with the names
     * of the selected make, year and model.
     */
    interface OnVehicleSelectedListener {
        fun onVehicleSelected(make: String, year: String, model: String)
    }
}
