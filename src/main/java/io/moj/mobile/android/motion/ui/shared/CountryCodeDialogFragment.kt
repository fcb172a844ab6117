/*
 * Builds a single-choice dialog from countries(). newInstance stores the preselected Country in
 * the arguments, and onCreateDialog reads it back to check its row. A tap passes the tapped entry
 * to onResult, then dismisses.
 */
package io.moj.mobile.android.motion.ui.shared

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import io.moj.java.sdk.model.values.Country
import io.moj.mobile.android.motion.R
import io.moj.mobile.module.utility.android.validation.PhoneUtils
import java.util.Locale

/**
 * The countries with their calling codes ("Canada (+1)"), by name, the given one checked. A tap
 * answers RESULT_OK with the picked Country under "EXTRA_COUNTRY_CODE".
 */
class CountryCodeDialogFragment : ResultDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val countries = countries()
        // A missing or non-Country argument gives null; indexOf then returns -1, so no row starts
        // checked.
        val selected = arguments?.getSerializable(ARG_COUNTRY) as? Country
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.country_code_dialog_title)
            .setSingleChoiceItems(countries.map { it.toString() }.toTypedArray(), countries.indexOf(selected)) { dialog, which ->
                onResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_COUNTRY_CODE, countries[which]))
                dialog.dismiss()
            }
            .create()
    }

    companion object {
        val TAG: String = CountryCodeDialogFragment::class.java.simpleName

        private const val ARG_COUNTRY = "ARG_COUNTRY"
        const val EXTRA_COUNTRY_CODE = "EXTRA_COUNTRY_CODE"

        /**
         * A null country is stored as is, which opens the dialog with nothing checked.
         */
        fun newInstance(country: Country?) = CountryCodeDialogFragment().apply {
            arguments = Bundle().apply { putSerializable(ARG_COUNTRY, country) }
        }

        /** Every region with a calling code, named in the device's language. */
        fun countries(): List<Country> {
            val phoneUtil = PhoneUtils.getInstance()
            // Sorting by toString, the same text each row shows, keeps the tapped index "which"
            // pointing at the matching Country in this list.
            return phoneUtil.supportedRegions
                .map { region -> Country(Locale("", region).displayCountry, phoneUtil.getCountryCodeForRegion(region), region) }
                .sortedBy { it.toString() }
        }
    }
}
