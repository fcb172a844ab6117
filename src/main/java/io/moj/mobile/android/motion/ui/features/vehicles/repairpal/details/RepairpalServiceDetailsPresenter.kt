/*
 * Fills a repair-shop details screen from a root view: the shop's name, address, star rating,
 * distance from a given origin, amenities grid and paged cards, plus an optional trouble-code
 * block with price and description. The constructor looks up every view once, then wires a
 * two-column grid for amenities and a ViewPager whose page indicator is driven by the cards
 * adapter's callback. setServiceDescription overwrites the shop fields and replaces the card list
 * on each call. setDtcStateView reveals the trouble-code block, which starts hidden.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.details

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.model.LatLng
import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.repairpal.DtcDescription
import io.moj.mobile.android.motion.data.model.repairpal.ServiceDescription
import io.moj.mobile.android.motion.data.model.repairpal.toLatLng
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.ui.widget.CirclePageIndicator
import io.moj.mobile.android.motion.util.ContentUtils
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.android.motion.util.extension.app
import io.moj.mobile.module.utility.android.os.ResourceUtils
import org.koin.android.ext.android.getKoin
import kotlin.math.roundToLong

class RepairpalServiceDetailsPresenter(private val root: View, childFragmentManager: FragmentManager) {

    private val recycler: RecyclerView = root.findViewById<View>(com.metropcs.metrosmartride.R.id.recycler) as RecyclerView
    private val dtcPrice: TextView
    private val dtcDescription: TextView
    private val dtcContainer: View
    private val containerAmenities: View
    private val name: TextView
    /**
     * Five slots, one per star. Each is cast as nullable, so a missing view leaves a null slot
     * that the rating loop skips.
     */
    private val star: Array<ImageView?>
    private val votes: TextView
    private val address: TextView
    private val distanceView: TextView
    private val detailsTextView: TextView

    private val cardsAdapter: RepairpalServiceCardsPagerAdapter
    /**
     * Has no backing field. Reading or assigning it goes straight to the adapter, so an assignment
     * replaces the pager's pages.
     */
    private var cardList: List<RepairpalCard>
        get() = cardsAdapter.cardList
        set(value) {
            cardsAdapter.cardList = value
        }

    init {
        recycler.layoutManager = GridLayoutManager(root.context, 2)
        dtcPrice = root.findViewById<View>(R.id.txt_dtc_price) as TextView
        dtcDescription = root.findViewById<View>(R.id.txt_dtc_description) as TextView
        dtcContainer = root.findViewById(R.id.container_dtc_code)
        containerAmenities = root.findViewById(R.id.container_amenities)
        // Stays hidden until setDtcStateView receives a non-null code.
        dtcContainer.visibility = View.GONE
        name = root.findViewById<View>(R.id.txt_title) as TextView
        star = arrayOfNulls(5)
        star[0] = root.findViewById<View>(R.id.img_star1) as ImageView?
        star[1] = root.findViewById<View>(R.id.img_star2) as ImageView?
        star[2] = root.findViewById<View>(R.id.img_star3) as ImageView?
        star[3] = root.findViewById<View>(R.id.img_star4) as ImageView?
        star[4] = root.findViewById<View>(R.id.img_star5) as ImageView?
        votes = root.findViewById<View>(R.id.txt_vote_amount) as TextView
        address = root.findViewById<View>(R.id.txt_address) as TextView
        distanceView = root.findViewById<View>(R.id.txt_distance) as TextView
        detailsTextView = root.findViewById<View>(R.id.txt_details) as TextView

        val indicator = root.findViewById<View>(R.id.page_indicator) as CirclePageIndicator
        // The lambda gets a collection. The indicator shows only when it holds more than one item,
        // and INVISIBLE keeps the indicator's layout space so the page does not shift.
        cardsAdapter = RepairpalServiceCardsPagerAdapter(childFragmentManager) {
            indicator.visibility = if (it.size > 1) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }
        val pager = root.findViewById<View>(R.id.pager) as ViewPager
        pager.adapter = cardsAdapter
        indicator.setViewPager(pager)
        // Keeps up to five pages on each side of the current one alive, so their fragments are not
        // rebuilt while swiping.
        pager.offscreenPageLimit = 5
    }

    fun setServiceDescription(serviceDescription: ServiceDescription, origin: LatLng) {
        val context = root.context
        // Both the label and the branch below read the unit from the Koin root scope, so the text
        // and its label always match the user's current setting.
        val distanceUnitLabel = context.getString(ContentUtils.getLabel(context.app.getKoin().rootScope.get<UnitConversionManager>().distanceUnit))
        val location = serviceDescription.location
        if (location == null) {
            // Without a location, any distance left from an earlier call is cleared.
            distanceView.text = ""
        } else if (context.app.getKoin().rootScope.get<UnitConversionManager>().distanceUnit == DistanceUnit.KILOMETERS) {
            // The distance is rounded to whole meters before
            // conversion, so 2500 m shows as "2.50" km, with two decimals in the device locale.
            val distance = LocationUtils.distanceBetween(location.toLatLng(), origin).roundToLong()
            val distString =
                    String.format(ResourceUtils.getLocale(context), "%.2f", DistanceUnit.METERS.convertTo(DistanceUnit.KILOMETERS).convert(distance.toFloat()))
            distanceView.text = context.getString(R.string.car_status_info_odometer_value_format, distString, distanceUnitLabel)
        } else {
            // Uses the same rounding and two-decimal formatting as the kilometre branch. Only the
            // target unit differs.
            val distance = LocationUtils.distanceBetween(location.toLatLng(), origin).roundToLong()
            val distString =
                    String.format(ResourceUtils.getLocale(context), "%.2f", DistanceUnit.METERS.convertTo(DistanceUnit.MILES).convert(distance.toFloat()))
            distanceView.text = context.getString(R.string.car_status_info_odometer_value_format, distString, distanceUnitLabel)
        }
        // Rating in half-star steps: each star covers two steps (half, full)
        val halfStars = ((serviceDescription.rating ?: 0.0) * 2).roundToLong()
        // Example: a rating of 3.7 gives 7 half steps. Stars 0 to 2 are full (7 ≥ 2, 4, 6), star 3
        // is half (7 ≥ 7 but not ≥ 8), and star 4 is empty. A null rating gives 0, so all stars
        // show borders, and ratings above 5 fill all five.
        for (i in star.indices) {
            if (halfStars >= 2 * i + 1) {
                star[i]?.setImageResource(if (halfStars >= 2 * i + 2) R.drawable.ic_star_black_24dp else R.drawable.ic_star_half_black_24dp)
            } else {
                star[i]?.setImageResource(R.drawable.ic_star_border_black_24dp)
            }
        }
        name.text = serviceDescription.name
        address.text = serviceDescription.displayAddress

        val amenities = serviceDescription.amenities
        // A non-null list shows the section and installs a fresh adapter, replacing whatever a
        // previous call showed. A null list hides the section.
        if (amenities != null) {
            containerAmenities.visibility = View.VISIBLE
            recycler.adapter = AmenitiesAdapter(amenities)
            if (amenities == null) {
                containerAmenities.visibility = View.GONE
            }
        } else {
            containerAmenities.visibility = View.GONE
        }
        // A Location card is added only when the location has both latitude and longitude.
        // Otherwise the pager gets an empty list.
        val cards = ArrayList<RepairpalCard>()
        serviceDescription.location?.let {
            if (it.latitude != null && it.longitude != null) {
                cards.add(Location(serviceDescription))
            }
        }
        cardList = cards
    }

    /**
     * A null code changes nothing, so the block and the details text keep whatever an earlier call
     * set. Nothing here hides the block again.
     */
    fun setDtcStateView(dtcCode: DtcDescription?) {
        if (dtcCode != null) {
            dtcContainer.visibility = View.VISIBLE
            // The price comes from the first resolution only. If there are no resolutions, null is
            // passed to the format.
            dtcPrice.text = root.context.getString(R.string.repairpal_service_price, dtcCode.resolution?.firstOrNull()?.estimatedPrice)
            dtcDescription.text = root.context.getString(R.string.repairpal_service_dtc_description, dtcCode.code, dtcCode.description)
            detailsTextView.text = dtcCode.details
        }
    }
}
