package io.moj.mobile.android.motion.ui.settings.about

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import io.intercom.android.sdk.commons.utilities.DeviceUtils
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.util.extension.getBoolean
import io.moj.mobile.module.utility.android.extension.resolveColorAttr

class SettingsAboutPresenter(root: View) : View.OnClickListener {

    private val evoxCopyright: TextView = root.findViewById(R.id.evox_copyright)
    private val mojioCopyright: TextView = root.findViewById(R.id.mojio_copyright)
    private val additionalInfo: TextView = root.findViewById(R.id.additional_info)
    private val ivBranding: ImageView = root.findViewById(R.id.iv_branding)
    /**
     * Stays null until setOnClickListener is called. While it is null, onClick ignores every tap.
     */
    private var listener: OnClickListener? = null

    init {

        val resources = root.context.resources

        // Version
        val container_version: View = root.findViewById(R.id.container_version)
        // The version row is always shown, with the app version as its subtitle. It also gets this
        // presenter as its click listener, but onClick has no branch for container_version, so
        // tapping it has no effect.
        initSetting(true, container_version, R.string.settings_about_version, DeviceUtils.getAppVersion(root.context))

        // Legal
        root.findViewById<View>(R.id.container_header_legal).findViewById<TextView>(R.id.txt_title).setText(R.string.settings_about_header_legal)

        // Terms of Service
        val container_tos: View = root.findViewById(R.id.container_tos)
        initSetting(resources.getBoolean(R.bool.about_show_terms), container_tos, R.string.settings_about_terms_and_conditions)

        // Privacy Policy
        val container_privacy: View = root.findViewById(R.id.container_privacy)
        initSetting(resources.getBoolean(R.bool.about_show_privacy), container_privacy, R.string.settings_about_privacy)

        // Marketing Policy
        val container_marketing: View = root.findViewById(R.id.container_marketing)
        initSetting(resources.getBoolean(R.bool.about_show_marketing), container_marketing, R.string.tos_marketing_opt_in)

        // Site
        val container_site: View = root.findViewById(R.id.container_site)
        initSetting(resources.getBoolean(R.bool.about_show_about_mojio), container_site, R.string.settings_about_site)

        // DNS
        val show_dns = !resources.getString(R.string.about_dns_url).isNullOrEmpty()
        val container_dns: View = root.findViewById(R.id.container_dns)
        initSetting(show_dns, container_dns, R.string.settings_about_dns)

        // Privacy Center
        val show_privacy_center = !resources.getString(R.string.about_privacy_center_url).isNullOrEmpty()
        val container_privacy_center: View = root.findViewById(R.id.container_privacy_center)
        initSetting(show_privacy_center, container_privacy_center, R.string.settings_about_privacy_center)

        // License
        val container_license: View = root.findViewById(R.id.container_license)
        initSetting(resources.getBoolean(R.bool.about_show_license), container_license, R.string.settings_about_license)

        // Info + FAQ
        val container_info_and_faq: View = root.findViewById(R.id.container_info_and_faq)
        initSetting(resources.getBoolean(R.bool.about_show_info_and_faq), container_info_and_faq, R.string.settings_about_info_and_faq)

        // Google Maps Copyright
        val container_google_map_copyright: View = root.findViewById(R.id.container_google_map_copyright)
        initSetting(resources.getBoolean(R.bool.about_show_google_map_copyright), container_google_map_copyright, R.string.settings_about_google_map_copyright)

        // Business Customers
        val container_business_customers: View = root.findViewById(R.id.container_business_customers)
        initSetting(resources.getBoolean(R.bool.about_show_business_customers), container_business_customers, R.string.settings_about_business_customers)

        // Info
        val txt_imprint = root.findViewById<TextView>(R.id.txt_imprint)
        val imprint = root.context.getString(R.string.settings_about_info)
        // The imprint is a plain TextView, not a row container. It shows when the string is
        // non-empty and gets no click listener.
        if (!TextUtils.isEmpty(imprint)) {
            txt_imprint.text = imprint
            txt_imprint.visibility = View.VISIBLE
        } else {
            txt_imprint.visibility = View.GONE
        }

        // Rescinding consent
        val container_rescinding_container: View = root.findViewById(R.id.container_rescinding_content)
        // Only this row passes textColor. The color comes from a theme attribute and overrides the
        // title color that the layout sets.
        initSetting(resources.getBoolean(R.bool.about_show_rescinding_consent), container_rescinding_container, R.string.nav_rescinding_consent, textColor = root.context.resolveColorAttr(R.attr.textRescindingConsentColor))

        // Texts
        evoxCopyright.visibility = if (root.context.getBoolean(R.bool.about_show_copyright_evox)) View.VISIBLE else View.GONE
        mojioCopyright.visibility = if (root.context.getBoolean(R.bool.about_show_copyright_mojio)) View.VISIBLE else View.GONE
        additionalInfo.visibility = if (root.context.getBoolean(R.bool.about_additional_info)) View.VISIBLE else View.GONE
        ivBranding.visibility = if (root.context.getBoolean(R.bool.about_branding_image)) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View) {
        // Copying the field into a local lets the when block below use a non-null listener.
        val listener = this.listener ?: return
        // The view passed in is the row container itself, because initSetting attaches the click
        // listener to the container. Each branch therefore matches a container id, and an id with
        // no branch, such as the version row's, does nothing.
        when (v.id) {
            R.id.container_tos -> listener.onTermsOfServiceClicked()
            R.id.container_privacy -> listener.onPrivacyPolicyClicked()
            R.id.container_marketing -> listener.onMarketingClicked()
            R.id.container_site -> listener.onSiteClicked()
            R.id.container_dns -> listener.onDNSClicked()
            R.id.container_privacy_center -> listener.onPrivacyCenterClicked()
            R.id.container_license -> listener.onLicenseClicked()
            R.id.container_info_and_faq -> listener.onInfoFaqClicked()
            R.id.container_google_map_copyright -> listener.onGoogleMapCopyrightClicked()
            R.id.container_business_customers -> listener.onBusinessCustomersClicked()
            R.id.container_rescinding_content -> listener.onRescindingContentClicked()
        }
    }

    /**
     * Only one listener is held, so a second call replaces the first.
     */
    fun setOnClickListener(listener: OnClickListener) {
        this.listener = listener
    }

    /**
     * Resolves the title resource to a string through the container's context, then delegates to
     * the String overload.
     */
    private fun initSetting(enabled: Boolean, container: View, titleResId: Int, subTitleText: String? = null, textColor: Int? = null) {
        val title = container.context.getString(titleResId)
        initSetting(enabled, container, title, subTitleText, textColor)
    }

    /**
     * A disabled row is set to GONE and never gets a click listener, so its branch in onClick
     * cannot fire. When subTitleText is null, the txt_subtitle visibility is left as the layout
     * has it. When textColor is null, the title keeps its layout color.
     */
    private fun initSetting(enabled: Boolean, container: View, title: String, subTitleText: String? = null, textColor: Int? = null) {

        if (enabled) {
            container.visibility = View.VISIBLE
            val txtTitle = container.findViewById<TextView>(R.id.txt_title)
            txtTitle.text = title
            if (textColor != null) {
                txtTitle.setTextColor(textColor)
            }
            container.setOnClickListener(this)
            subTitleText?.let {
                val txtSubTitle = container.findViewById<TextView>(R.id.txt_subtitle)
                txtSubTitle.text = subTitleText
                txtSubTitle.visibility = View.VISIBLE
            }
        } else {
            container.visibility = View.GONE
        }
    }

    /**
     * There is one callback for each tappable row that onClick maps, eleven in all. There is no
     * callback for the version row.
     */
    interface OnClickListener {

        fun onTermsOfServiceClicked()

        fun onPrivacyPolicyClicked()

        fun onMarketingClicked()

        fun onSiteClicked()

        fun onDNSClicked()

        fun onPrivacyCenterClicked()

        fun onLicenseClicked()

        fun onInfoFaqClicked()

        fun onGoogleMapCopyrightClicked()

        fun onBusinessCustomersClicked()

        fun onRescindingContentClicked()
    }
}
