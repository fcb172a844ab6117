/*
 * Fills a parking facility's detail view from a ParkingPop. The photo is loaded with Picasso, the
 * amenities go into a two-column grid and the details text goes into the about section. Each
 * section is made visible only when its data is present; otherwise it keeps the visibility the
 * layout gave it. The photo view is looked up once in init, and initView does the rest.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.parking.overview

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.parking.ParkingPop
import io.moj.mobile.android.motion.ui.features.vehicles.repairpal.details.AmenitiesAdapter

class ParkingOverviewFragmentPresenter(val root: View) {
    private val parkingPhoto: ImageView

    init {
        parkingPhoto = root.findViewById(R.id.img_parking_image)
    }
    fun initView(parkingPop: ParkingPop) {
        val facilityPhoto = parkingPop.facilityPhoto
        if (!facilityPhoto.isNullOrEmpty()) {
            parkingPhoto.visibility = View.VISIBLE
            Picasso.with(root.context).load(parkingPop.facilityPhoto).into(parkingPhoto)
        }

        val amenities: Array<String>? = parkingPop.amenities
        // A null or empty array leaves the amenities container as it is. With two columns, five
        // amenities fill three rows.
        if (amenities != null && amenities.isNotEmpty()) {
            root.findViewById<View>(R.id.container_amenities).visibility = View.VISIBLE

            val amenitiesRecycler = root.findViewById<RecyclerView>(R.id.amentites_recycler)
            amenitiesRecycler.layoutManager = GridLayoutManager(root.context, 2)
            amenitiesRecycler.adapter = AmenitiesAdapter(amenities.toList())
        }

        val details = parkingPop.details
        if (!details.isNullOrEmpty()) {
            root.findViewById<View>(R.id.container_about).visibility = View.VISIBLE
            val dirTextView = root.findViewById<TextView>(R.id.txt_about_parking)
            dirTextView.text = parkingPop.details
        }
    }
}
