/*
 * The typed IMEI is checked by BarcodeUtils.parseIMEI before anything is sent. A valid value is
 * stored in imei, and the inherited syncData claims it; a parse failure shows an error on the
 * field instead. The add button is enabled only while the field holds non-blank text. The help
 * link opens the activity's dialog on where the IMEI is printed.
 */
package io.moj.mobile.android.motion.ui.onboarding.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.shared.ClearErrorTextWatcher
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout
import io.moj.mobile.module.utility.android.validation.BarcodeUtils
import java.text.ParseException

/**
 * The device's IMEI typed by hand, for when the barcode cannot be scanned.
 */
class OnboardingImeiFragment : OnboardingDeviceFragment() {

    private lateinit var imeiEditText: StickyTextInputLayout
    private lateinit var addButton: Button

    override fun getFragmentLayout(): Int = R.layout.fragment_onboarding_imei

    override fun getFragmentTitle(): Int = R.string.onboarding_enter_imei_manually

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // On this step the navigation bar's next stays off, and the add button does the
        // submitting.
        onboardingActivity.navigationFragment?.onNextEnabled(false)
        imeiEditText = root.findViewById(R.id.edit_imei)
        addButton = root.findViewById(R.id.btn_add_device)
        addButton.setOnClickListener(this)
        root.findViewById<View>(R.id.txt_help).setOnClickListener(this)
        // super runs first, keeping the base watcher's handling before the button state is
        // updated.
        imeiEditText.addTextChangedListener(object : ClearErrorTextWatcher(imeiEditText) {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                addButton.isEnabled = s.isNotBlank()
            }
        })
        return root
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_add_device -> try {
                imei = BarcodeUtils.parseIMEI(imeiEditText.text.toString())
                // Any request code starts a claim; 0 is simply passed through to the callback.
                syncData(0)
            } catch (e: ParseException) {
                // The typed text is kept in the field so it can be corrected, and the error shows
                // on the field.
                imeiEditText.error = getString(R.string.wrong_imei_code_dialog_message)
            }
            R.id.txt_help -> onboardingActivity.onFindIMEI()
            else -> super.onClick(v)
        }
    }

    companion object {
        fun newInstance() = OnboardingImeiFragment()
    }
}
