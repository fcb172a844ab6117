/*
 * Binds the car-profile edit screen on top of the field views from CarDetailsBasePresenter. Most
 * fields are made click-only, so a tap reaches onClick, which passes the current value from
 * vehicle to the Listener so the host can open the matching dialog or list. A TextWatcher on the
 * name switches the hint to an error text while the name is blank. setVehicleImage switches
 * between a Picasso-loaded photo and the placeholder views. The click paths dereference
 * vehicle.vehicle and vehicle.decoration with !!, so both must be set before the user taps.
 */
package io.moj.mobile.android.motion.ui.settings.cars.edit

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.squareup.picasso.Picasso

import io.moj.java.sdk.model.values.Odometer
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.AssetColor
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.ui.shared.RemoveFuelApiSignatureTarget
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.getApp

import org.koin.android.ext.android.getKoin

class CarProfileEditPresenter(root: View, val listener: CarProfileEditPresenter.Listener,
                              unitConversionManager: UnitConversionManager) : CarDetailsBasePresenter(root, unitConversionManager),
        View.OnClickListener {

    private val header = root.findViewById<View>(R.id.header)
    private val carImage = root.findViewById<ImageView>(R.id.car_image)
    /**
     * Picasso holds targets only weakly, so this field keeps the target alive until the image
     * arrives.
     */
    private val onVehicleImageLoadedTarget = RemoveFuelApiSignatureTarget(carImage)

    init {

        nameEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The hint changes only on a transition. Blank text while the normal hint shows
            // switches to the error hint and style, and non-blank text while the error hint shows
            // switches back. Comparing the current hint avoids reapplying the same state on every
            // keystroke.
            override fun afterTextChanged(editable: Editable?) {
                if (editable!!.isBlank() && nameLayout.hint == root.context.getString(R.string.car_profile_car_name)) {
                    nameLayout.hint = root.context.getString(R.string.car_profile_must_enter_name)
                    nameLayout.setHintTextAppearance(R.style.AppTheme_TextInputLayout_Hint_Error)
                } else if (!editable.isBlank() && nameLayout.hint == root.context.getString(R.string.car_profile_must_enter_name)) {
                    nameLayout.hint = root.context.getString(R.string.car_profile_car_name)
                    nameLayout.setHintTextAppearance(R.style.AppTheme_TextInputLayout_HintDark)
                }
            }
        })

        nameEdit.setOnEditorActionListener(CarEditActionListener(root.context, nameEdit, carDetailsLayout))

        editIcon.setOnClickListener(this)
        camera.setOnClickListener(this)
        // With focus-in-touch-mode off, the first tap fires onClick instead of just focusing the
        // field, so the value is edited through dialogs and not inline.
        nameEdit.isFocusableInTouchMode = false
        nameEdit.setOnClickListener(this)
        pinColorEdit.isFocusableInTouchMode = false
        pinColorEdit.setOnClickListener(this)
        carStyleEdit.isFocusableInTouchMode = false
        carStyleEdit.setOnClickListener(this)
        // The date added is read-only: it is disabled, not clickable and has no listener.
        dateAddedEdit.isEnabled = false
        dateAddedEdit.isClickable = false
        licencePlateEdit.isFocusableInTouchMode = false
        licencePlateEdit.setOnClickListener(this)
        vinEdit.isFocusableInTouchMode = false
        vinEdit.setOnClickListener(this)
        odometerEdit.isFocusableInTouchMode = false
        odometerEdit.setOnClickListener(this)
        header.setOnClickListener(this)
    }

    /**
     * Views are matched by identity. Both the header and the edit icon lead to editImage.
     */
    override fun onClick(v: View) {
        if (v === header || v === editIcon) {
            listener.editImage()
        } else if (v === camera) {
            Toast.makeText(v.context, "to be implemented", Toast.LENGTH_SHORT).show()
        } else if (v === nameEdit) {
            // A missing name is passed as an empty string, so the dialog always gets a non-null
            // value.
            listener.showEditCarNameDialog(vehicle.vehicle?.getName().orEmpty())
        } else if (v === pinColorEdit) {
            // Throws if the vehicle has no decoration; the same holds for the car-style branch.
            listener.showPinColorsList(vehicle.decoration!!.color)
        } else if (v === carStyleEdit) {
            listener.showCarStylesList(vehicle.decoration!!.color, vehicle.decoration!!.model)
        } else if (v === licencePlateEdit) {
            listener.showSetLicencePlateDialog(vehicle.vehicle!!.getLicensePlate().orEmpty())
        } else if (v === vinEdit) {
            // the VIN can only be edited when none was detected
            if (TextUtils.isEmpty(vehicle.vehicle!!.getDetectedVIN())) {
                listener.showEditVinDialog(vehicle.vehicle!!.getVIN().orEmpty())
            }
        } else if (v === odometerEdit) {
            // Passes null unless the user set the odometer themselves. For example, a reading from
            // the device that hasOdometerBeenSetByUser rejects still opens the dialog empty.
            val odometer = vehicle.vehicle!!.getOdometer()
            val isOdometerSet = odometer != null && VehicleUtils.hasOdometerBeenSetByUser(vehicle.vehicle!!)
            listener.showEditOdometerDialog(if (isOdometerSet) odometer else null)
        }
    }

    /**
     * A null url hides the photo and shows the placeholder views. Otherwise the photo view is
     * shown at once and Picasso, taken from Koin, fills it when the load finishes.
     */
    fun setVehicleImage(url: String?) {
        if (url != null) {
            carImage.visibility = View.VISIBLE
            carPhoto.visibility = View.INVISIBLE
            carBackground.visibility = View.INVISIBLE
            root.context.getApp().getKoin().rootScope.get<Picasso>().load(url).into(onVehicleImageLoadedTarget)
        } else {
            carImage.visibility = View.INVISIBLE
            carPhoto.visibility = View.VISIBLE
            carBackground.visibility = View.VISIBLE
        }
    }

    /**
     * Implemented by the host screen; each field tap in onClick maps to one method here.
     */
    interface Listener {
        fun showPhotoOptions(requestCode: Int)

        fun editImage()

        fun showEditCarNameDialog(name: String)

        fun showPinColorsList(selectedColor: AssetColor?)

        fun showCarStylesList(selectedColor: AssetColor?, selectedModel: DecoratedVehicle.Model?)

        fun showSetLicencePlateDialog(licence: String)

        fun showEditVinDialog(vin: String)

        fun showEditOdometerDialog(odometer: Odometer?)

        fun updateVehicleStorage(decoratedVehicle: DecoratedVehicle)
    }
}
