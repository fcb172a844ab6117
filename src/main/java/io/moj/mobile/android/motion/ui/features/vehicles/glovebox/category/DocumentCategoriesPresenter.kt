/*
 * Drives the vehicle header and the document-category list inside an inflated view. The init block
 * wires the RecyclerView to an adapter of enabled categories, whose clicks go to the caller's
 * listener. The header has two image modes: setting vehicle shows the decorated model icon on its
 * colour, and setting vehicleImageUrl shows the car-image view and loads the URL into it through
 * Picasso. Both modes toggle the same carPhoto, carBackground and carImage views, so whichever
 * property is set last decides what is visible.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.helper.supportsFuelApi
import io.moj.mobile.android.motion.ui.shared.RemoveFuelApiSignatureTarget
import io.moj.mobile.android.motion.util.extension.app

import kotlin.properties.Delegates

import org.koin.android.ext.android.getKoin

class DocumentCategoriesPresenter(private val view: View, listener: DocumentCategoriesAdapter.Listener) {

    /**
     * The decoration colour must be non-null here, because the !! throws before the header is
     * redrawn.
     */
    var vehicle: DecoratedVehicle? = null
        set(value) {
            field = value
            view.findViewById<ImageView>(R.id.carBackground).setBackgroundColor(vehicle?.decoration?.color!!.getColorValue(context))
            setVehicleImage(vehicle?.decoration)
        }

    /**
     * Categories are read once, at construction, from the context. Later changes to which
     * categories are enabled are not picked up.
     */
    private val adapter: DocumentCategoriesAdapter = DocumentCategoriesAdapter(DocumentCategory.enabledCategories(context), listener)
    private val carImage: ImageView = view.findViewById(R.id.car_image)
    private val carBackground: ImageView = view.findViewById(R.id.car_details_prism_background)
    /**
     * A single target is kept and reused for every load.
     */
    private val onVehicleImageLoadedTarget = RemoveFuelApiSignatureTarget(carImage)

    private val context: Context get() = view.context

    // Every new URL replaces the decorated vehicle icon with the loaded photo
    var vehicleImageUrl: String? by Delegates.observable<String?>(null) { _, _, newValue ->
        setVehicleImage(newValue)
    }

    init {
        view.findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    /**
     * Hides the decoration views before the load starts, so a vehicle set earlier stops showing
     * its icon. The Picasso instance is fetched from Koin on every call.
     */
    private fun setVehicleImage(url: String?) {
        carBackground.visibility = View.INVISIBLE
        carImage.visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.carPhoto).visibility = View.INVISIBLE
        view.findViewById<ImageView>(R.id.carBackground).visibility = View.INVISIBLE
        context.app.getKoin().get<Picasso>().load(url).into(onVehicleImageLoadedTarget)
    }

    /**
     * The prism background appears only when the context does not support the fuel API, and then
     * it reads the colour from the vehicle field, not from the decoration argument.
     */
    private fun setVehicleImage(decoration: DecoratedVehicle.Decoration?) {
        if (context.supportsFuelApi()) {
            carBackground.visibility = View.GONE
        } else {
            carBackground.visibility = View.VISIBLE
            carBackground.setBackgroundColor(vehicle?.decoration?.color!!.getColorValue(carBackground.context))
        }

        // With no decoration or icon, the id becomes 0, which setImageResource treats as clearing
        // the image.
        val drawable = decoration?.model?.onlineIconId ?: 0
        carImage.visibility = View.INVISIBLE
        view.findViewById<ImageView>(R.id.carBackground).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.carPhoto).apply {
            visibility = View.VISIBLE
            setImageResource(drawable)
            setBackgroundResource(R.drawable.shape_circle_selected_primary_color)
            // With no colour the tint list is null, so the circle background stays untinted.
            backgroundTintList = vehicle?.decoration?.color?.let { ColorStateList.valueOf(it.getColorValue(context)) }
        }
    }
}
