/*
 * Hosts the document-category list for one vehicle as a modal screen. The factory methods pack the
 * vehicle id and VIN into the fragment arguments, and the view model is created lazily from that
 * id. Each time the view is created, the fragment also sets the hosting activity's toolbar
 * subtitle.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.AuthenticatedActivity

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf

class DocumentCategoriesModalFragment : DocumentCategoriesFragment() {

    /**
     * The lazy Koin lookup receives the id from the arguments, which is null when the fragment was
     * built without newArguments.
     */
    override val viewModel: DocumentCategoriesVM by lazy {
        getViewModel(DocumentCategoriesVM::class) { parametersOf(arguments?.getString(ARG_VEHICLE_ID)) }
    }

    /**
     * The subtitle is set on every view inflation, so it is applied again after the view is
     * recreated. It is skipped silently when the host is not an AuthenticatedActivity.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.view_document_categories, container, false)
            .also { setSubTitle() }
    }

    private fun setSubTitle() {
        val subTitle = getString(R.string.glovebox_activity_subtitle)
        (activity as? AuthenticatedActivity)?.setToolbarSubtitle(subTitle)
    }

    companion object {
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        private const val ARG_VEHICLE_VIN = "ARG_VEHICLE_VIN"

        fun newInstance(vehicleId: String, vin: String?): DocumentCategoriesModalFragment {
            return DocumentCategoriesModalFragment().also {
                it.arguments = newArguments(vehicleId, vin)
            }
        }

        /**
         * Builds the bundle that both newInstance and any other caller attach as arguments. A null
         * VIN is stored as a null string entry.
         */
        fun newArguments(vehicleId: String, vin: String?): Bundle {
            return Bundle().also { args ->
                args.putString(ARG_VEHICLE_ID, vehicleId)
                args.putString(ARG_VEHICLE_VIN, vin)
            }
        }
    }
}
