/*
 * Binds a car-details screen: it looks up the header, decoration rows, spec rows and identity
 * fields from `root`, then fills them from a `DecoratedVehicle`. `setVehicleData` must run first,
 * because it assigns the `lateinit` vehicle that every loader reads, and then calls the loaders in
 * a fixed order. `invalidateColors` paints the background, car image and pin/style rows from the
 * vehicle's decoration. `onDetailsLoaded` picks make, model and year from stored image data, fresh
 * VIN details or stored VIN details, and shows or hides each spec row depending on whether it has
 * text. Subclasses supply the click handling and can override the loading and scrolling hooks.
 */
package io.moj.mobile.android.motion.ui.settings.cars.edit

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.Editable
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputLayout

import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.values.Distance
import io.moj.java.sdk.model.values.VinDetails
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.helper.supportsFuelApi
import io.moj.mobile.android.motion.ui.widget.TouchPassthroughScrollView
import io.moj.mobile.android.motion.util.ContentUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.getBoolean
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.extension.resolveColorRes
import io.moj.mobile.module.utility.android.image.BitmapUtils
import io.moj.mobile.module.utility.android.os.ResourceUtils
import io.moj.mobile.module.utility.android.view.ViewUtils

import java.text.NumberFormat

/**
 * The class implements `View.OnClickListener` but does not define `onClick`, so each concrete
 * subclass must handle clicks. The VIN field is wired to that handler only while no VIN has been
 * detected.
 */
abstract class CarDetailsBasePresenter(
    val root: View,
    val unitConversionManager: UnitConversionManager
) : View.OnClickListener {

    // VIEW TREE

    val carDetailsLayout: View = root.findViewById(R.id.car_details_layout)
    /**
     * Every view is resolved from `root` during construction, so the inflated layout must contain
     * all of these ids. A missing id yields null, and assigning that to a non-null property fails
     * at construction time.
     */
    val carBackground: ImageView = root.findViewById(R.id.car_details_prism_background)
    val carPhoto: ImageView = root.findViewById(R.id.car_details_car_photo)
    val camera: ImageView = root.findViewById(R.id.car_details_camera)
    val editIcon: ImageView = root.findViewById(R.id.car_details_edit)

    val nameLayout: TextInputLayout = root.findViewById(R.id.car_detail_name_layout)
    val pinColorLayout: View = root.findViewById(R.id.car_detail_pin_color_layout)
    val carStyleLayout: View = root.findViewById(R.id.car_detail_car_style_layout)
    val dateAddedLayout: TextInputLayout = root.findViewById(R.id.car_detail_date_added_layout)

    val makeLayout: LinearLayout = root.findViewById(R.id.car_detail_make_layout)
    val scrollView: TouchPassthroughScrollView = root.findViewById(R.id.scrollview)
    val modelLayout: LinearLayout = root.findViewById(R.id.car_detail_model_layout)
    val yearLayout: LinearLayout = root.findViewById(R.id.car_detail_year_layout)
    val horsepowerLayout: LinearLayout = root.findViewById(R.id.car_detail_horsepower_layout)
    val engineLayout: LinearLayout = root.findViewById(R.id.car_detail_engine_layout)
    val fuelgradeLayout: LinearLayout = root.findViewById(R.id.car_details_fuelgrade_layout)

    val licencePlateLayout: View = root.findViewById(R.id.car_detail_licence_plate_layout)
    val vinLayout: TextInputLayout = root.findViewById(R.id.car_detail_vin_layout)
    val odometerLayout: TextInputLayout = root.findViewById(R.id.car_detail_odometer_layout)

    // ASSET DETAILS LAYOUTS

    val nameEdit: EditText
    /**
     * Each row layout embeds the same inner views. The init block pulls the field with id
     * `asset_details_edit` out of each row and assigns it here.
     */
    val pinColorEdit: EditText
    val carStyleEdit: EditText
    val dateAddedEdit: EditText

    val makeTextView: TextView
    val modelTextView: TextView
    val yearTextView: TextView
    val horsepowerTextView: TextView
    val engineTextView: TextView
    val fuelgradeTextView: TextView

    val licencePlateEdit: EditText
    val vinEdit: EditText
    val odometerEdit: EditText

    /**
     * Set only by `setVehicleData`. Calling any loader or `invalidateColors` before then throws an
     * uninitialized-property exception.
     */
    lateinit var vehicle: DecoratedVehicle
    lateinit var mojio: Mojio

    /**
     * Rows backed by `TextInputLayout` get their label through `hint`. Plain rows instead set a
     * separate label view: `asset_details_edit_hint` for editable rows and `asset_details_hint`
     * for the read-only spec rows.
     */
    init {
        nameLayout.hint = root.context.getString(R.string.car_profile_car_name)
        nameEdit = nameLayout.findViewById(R.id.asset_details_edit)

        pinColorLayout.findViewById<TextView>(R.id.asset_details_edit_hint).text = root.context.getString(R.string.common_profile_pin_color)
        pinColorEdit = pinColorLayout.findViewById(R.id.asset_details_edit)

        carStyleLayout.findViewById<TextView>(R.id.asset_details_edit_hint).text = root.context.getString(R.string.common_profile_car_style)
        carStyleEdit = carStyleLayout.findViewById(R.id.asset_details_edit)

        // Only the row is hidden when the resource flag is false. `carStyleEdit` is still bound,
        // and `invalidateColors` still fills it.
        if (!root.context.getBoolean(R.bool.car_edit_style_enabled)) {
            carStyleLayout.visibility = View.GONE
        }

        dateAddedLayout.hint = root.context.getString(R.string.common_profile_date_added)
        dateAddedEdit = dateAddedLayout.findViewById(R.id.asset_details_edit)

        makeLayout.findViewById<TextView>(R.id.asset_details_hint).text = root.context.getString(R.string.common_profile_make)
        makeTextView = makeLayout.findViewById(R.id.asset_details_edit)

        modelLayout.findViewById<TextView>(R.id.asset_details_hint).text = root.context.getString(R.string.common_profile_model)
        modelTextView = modelLayout.findViewById(R.id.asset_details_edit)

        yearLayout.findViewById<TextView>(R.id.asset_details_hint).text = root.context.getString(R.string.common_profile_year)
        yearTextView = yearLayout.findViewById(R.id.asset_details_edit)

        horsepowerLayout.findViewById<TextView>(R.id.asset_details_hint).text = root.context.getString(R.string.common_profile_horsepower)
        horsepowerTextView = horsepowerLayout.findViewById(R.id.asset_details_edit)

        engineLayout.findViewById<TextView>(R.id.asset_details_hint).text = root.context.getString(R.string.common_profile_engine)
        engineTextView = engineLayout.findViewById(R.id.asset_details_edit)

        fuelgradeLayout.findViewById<TextView>(R.id.asset_details_hint).text = root.context.getString(R.string.common_profile_fuelgrade)
        fuelgradeTextView = fuelgradeLayout.findViewById(R.id.asset_details_edit)

        licencePlateLayout.findViewById<TextView>(R.id.asset_details_edit_hint).text = root.context.getString(R.string.car_profile_licence_plate)
        licencePlateEdit = licencePlateLayout.findViewById(R.id.asset_details_edit)

        vinLayout.hint = root.context.getString(R.string.car_profile_vin)
        vinEdit = vinLayout.findViewById(R.id.asset_details_edit)

        odometerLayout.hint = root.context.getString(R.string.car_profile_odometer)
        odometerEdit = odometerLayout.findViewById(R.id.asset_details_edit)
    }

    // Scale the drawable so that its longer side matches the given dimension
    private fun getResizedDrawable(context: Context, base: Drawable?, resize: Int): Drawable {
        // The target length in pixels for the longer side, read from a dimension resource.
        val size = context.resources.getDimensionPixelSize(resize)

        // `base` must be non-null and have positive intrinsic width and height. A null or a
        // drawable reporting -1 for its size makes bitmap creation throw. The drawable is first
        // rendered at its natural size and then scaled.
        val b = Bitmap.createBitmap(base!!.intrinsicWidth, base.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val baseCanvas = Canvas(b)
        base.setBounds(0, 0, baseCanvas.width, baseCanvas.height)
        base.draw(baseCanvas)

        // The aspect ratio is preserved. For a 40x20 drawable and a size of 24, width becomes 24
        // and height becomes round(24 * 0.5) = 12. A square 30x30 drawable takes the else
        // branches, so both sides become 24.
        val newWidth = if (base.intrinsicWidth > base.intrinsicHeight) {
            size
        } else {
            Math.round(size.times((base.intrinsicWidth.toFloat() / base.intrinsicHeight)))
        }

        val newHeight = if (base.intrinsicWidth > base.intrinsicHeight) {
            Math.round(size.times((base.intrinsicHeight.toFloat() / base.intrinsicWidth)))
        } else {
            size
        }

        // Scaling uses bilinear filtering. `buildCarStyleIcon` reads this drawable's intrinsic
        // size to centre it inside the circle.
        return BitmapDrawable(context.resources, Bitmap.createScaledBitmap(b, newWidth, newHeight, true))
    }

    /**
     * The vehicle is stored before anything else because every following call reads it. Passing
     * null to `onDetailsLoaded` makes make, model and year come only from stored data, and leaves
     * the engine, horsepower and fuel-grade rows as they were.
     */
    open fun setVehicleData(vehicle: DecoratedVehicle) {
        this.vehicle = vehicle
        invalidateColors()

        onCarNameLoaded()
        onDateAddedLoaded()
        onLicensePlateLoaded()
        onVinLoaded()
        onOdometerLoaded()

        onDetailsLoaded(null)
    }

    internal fun onDateAddedLoaded() {
        // `DATE_FORMAT_WITH_YEAR` shows the date with its year and no time of day. The `?: ""`
        // guard keeps `newEditable` from receiving null.
        val formatDateString =
            DateUtils.formatDateTime(root.context, vehicle.vehicle.createdOn, DATE_FORMAT_WITH_YEAR)
        dateAddedEdit.text =
            Editable.Factory.getInstance()
                .newEditable(formatDateString ?: "")

    }

    /**
     * Precedence for make, model and year: pre-filled image data stored for this vehicle id, then
     * the passed `vinDetails`, then the VIN details saved on the vehicle. If none is present,
     * those rows keep whatever state they already had.
     */
    open fun onDetailsLoaded(vinDetails: VinDetails?) {
        //Pre-filled data stored with the vehicle image
        val vehicleExtended = VehiclesStorage.getVehicle(vehicle.vehicle.id)
        val vehicleImage = vehicleExtended?.vehicleImage
        if (vehicleImage != null && vehicleImage.isDataPreFilled) {
            makeTextView.setViewData(vehicleImage.make, makeLayout)
            modelTextView.setViewData(vehicleImage.model, modelLayout)
            yearTextView.setViewData(vehicleImage.year, yearLayout)
        } else {
            // Set VIN detection data if present
            vinDetails?.let {
                makeTextView.setViewData(vinDetails.make, makeLayout)
                modelTextView.setViewData(vinDetails.model, modelLayout)
                yearTextView.setViewData(vinDetails.year.toInt().toString(), yearLayout)
            } ?: run {
                // Or get stored VIN details
                vehicle.vehicle.vinDetails?.let { details ->
                    makeTextView.setViewData(details.make, makeLayout)
                    modelTextView.setViewData(details.model, modelLayout)
                    yearTextView.setViewData(details.year.toInt().toString(), yearLayout)
                }
            }
        }
        // The engine, horsepower and fuel-grade rows are only touched when fresh VIN details are
        // passed. A null or empty value inside them hides the row.
        vinDetails?.let {
            engineTextView.setViewData(vinDetails.engine?.name, engineLayout)
            horsepowerTextView.setViewData(vinDetails.engine?.maxHp, horsepowerLayout)
            fuelgradeTextView.setViewData(vinDetails.engine?.fuelQuality, fuelgradeLayout)
        }
    }

    /**
     * `post` defers the scroll until after the pending layout pass, so `fullScroll` sees the final
     * content height. Passing false does nothing.
     */
    open fun scrollToBottom(extendView: Boolean) {
        if(extendView) {
            scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
        }
    }

    /**
     * A null or empty value hides the whole row, label included, instead of showing a blank field.
     * Any other value makes the row visible again, so repeated calls toggle rows as data changes.
     */
    private fun TextView.setViewData(text: String?, parentLayout: LinearLayout) {
        if (text.isNullOrEmpty()) {
            parentLayout.visibility = View.GONE
        } else {
            parentLayout.visibility = View.VISIBLE
            this.text = text
        }
    }

    internal fun onLicensePlateLoaded() {
        // A missing plate shows the placeholder string as text, coloured with `colorPrimary`,
        // through the `isHint` branch of `setValue`.
        setValue(licencePlateEdit, vehicle.vehicle.licensePlate, R.string.car_profile_license_plate_empty, true)
    }

    internal fun onVinLoaded() {
        // The placeholder wording depends on whether VIN entry is enabled in resources. Either
        // way, a null VIN is shown as placeholder text rather than as an empty field.
        setValue(
            vinEdit,
            vehicle.vehicle.vin,
            if (vinEdit.context.getBoolean(R.bool.vin_entering_enabled)) R.string.car_profile_vin_empty else R.string.no_vin_message,
            true
        )
        // With no detected VIN, taps on the field go to this presenter's `onClick`. A detected VIN
        // locks the field: no listener, disabled, not clickable, and the muted colour replaces the
        // one `setValue` applied.
        if (TextUtils.isEmpty(vehicle.vehicle.detectedVIN)) {
            vinEdit.setOnClickListener(this)
        } else {
            vinEdit.setOnClickListener(null)
            vinEdit.isEnabled = false
            vinEdit.isClickable = false
            vinEdit.setTextColor(vinEdit.context.resolveColorRes(R.color.text_medium))
        }
    }

    internal fun onCarNameLoaded() {
        nameEdit.text = Editable.Factory.getInstance().newEditable(VehicleUtils.normalizeVehicleName(
                                                                       nameEdit.context, vehicle.vehicle))
    }

    internal fun onOdometerLoaded() {
        // Any odometer value that is not a `Distance`, including null, becomes 0. A `Distance` is
        // converted to the user's unit and rounded to a whole number.
        val odometerValue = when (val odometer = vehicle.vehicle.odometer) {
            is Distance -> Math.round(unitConversionManager.convert(odometer))
            else -> 0
        }

        // When the odometer is neither a real reading nor set by the user, the placeholder is
        // shown in `colorPrimary`. Otherwise the number is formatted with the locale's grouping
        // and the unit label. For example, a converted 12345.6 rounds to 12346 and formats as
        // "12,346" in an English locale.
        if (!VehicleUtils.hasRealOdometerValue(vehicle.vehicle)
            && !VehicleUtils.hasOdometerBeenSetByUser(vehicle.vehicle)
        ) {
            odometerEdit.text = Editable.Factory.getInstance().newEditable(
                getString(R.string.car_profile_odometer_empty)
            )
            odometerEdit.setTextColor(vinEdit.context.resolveColorAttr(R.attr.colorPrimary))
        } else {
            odometerEdit.text = Editable.Factory.getInstance().newEditable(
                odometerEdit.context.getString(
                    R.string.car_profile_odometer_format,
                    NumberFormat.getNumberInstance(ResourceUtils.getLocale(root.context)).format(odometerValue),
                    odometerEdit.context.getString(
                        ContentUtils.getLabel(unitConversionManager.distanceUnit)
                    )
                )
            )
            odometerEdit.setTextColor(vinEdit.context.resolveColorRes(R.color.text_medium))

            // A real reading locks the field. A user-set value stays enabled so it can still be
            // edited.
            if (VehicleUtils.hasRealOdometerValue(vehicle.vehicle)) {
                odometerEdit.isEnabled = false
                odometerEdit.isClickable = false
            }
        }
    }

    /**
     * `vehicle.decoration` and its `color` and `model` are force-unwrapped throughout, so a
     * vehicle without a complete decoration throws here. It is called from `setVehicleData` before
     * the text loaders.
     */
    internal fun invalidateColors() {
        carBackground.setBackgroundColor(vehicle.decoration!!.color!!.getColorValue(root.context))
        setVehicleImage(vehicle.decoration)
        pinColorEdit.text = Editable.Factory.getInstance().newEditable(getString(vehicle.decoration!!.color!!.stringResId))
        carStyleEdit.text = Editable.Factory.getInstance().newEditable(getString(vehicle.decoration!!.model!!.stringResId))


        // A 14dp circle tinted with the pin colour becomes the leading icon of the pin-colour
        // field. It has 15dp between icon and text and 4dp of start padding, while the other
        // paddings are kept.
        ContextCompat.getDrawable(root.context, R.drawable.shape_circle_solid_black_14dp)!!.let {
            it.setTint(vehicle.decoration!!.color!!.getColorValue(root.context))
            pinColorEdit.setCompoundDrawablesWithIntrinsicBounds(it, null, null, null)
            pinColorEdit.compoundDrawablePadding = Math.round(ViewUtils.dpToPx(root.resources, 15))
            pinColorEdit.setPadding(Math.round(ViewUtils.dpToPx(root.resources, 4)),
                                    pinColorEdit.paddingTop,
                                    pinColorEdit.paddingRight,
                                    pinColorEdit.paddingBottom)
        }

        // The style field gets a tinted 20dp circle with the model's icon centred in it, 10dp
        // between icon and text, and 2dp start padding.
        carStyleEdit.setCompoundDrawablesWithIntrinsicBounds(
            buildCarStyleIcon(
                R.drawable.shape_circle_solid_black_20dp,
                vehicle.decoration!!.color!!.getColorValue(root.context),
                vehicle.decoration!!.model!!.onlineIconId,
                R.dimen.car_profile_small_icon_size
            ), null, null, null)
        carStyleEdit.compoundDrawablePadding = Math.round(ViewUtils.dpToPx(root.resources, 10))
        carStyleEdit.setPadding(Math.round(ViewUtils.dpToPx(root.resources, 2)),
                                carStyleEdit.paddingTop,
                                carStyleEdit.paddingRight,
                                carStyleEdit.paddingBottom)
    }

    /**
     * Resolves strings through `root`'s context, so lookups follow that context's locale and
     * configuration.
     */
    protected fun getString(@StringRes stringRes: Int): String {
        return root.context.getString(stringRes)
    }

    /**
     * Layer 0 is the background drawable tinted with `color`. Layer 1 is the icon, resized so its
     * longer side equals the `size` dimension. The equal insets centre the icon: a 60px circle and
     * a 36px icon give 12px on every side, and an icon larger than the circle gives negative
     * insets.
     */
    private fun buildCarStyleIcon(background: Int, color: Int, icon: Int, size: Int): LayerDrawable {
        val baseLayer = ContextCompat.getDrawable(root.context, background)!!.apply {
            setTint(color)
        }
        val iconLayer = getResizedDrawable(root.context, ContextCompat.getDrawable(root.context, icon), size)
        return LayerDrawable(arrayOf(baseLayer, iconLayer)).apply {
            setLayerInset(
                1,
                (baseLayer.intrinsicWidth - iconLayer.intrinsicWidth) / 2,
                (baseLayer.intrinsicHeight - iconLayer.intrinsicHeight) / 2,
                (baseLayer.intrinsicWidth - iconLayer.intrinsicWidth) / 2,
                (baseLayer.intrinsicHeight - iconLayer.intrinsicHeight) / 2
            )
        }
    }

    // API METHODS

    /**
     * Convert photo to grayscale and set it as the car photo
     */
    fun setVehiclePhoto(photo: Bitmap) {
        // The photo is converted before display, so the car photo always appears in grayscale.
        val grayscaleBitmap = BitmapUtils.toGrayscale(photo)
        carPhoto.setImageBitmap(grayscaleBitmap)
    }

    /**
     * Shows the car image for the given decoration.
     *
     * @param decoration The decoration whose model icon is shown
     */
    fun setVehicleImage(decoration: DecoratedVehicle.Decoration?) {
        // When the fuel API is supported, the edit icon is shown and a default car image is used.
        // This method never hides the edit icon.
        if (root.context.supportsFuelApi()) {
            editIcon.visibility = View.VISIBLE
        }

        if (root.context.supportsFuelApi()) {
            // Set default car icon
            carPhoto.setImageResource(R.drawable.img_no_car_image_dashboard)
        } else {
            // Set color icon
            val carIcon = decoration?.model!!.onlineIconId
            carPhoto.setImageResource(carIcon)
            carPhoto.setBackgroundResource(R.drawable.shape_circle_solid_black_80dp)
        }

        // The tint comes from the stored vehicle's decoration colour, not from the `decoration`
        // argument. A null colour sets a null tint list, which clears any previous tint.
        val resourceColorState = vehicle.decoration?.color?.let {
            ColorStateList.valueOf(it.getColorValue(root.context))
        }
        carPhoto.backgroundTintList = resourceColorState
    }

    /**
     * A non-null value is shown in `bodyTextOneColor`. A null value shows the string resource `id`
     * either as placeholder text in `colorPrimary` (when `isHint` is true) or in
     * `bodyTextTwoColor` (when it is false). Every call in this class passes `isHint` as true.
     */
    private fun setValue(edit: EditText, value: String?, id: Int, isHint: Boolean = false) {
        if (value == null) {
            if(isHint) {
                edit.text = Editable.Factory.getInstance().newEditable(getString(id))
                edit.setTextColor(edit.context.resolveColorAttr(R.attr.colorPrimary))
            } else {
                edit.setText(id)
                edit.setTextColor(root.context.resolveColorAttr(R.attr.bodyTextTwoColor))
            }
        } else {
            edit.setText(value)
            edit.setTextColor(root.context.resolveColorAttr(R.attr.bodyTextOneColor))
        }
    }

    companion object {
        /**
         * Combines the flags that show the calendar date and its year, used by
         * `onDateAddedLoaded`.
         */
        private var DATE_FORMAT_WITH_YEAR = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
    }

}
