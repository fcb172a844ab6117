/*
 * Shows the glovebox landing screen for one vehicle: a header with the vehicle title, either a
 * loaded photo or a stock icon, and a list of document categories. The vehicle id goes into the
 * arguments bundle and from there to the view model as a Koin parameter. The view hooks are set up
 * in onCreateView and onViewCreated. executeBindings then observes the view model's LiveData and
 * writes into the lateinit views, so those views must already be assigned. A category click goes
 * to the view model, and the fragment turns the resulting open event into a GloveBoxActivity
 * launch.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.helper.supportsFuelApi
import io.moj.mobile.android.motion.ui.BaseMVVMFragment
import io.moj.mobile.android.motion.ui.ImageVO
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.GloveBoxActivity
import io.moj.mobile.android.motion.ui.shared.RemoveFuelApiSignatureTarget
import io.moj.mobile.android.motion.util.extension.getBoolean

import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

open class DocumentCategoriesFragment : BaseMVVMFragment<DocumentCategoriesVM>(),
    DocumentCategoriesAdapter.Listener {

    companion object {

        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"

        /**
         * Builds the fragment with the same bundle layout that newArguments produces, so hosts
         * that create the fragment some other way can reuse that layout.
         */
        fun newInstance(vehicleId: String): DocumentCategoriesFragment {
            return DocumentCategoriesFragment().apply {
                arguments = newArguments(vehicleId = vehicleId)
            }
        }

        fun newArguments(vehicleId: String): Bundle {
            return Bundle().also {
                it.putString(ARG_VEHICLE_ID, vehicleId)
            }
        }
    }

    /**
     * Unlike the lateinit views, the title is nullable, and its observer writes to it through a
     * safe call.
     */
    private var title: TextView? = null
    private lateinit var carPhoto: ImageView
    private lateinit var carBackground: ImageView
    private lateinit var carBackgroundPrism: ImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var carImage: ImageView
    private lateinit var onVehicleImageLoadedTarget: Target

    /**
     * The arguments are read only when the view model is first accessed. A fragment created
     * without a bundle throws at that point because of the !!.
     */
    override val viewModel: DocumentCategoriesVM by viewModel {
        parametersOf(arguments!!.getString(ARG_VEHICLE_ID))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_document_categories, container, false)
        // The back button is shown only when the boolean resource is true. A missing context or a
        // false value hides it.
        view.findViewById<View>(R.id.back_button).visibility =
            if (context?.getBoolean(R.bool.glovebox_toolbar_back_button_visible) == true) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.txt_subtitle).text =
            getString(R.string.glovebox_activity_subtitle)
        view.findViewById<ImageView>(R.id.back_button).setOnClickListener {
            activity?.onBackPressed()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = view.findViewById(R.id.txt_title)
        carPhoto = view.findViewById(com.metropcs.metrosmartride.R.id.carPhoto)
        carBackground = view.findViewById(com.metropcs.metrosmartride.R.id.carBackground)
        carBackgroundPrism = view.findViewById(R.id.car_details_prism_background)
        recyclerView = view.findViewById(com.metropcs.metrosmartride.R.id.recycler)
        carImage = view.findViewById(R.id.car_image)
        // Picasso loads into this target, which wraps carImage. Keeping it in a field holds a
        // reference for as long as the fragment's view exists.
        onVehicleImageLoadedTarget = RemoveFuelApiSignatureTarget(carImage)

        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // Sets only the starting visibility. The carImage observer later overrides it in both
        // branches.
        carBackground.visibility = if (requireContext().supportsFuelApi()) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun executeBindings(viewModel: DocumentCategoriesVM) {
        super.executeBindings(viewModel)
        // Observers are tied to viewLifecycleOwner, so updates stop when the view is destroyed and
        // are registered again with the next view.
        viewModel.title.observe(viewLifecycleOwner) { title?.text = it }
        viewModel.carBackgroundColor.observe(viewLifecycleOwner) {
            // A null colour falls back to white for both the photo tint and the background.
            carPhoto.backgroundTintList = ColorStateList.valueOf(it ?: Color.WHITE)
            carBackground.setBackgroundColor(it ?: Color.WHITE)
        }
        viewModel.carImage.observe(viewLifecycleOwner) { imageVO ->
            when (imageVO) {
                is ImageVO.Url -> {
                    // URL case: hides the stock photo, its background and the prism, then loads
                    // the remote image asynchronously into carImage.
                    carBackground.visibility = View.INVISIBLE
                    carPhoto.visibility = View.INVISIBLE
                    carBackgroundPrism.visibility = View.INVISIBLE
                    carImage.visibility = View.VISIBLE
                    getKoin().rootScope
                        .get<Picasso>()
                        .load(imageVO.url)
                        .into(onVehicleImageLoadedTarget)
                }
                is ImageVO.Resource -> {
                    // Resource case: the reverse of the URL case. carBackground becomes visible
                    // here whatever the fuel-API check decided earlier.
                    carImage.visibility = View.INVISIBLE
                    carBackground.visibility = View.VISIBLE
                    carPhoto.visibility = View.VISIBLE
                    carBackgroundPrism.visibility = View.VISIBLE
                    carPhoto.setImageResource(imageVO.resId)
                    carPhoto.setBackgroundResource(R.drawable.shape_circle_selected_primary_color)
                }
            }
        }
        viewModel.documentCategories.observe(viewLifecycleOwner) {
            // Each new list replaces the adapter as a whole instead of updating the existing one.
            recyclerView.adapter = DocumentCategoriesAdapter(it, this)
        }
        viewModel.openDocumentCategoryEvent.observe(viewLifecycleOwner) {
            // The event is dropped if the fragment is no longer attached to a context.
            val context = context ?: return@observe
            context.startActivity(GloveBoxActivity.newIntent(context, it.assetId, it.assetName, it.category))
        }
    }

    override fun onMenuItemClick(category: DocumentCategory) {
        // Navigation is not started here. It runs through the view model's
        // openDocumentCategoryEvent, which carries the asset id and name along with the category.
        viewModel.openDocumentCategory(category)
    }
}
