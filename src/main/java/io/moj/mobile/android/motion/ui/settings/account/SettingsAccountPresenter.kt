/*
 * Binds the account settings screen's rows to user data and forwards row taps to a listener. The
 * constructor finds each row container under root and fills it through initSetting. It shows or
 * hides each row according to resource flags, flavour support and whether account information is
 * shown, and registers itself as the click listener of the visible rows. Afterwards setUser,
 * updatePhoneNumber, setMeasurementUnit and onAssetDeviceMapLoaded refresh the row texts. onClick
 * maps each container id to a callback on the current OnSettingsChangedListener and passes the
 * last stored User to the callbacks that take one.
 */
package io.moj.mobile.android.motion.ui.settings.account

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.i18n.phonenumbers.NumberParseException

import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.User
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.MeasurementUnit
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.helper.FlavourManager
import io.moj.mobile.android.motion.helper.isMenuDevicesEnabled
import io.moj.mobile.android.motion.helper.shouldShowAccountInformation
import io.moj.mobile.android.motion.ui.settings.SettingsViewUtils.initSetting
import io.moj.mobile.android.motion.util.extension.getBoolean
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.mojio.UserUtils
import io.moj.mobile.module.utility.android.os.ResourceUtils
import io.moj.mobile.module.utility.android.validation.PhoneUtils

class SettingsAccountPresenter(
    private val root: View,
    val menu: Int,
    flavourManager: FlavourManager
) : View.OnClickListener {

    /**
     * Read from root on every access, so the presenter keeps no Context reference of its own.
     */
    private val context: Context
        get() = root.context

    /**
     * Stays null until setUser gets a non-null user, and setUser(null) keeps the previous value.
     * So callbacks receive null only before the first real user arrives.
     */
    private var user: User? = null
    /**
     * These value text views are the return values of initSetting calls in init, which must assign
     * them before any setter runs.
     */
    private val nameTextView: TextView
    private val emailTextView: TextView
    private val phoneTextView: TextView
    private val devicesContainer: View
    private val unitTextView: TextView

    private var listener: OnSettingsChangedListener? = null

    /**
     * Callbacks with a User parameter get the stored user, which may be null. The others carry no
     * data.
     */
    interface OnSettingsChangedListener {
        fun onNameClicked(user: User?)
        fun onEmailClicked(user: User?)
        fun onPhoneClicked(user: User?)
        fun onLogout(user: User?)
        fun onEmergencyContactsClicked()
        fun onExportTripsClicked(user: User?)
        fun onDeleteAccountClicked()
        fun onDevicesClicked()
        fun onPaymentClicked()
        fun onMetricsClicked()
    }

    /**
     * The unit text is written only here and in init; nothing reads the preference again after
     * construction.
     */
    fun setMeasurementUnit(unit: MeasurementUnit) = unitTextView.setText(unit.resId)

    /**
     * Ids not listed are ignored, and every tap is dropped while no listener is set. Name, email,
     * phone and contacts taps only arrive when init registered those containers, which happens
     * only while account information is shown.
     */
    override fun onClick(view: View) {
        this.listener?.run {
            when (view.id) {
                R.id.container_contacts -> onEmergencyContactsClicked()
                R.id.container_delete_account -> onDeleteAccountClicked()
                R.id.container_devices -> onDevicesClicked()
                R.id.container_email -> onEmailClicked(user)
                R.id.container_logout -> onLogout(user)
                R.id.container_name -> onNameClicked(user)
                R.id.container_payment -> onPaymentClicked()
                R.id.container_phone -> onPhoneClicked(user)
                R.id.container_trip_export -> onExportTripsClicked(user)
                R.id.container_unit -> onMetricsClicked()
            }
        }
    }

    /**
     * A null argument changes nothing. The texts are only written when account information is
     * shown, since init hides those rows otherwise.
     */
    fun setUser(user: User?) {
        if (user != null) {
            this.user = user

            if (context.shouldShowAccountInformation()) {
                nameTextView.text = UserUtils.getName(user)
                emailTextView.text = UserUtils.getDefaultEmail(user)

                val locale = ResourceUtils.getLocale(context)

                // The first verified number is preferred and is formatted for the device locale.
                var phoneNumber = UserUtils.getFirstVerifiedPhoneNumber(user)

                if (phoneNumber != null) {
                    try {
                        phoneNumber = PhoneUtils.formatFriendly(phoneNumber, locale)
                    } catch (e: NumberParseException) {
                        Log.e(TAG, "Error formatting user phone number '${phoneNumber}'", e)
                        phoneNumber = ""
                    }

                    // Reached when formatting the verified number returned null. In that case any
                    // number on the user is tried and formatted the same way.
                    if (phoneNumber == null) {
                        phoneNumber = UserUtils.getAnyPhoneNumber(user)
                        phoneNumber?.run {
                            phoneNumber = PhoneUtils.formatFriendly(this, locale)
                        }
                    }
                } else {
                    // With no verified number, any number is used. If formatting it fails, the
                    // unformatted number stays and is shown.
                    phoneNumber = UserUtils.getAnyPhoneNumber(user)
                    phoneNumber?.run {
                        try {
                            phoneNumber = PhoneUtils.formatFriendly(this, locale)
                        } catch (e: NumberParseException) {
                            Log.e(TAG, "Error formatting user phone number '${this}'", e)
                        }
                    }
                }

                // This can be null when the user has no phone number at all, which leaves the row
                // without text.
                phoneTextView.text = phoneNumber
            }
        }

    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    fun setOnSettingsChangedListener(listener: OnSettingsChangedListener) {
        this.listener = listener
    }

    /**
     * On a parse failure the error is logged and the row keeps its previous text.
     */
    fun updatePhoneNumber(phoneNumber: String) {
        val locale = ResourceUtils.getLocale(context)
        try {
            phoneTextView.text = PhoneUtils.formatFriendly(phoneNumber, locale)
        } catch (e: NumberParseException) {
            Log.e(TAG, "Error formatting user phone number '${phoneNumber}'", e)
        }
    }

    /**
     * The last initSetting argument is true only for menu 1 or 2 when the count is unknown or
     * non-zero. For example, menu 1 with a null map gives true, menu 1 with 0 devices gives false,
     * and menu 3 gives false. Visibility and the click listener set in init are left as they were.
     */
    fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?) {
        val count = assetDeviceMap?.devices?.size
        val deviceName = context.getString(R.string.nav_devices)
        initSetting(devicesContainer, deviceName, 0, 0, (menu == 2 || menu == 1) && (count == null || count != 0))
    }

    companion object {
        /**
         * Log tag used by the phone formatting error messages.
         */
        private val TAG = SettingsAccountPresenter::class.java.simpleName
    }

    init {

        // Passed to every initSetting call in init that takes a colour, except delete account,
        // which uses red.
        val accent = resolveColorAttr(context, R.attr.accentOneColor)

        val profileHeaderContainer = root.findViewById<View>(R.id.container_profile_header)
        val nameContainer = root.findViewById<View>(R.id.container_name)
        val emailContainer = root.findViewById<View>(R.id.container_email)
        val phoneContainer = root.findViewById<View>(R.id.container_phone)
        val emergencyContactsContainer = root.findViewById<View>(R.id.container_contacts)

        val sectionsDivider = root.findViewById<View>(R.id.account_sections_divider)

        // The name row passes an empty-state string and also gets it as a hint below; email and
        // phone pass 0 in that slot.
        nameTextView = initSetting(
            nameContainer,
            R.string.settings_account_name,
            R.string.settings_account_name_empty,
            R.drawable.ic_person_black_24dp,
            accent
        )
        emailTextView = initSetting(
            emailContainer,
            R.string.settings_account_email,
            0,
            R.drawable.ic_email_black_24dp,
            accent
        )
        phoneTextView = initSetting(
            phoneContainer,
            R.string.settings_account_phone,
            0,
            R.drawable.ic_phone_black_24dp,
            accent
        )

        // When account information is hidden, the header, the three account rows, the contacts row
        // and the divider all become GONE and none of them gets a click listener.
        if (context.shouldShowAccountInformation()) {
            val profileText = profileHeaderContainer.findViewById<TextView>(R.id.txt_title)
            profileText.setText(R.string.settings_account_header_profile)

            nameContainer.setOnClickListener(this)
            nameTextView.setHint(R.string.settings_account_name_empty)
            nameTextView.setVisibility(View.VISIBLE)

            emailContainer.setOnClickListener(this)
            emailTextView.setVisibility(View.VISIBLE)

            phoneContainer.setOnClickListener(this)
            phoneTextView.setVisibility(View.VISIBLE)

            // A null resources object counts as disabled, the same as false.
            if (context.resources?.getBoolean(R.bool.sos_enabled) == true) {
                initSetting(emergencyContactsContainer, context.getString(R.string.settings_sos_title), R.drawable.ic_sos_black_24dp, accent)
                emergencyContactsContainer.visibility = View.VISIBLE
                emergencyContactsContainer.setOnClickListener(this)
            } else {
                emergencyContactsContainer.visibility = View.GONE
            }
        } else {
            profileHeaderContainer.visibility = View.GONE
            nameContainer.visibility = View.GONE
            emailContainer.visibility = View.GONE
            phoneContainer.visibility = View.GONE
            emergencyContactsContainer.visibility = View.GONE
            sectionsDivider.visibility = View.GONE
        }

        // Shown only when devices are not enabled in the menu. Its initial flag uses menu alone,
        // because the device count is only known later through onAssetDeviceMapLoaded.
        devicesContainer = root.findViewById(R.id.container_devices)
        if (!context.isMenuDevicesEnabled) {
            val deviceName = context.getString(R.string.nav_devices)
            initSetting(devicesContainer, deviceName, 0, 0, (menu == 2 || menu == 1))
            devicesContainer.visibility = View.VISIBLE
            devicesContainer.setOnClickListener(this)
        } else {
            devicesContainer.visibility = View.GONE
        }

        // The click listener is set even when the row is GONE, but a GONE view gets no taps.
        val unitContainer = root.findViewById<View>(R.id.container_unit)
        if (context.getBoolean(R.bool.settings_measurement_units_enabled)) {
            unitContainer.visibility = View.VISIBLE
        } else {
            unitContainer.visibility = View.GONE
        }

        unitContainer.setOnClickListener(this)
        // An unknown or missing preference key gives a null unit, so resId falls back to 0.
        val unit =
            MeasurementUnit.fromKey(Preference.MEASUREMENT_UNIT.getValue(context))
        val resId = unit?.resId ?: 0

        unitTextView = initSetting(unitContainer,
            R.string.settings_general_unit,
            resId,
            R.drawable.ic_assessment_black_24dp,
            accent)
        unitTextView.visibility = View.VISIBLE

        // The payment row appears and is clickable only for flavours that support payment methods.
        val paymentContainer = root.findViewById<View>(R.id.container_payment)
        if (flavourManager.supportPaymentMethods()) {
            paymentContainer.setOnClickListener(this)
            initSetting(paymentContainer, R.string.settings_account_payment,
                R.drawable.ic_credit_card_icon_24, accent)
        } else
            paymentContainer.visibility = View.GONE

        val tripExportContainer = root.findViewById<View>(R.id.container_trip_export)

        // Trip export depends on the vehicle feature flag; null resources count as disabled.
        if (context.resources?.getBoolean(R.bool.vehicle_feature_enabled) == true) {
            tripExportContainer.visibility = View.VISIBLE
            tripExportContainer.setOnClickListener(this)

            initSetting(tripExportContainer, R.string.settings_account_export_trip,
                R.drawable.ic_file_upload_black_24px, accent)
        } else {
            tripExportContainer.visibility = View.GONE
        }

        val interfaceHeader = root.findViewById<View>(R.id.container_interface_header)
        val interfaceHeaderText = interfaceHeader.findViewById<TextView>(R.id.txt_title)

        interfaceHeaderText.setText(R.string.settings_account_header_interface)

        // Logout is always visible and clickable, whatever the flags say.
        val logoutContainer = root.findViewById<View>(R.id.container_logout)
        logoutContainer.setOnClickListener(this)

        initSetting(logoutContainer, R.string.settings_account_logout,
            R.drawable.ic_person_outline_black_24px, accent)

        val deleteAccountContainer = root.findViewById<View>(R.id.container_delete_account)

        // The delete title is formatted with the app's settings name, and the row uses red in
        // place of the accent colour.
        if (context.resources?.getBoolean(R.bool.delete_account_enabled) == true) {
            initSetting(deleteAccountContainer,
                context.getString(R.string.settings_account_delete_account, context.getString(R.string.app_name_settings)),
                R.drawable.ic_delete_forever_black_24dp,
                ContextCompat.getColor(context, R.color.red))
            deleteAccountContainer.visibility = View.VISIBLE
            deleteAccountContainer.setOnClickListener(this)
        } else {
            deleteAccountContainer.visibility = View.GONE
        }

    }
}
