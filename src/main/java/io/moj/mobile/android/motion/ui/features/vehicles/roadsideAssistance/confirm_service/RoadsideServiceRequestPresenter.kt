/*
 * Binds a roadside service request to a confirmation screen and forwards taps on its name, email,
 * phone and tow-destination rows to a listener. The constructor fills the car, service,
 * description and location labels from the request, and shows the tow row only for tow requests,
 * using an address read from the arguments bundle. The caller then passes a user to
 * updateUserPersonalInfo, which keeps it for later click callbacks and fills the name, email and
 * phone fields. The getters and isPersonalInfoFulfilled read those same TextViews back, so the
 * on-screen text is the only store of the contact values.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.confirm_service

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import io.moj.java.sdk.model.User
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.allstate.AllstateRequest
import io.moj.mobile.android.motion.data.model.allstate.AllstateTowAddress
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateServiceType
import io.moj.mobile.module.utility.android.extension.resolveColorRes
import io.moj.mobile.module.utility.android.mojio.UserUtils
import io.moj.mobile.module.utility.android.os.ResourceUtils
import io.moj.mobile.module.utility.android.validation.PhoneUtils

import kotlinx.android.extensions.LayoutContainer

class RoadsideServiceRequestPresenter(override val containerView: View,
                                      private val allstateRequest: AllstateRequest,
                                      private val arguments: Bundle?,
                                      private val personalListener: OnUserChangedListener)
    : LayoutContainer, View.OnClickListener {
    /**
     * Null until updateUserPersonalInfo runs, so a tap on a contact row before then passes null to
     * the listener.
     */
    private var user: User? = null

    init {
        containerView.findViewById<LinearLayout>(R.id.phone_container).setOnClickListener(this)
        containerView.findViewById<LinearLayout>(R.id.name_container).setOnClickListener(this)
        containerView.findViewById<LinearLayout>(R.id.email_container).setOnClickListener(this)
        containerView.findViewById<TextView>(R.id.carValue).text = buildCarName(allstateRequest)
        containerView.findViewById<TextView>(R.id.serviceValue).text = getContext().getString(allstateRequest.serviceType.displayedNameResId)
        containerView.findViewById<TextView>(R.id.requestDescription).text = getContext().getString(allstateRequest.requestDescription)
        containerView.findViewById<TextView>(R.id.location).text = getContext().getString(allstateRequest.locationHeader)

        // When arguments is null or holds no address, a tow request still shows its destination
        // row, just without a name or address line.
        setupTowLocationAddress(arguments?.getParcelable<AllstateTowAddress>("ARG_ALLSTATE_TOW_ADDRESS"))
    }

    private fun getContext(): Context = containerView.context

    /**
     * A null view or an id not matched below does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            com.metropcs.metrosmartride.R.id.name_container -> {
                personalListener.onNameClicked(user)
            }
            com.metropcs.metrosmartride.R.id.email_container -> {
                personalListener.onEmailClicked(user)
            }
            com.metropcs.metrosmartride.R.id.phone_container -> {
                personalListener.onPhoneClicked(user)
            }
            com.metropcs.metrosmartride.R.id.tow_destination_layout -> {
                personalListener.onTowDestinationClicked(allstateRequest)
            }
        }
    }

    /**
     * Does nothing for other service types, so the tow row keeps whatever visibility the layout
     * gives it. The name and address lines are set and shown only when their value is non-null. A
     * null value leaves the earlier text and visibility in place, so a later call with a partial
     * address does not clear them.
     */
    fun setupTowLocationAddress(allstateTowAddress: AllstateTowAddress?) {
        if (allstateRequest.serviceType == AllstateServiceType.TOW) {
            containerView.findViewById<LinearLayout>(R.id.tow_destination_layout).visibility = View.VISIBLE
            containerView.findViewById<LinearLayout>(R.id.tow_destination_layout).setOnClickListener(this)
            allstateTowAddress?.towName?.let {
                containerView.findViewById<TextView>(R.id.tow_destination_name).text = it
                containerView.findViewById<TextView>(R.id.tow_destination_name).visibility = View.VISIBLE
            }
            allstateTowAddress?.towAddress?.let {
                containerView.findViewById<TextView>(R.id.tow_destination_adress).text = it
                containerView.findViewById<TextView>(R.id.tow_destination_adress).visibility = View.VISIBLE
            }
        }
    }

    fun updateUserPersonalInfo(user: User) {
        this.user = user

        // The phone field changes only when a verified number exists and otherwise keeps its
        // previous text, while email is always overwritten, with an empty string when there is
        // none.
        UserUtils.getFirstVerifiedPhoneNumber(user)?.let {
            onPhoneUpdated(it)
        }

        onNameUpdated(UserUtils.getName(user))

        onEmailUpdated(UserUtils.getDefaultEmail(user) ?: "")
    }

    /**
     * For example, make "Ford", model "Focus" and year 2015 give "Ford Focus (2015)". A null or
     * non-positive year gives "Ford Focus " with a trailing space, and a missing make or model
     * gives an empty string.
     */
    private fun buildCarName(request: AllstateRequest): String {
        return if (request.make != null && request.model != null) {
            StringBuilder(request.make!!).apply {
                append(" ")
                append(request.model)
                append(" ")
                request.year?.takeIf { it > 0 }?.let {
                    append("(")
                    append(it)
                    append(")")
                }
            }.toString()
        } else ""
    }

    fun onEmailUpdated(emailUpdated: String) {
        containerView.findViewById<TextView>(R.id.emailTitle).setTextColor(getValidationColor(emailUpdated))
        containerView.findViewById<TextView>(R.id.email).text = emailUpdated
    }

    fun onPhoneUpdated(phoneUpdated: String) {
        containerView.findViewById<TextView>(R.id.phoneTitle).setTextColor(getValidationColor(phoneUpdated))
        // The title colour is judged on the raw input, but the field stores the formatted number,
        // so getPhone returns the formatted text.
        containerView.findViewById<TextView>(R.id.phone).text = PhoneUtils.formatFriendly(phoneUpdated, ResourceUtils.getLocale(containerView.context), true)
    }

    fun onNameUpdated(nameUpdated: String) {
        containerView.findViewById<TextView>(R.id.nameTitle).setTextColor(getValidationColor(nameUpdated))
        containerView.findViewById<TextView>(R.id.name).text = nameUpdated
    }

    fun getEmail(): String = containerView.findViewById<TextView>(R.id.email).text.toString()

    fun getPhone(): String = containerView.findViewById<TextView>(R.id.phone).text.toString()

    fun getName(): String = containerView.findViewById<TextView>(R.id.name).text.toString()

    /**
     * True only when all three fields hold text, which depends on the on*Updated methods having
     * written them first.
     */
    fun isPersonalInfoFulfilled(): Boolean = getEmail().isNotEmpty() && getName().isNotEmpty() && getPhone().isNotEmpty()

    /**
     * Empty text turns the title vermillion to flag a missing value; any other text gives
     * greyish_brown.
     */
    private fun getValidationColor(text: String) = getContext().resolveColorRes(if (text.isEmpty()) R.color.vermillion else R.color.greyish_brown)

    interface OnUserChangedListener {
        fun onEmailClicked(user: User?)
        fun onPhoneClicked(user: User?)
        fun onNameClicked(user: User?)
        fun onTowDestinationClicked(allstateRequest: AllstateRequest)
    }
}
