/*
 * Shows the subcategories of one document category and passes the user's choice on to the hosting
 * activity. The `newInstance` factory packs the category ordinal, vehicle id and optional photo
 * URI into the arguments bundle, and lazy properties unpack them on first use. `onCreateView`
 * inflates the layout, sets the title and builds a presenter that gets this fragment as its
 * listener.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.GloveBoxNavigation
import io.moj.mobile.module.utility.android.extension.setSubtitle
import io.moj.mobile.module.utility.android.extension.setTitleSupport
import io.moj.mobile.module.utility.android.extension.int
import io.moj.mobile.module.utility.android.extension.string

class DocumentSubcategoriesFragment : BaseFragment(), DocumentSubcategoriesAdapter.Listener {

    private val documentCategory: DocumentCategory by lazy {
        // The enum is restored by indexing `values()` with the stored ordinal, so it depends on
        // the enum order staying the same.
        DocumentCategory.values()[arguments.int(ARG_DOCUMENT_CATEGORY)]
    }

    private val vehicleId: String? by lazy {
        arguments.string(ARG_VEHICLE_ID)
    }

    private val photoUri: Uri? by lazy {
        // The safe cast turns a missing or non-`Uri` value into null. The `!!` throws if the
        // fragment was created without an arguments bundle.
        arguments!!.getParcelable<Parcelable>(ARG_PHOTO_URI) as? Uri
    }

    private var presenter: DocumentSubcategoriesPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_document_subcategories, container,
                false)
        // The title format string is filled with the lowercased subcategory name.
        setTitleSupport(getString(subcategoryScreenTitle(documentCategory),
                (subcategoryName(documentCategory, requireContext()).toLowerCase())))
        setSubtitle(null)

        presenter = DocumentSubcategoriesPresenter(view, documentCategory, this)

        return view
    }

    override fun onMenuItemClick(item: DocumentCategory) {
        (activity as GloveBoxNavigation).onShowDocumentCreateScreen(photoUri, vehicleId, item)
    }

    companion object {

        private const val ARG_DOCUMENT_CATEGORY = "DOCUMENT_CATEGORY"
        private const val ARG_VEHICLE_ID = "VEHICLE_ID"
        private const val ARG_PHOTO_URI = "PHOTO_URI"

        fun newInstance(photoUri: Uri?, vehicleId: String, category: DocumentCategory) =
                DocumentSubcategoriesFragment().apply {
                    arguments = Bundle().apply {
                        // The ordinal is stored here and read back by `documentCategory`.
                        putInt(ARG_DOCUMENT_CATEGORY, category.ordinal)
                        putString(ARG_VEHICLE_ID, vehicleId)
                        putParcelable(ARG_PHOTO_URI, photoUri)
                    }
                }
    }

}
