/*
 * Builds a full-screen dialog from the filter layout and hands the view and the three arguments to
 * GasStationsFilterPresenter, which holds the user's current sort and filter selection. The
 * toolbar's navigation button delivers BUTTON_NEGATIVE and the apply menu item delivers
 * BUTTON_POSITIVE. Both results carry the presenter's current criteria in an Intent passed to
 * onResult, and then the dialog is dismissed. onCreateDialog expects the sort and filter arguments
 * to be present, so instances should come from newInstance or newArguments.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations.filter

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsFilter
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsSort
import io.moj.mobile.android.motion.ui.shared.ResultDialogFragment
import io.moj.mobile.module.utility.android.view.ToolbarUtils

/**
 * Full screen dialog for choosing gas station sorting and filtering criteria
 *
 * Expected result from dialog:
 * - [EXTRA_SORT_CRITERIA] - [GasStationsSort]
 * - [EXTRA_FILTER_CRITERIA] - [GasStationsFilter]
 */
class GasStationsFilterDialogFragment : ResultDialogFragment(), MenuItem.OnMenuItemClickListener {
    companion object {

        /**
         * Key of the sorting criteria in the arguments and in the result
         */
        const val EXTRA_SORT_CRITERIA = "EXTRA_SORT_CRITERIA"

        /**
         * Key of the filtering criteria in the arguments and in the result
         */
        const val EXTRA_FILTER_CRITERIA = "EXTRA_FILTER_CRITERIA"

        /**
         * Argument key telling whether the sort options are shown
         */
        const val EXTRA_SHOW_SORT_BY = "EXTRA_SHOW_SORT_BY"

        /**
         * Creates a new instance of filtering dialog
         * @param sort current sorting criteria
         * @param filter current filtering criteria
         */
        fun newInstance(sort: GasStationsSort, filter: GasStationsFilter, showShortBy: Boolean = true): GasStationsFilterDialogFragment {
            // The dialog is cancelable, so it can also close without going through deliverResult.
            return GasStationsFilterDialogFragment().apply {
                isCancelable = true
                arguments = newArguments(sort, filter, showShortBy)
            }
        }

        /**
         * Builds the same bundle newInstance uses, for callers that need the arguments without the
         * dialog.
         */
        fun newArguments(sort: GasStationsSort, filter: GasStationsFilter, showShortBy: Boolean = true): Bundle {
            return Bundle().apply {
                putSerializable(EXTRA_SORT_CRITERIA, sort)
                putSerializable(EXTRA_FILTER_CRITERIA, filter)
                // Stored as a serializable Boolean; getBoolean in onCreateDialog reads it back,
                // defaulting to true when the key is missing.
                putSerializable(EXTRA_SHOW_SORT_BY, showShortBy)
            }
        }
    }

    /**
     * The presenter is created in onCreateDialog and must exist before deliverResult reads
     * criteria from it.
     */
    lateinit var presenter: GasStationsFilterPresenter

    /**
     * This listener is set only on the apply item, so any click here is a positive result.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        deliverResult(DialogInterface.BUTTON_POSITIVE)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView = LayoutInflater
                .from(context)
                .inflate(R.layout.fragment_gas_stations_filter, null, false)
        // The presenter starts from the sort and filter passed in, and the flag decides whether
        // sort options are offered.
        presenter = GasStationsFilterPresenter(
                dialogView,
                (arguments?.getSerializable(EXTRA_SORT_CRITERIA) as GasStationsSort),
                (arguments?.getSerializable(EXTRA_FILTER_CRITERIA) as GasStationsFilter),
                arguments?.getBoolean(EXTRA_SHOW_SORT_BY, true)!!
        )
        val toolbar = dialogView.findViewById<Toolbar>(R.id.toolbar)
        ToolbarUtils.setupBackNavigation(toolbar, R.attr.bodyTextOneColor)
        // Back navigation still sends the presenter's current criteria; only the negative code
        // tells the receiver to ignore them.
        toolbar.setNavigationOnClickListener { deliverResult(DialogInterface.BUTTON_NEGATIVE) }
        toolbar.inflateMenu(R.menu.menu_apply)
        toolbar.title = getString(R.string.gas_station_filter_fragment_title)
        toolbar.menu.findItem(R.id.apply).setOnMenuItemClickListener(this)

        // The full-screen dialog style lets the custom layout fill the screen.
        return AlertDialog.Builder(context!!, R.style.AppTheme_Dialog_Fullscreen)
                .setView(dialogView)
                .create()
    }

    /**
     * Both result codes produce identical extras, and the result code is the only thing that tells
     * them apart. dismissAllowingStateLoss lets the dialog close even if the result arrives after
     * the state has been saved.
     */
    private fun deliverResult(resultCode: Int) {
        Intent().apply {
            putExtra(EXTRA_SORT_CRITERIA, presenter.getSortingCriteria())
            putExtra(EXTRA_FILTER_CRITERIA, presenter.getFilteringCriteria())
            onResult(resultCode, this)
        }
        dismissAllowingStateLoss()
    }
}
