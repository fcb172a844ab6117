/*
 * Fills a gas station detail panel from one GasStation: title, street and city lines, distance, an
 * optional phone, a row for each fuel grade that has a price, and a paged card strip.
 * setGasStationDescription must run before getGasStationIntoHistory can return anything, because
 * it stores the station and writes the text views that the history entry copies. Cards reach the
 * pager only through the cardList property, which writes straight into the adapter. The adapter
 * turns each card into a fragment. Phone taps are handed to the Listener.
 */
package io.moj.mobile.android.motion.ui.quick_stop

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.model.LatLng
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.ui.shared.BottomViewPresenter
import io.moj.mobile.android.motion.ui.shared.addressPicker.HistoryGasStation
import io.moj.mobile.android.motion.ui.widget.CirclePageIndicator
import io.moj.mobile.module.utility.android.common.TimeUtils
import java.util.Locale

class GasStationPresenter(
        private val root: View, childFragmentManager: FragmentManager,
        private val listener: Listener
) {
    private val name: TextView = root.findViewById(R.id.txt_title) as TextView
    private val address: TextView = root.findViewById(R.id.txt_address) as TextView
    private val address2: TextView = root.findViewById(R.id.txt_address2) as TextView
    private val distanceView: TextView = root.findViewById(R.id.txt_distance) as TextView
    private val containerAnchoredView = root.findViewById<View>(R.id.container_anchored_view)
    private val pageIndicator: CirclePageIndicator
    private var cardsAdapter: RepairpalServiceCardsPagerAdapter
    /**
     * Has no backing field: reads and writes go to the adapter, so assigning a list replaces the
     * pager's content.
     */
    private var cardList: List<GasStationCard>
        get() = cardsAdapter.cardList
        set(list) {
            cardsAdapter.cardList = list
        }

    private var gasStation: GasStation? = null

    /**
     * Wires the pager, adapter and indicator once. offscreenPageLimit 2 keeps up to two pages on
     * each side of the current one alive.
     */
    init {
        val viewPager = root.findViewById(R.id.pager) as ViewPager
        cardsAdapter = RepairpalServiceCardsPagerAdapter(childFragmentManager) { card ->
            GasStationCardsAdapter.getInstance(card)
        }
        viewPager.adapter = cardsAdapter
        pageIndicator = root.findViewById(R.id.page_indicator) as CirclePageIndicator
        pageIndicator.setViewPager(viewPager)
        viewPager.offscreenPageLimit = 2
    }

    fun setGasStationDescription(station: GasStation, callback: BottomViewPresenter.OnRightButtonClickListener?) {
        val context = root.context
        this.gasStation = station
        // One decimal in the default locale plus the mile label, e.g. 2.345 becomes "2.3" followed
        // by the mi string. A null distance sets null text, so the view shows nothing.
        distanceView.text = station.distanceToStation?.let { "${String.format("%.1f", it)} ${context.getString(R.string.mi)}" }
        name.text = root.resources.getString(R.string.gas_station_details_title, station.stationName)
        address.text = station.address1
        // Street line ends with a comma, e.g. "12 Main St,". A null address1 clears the view.
        address.text = station.address1?.let { "${station.address1},"  }
        // Shows "City, State" only when both are non-null and non-empty. Otherwise the line is set
        // to an empty string.
        address2.text = station.city?.let { city ->
            station.state?.let { state ->
                city.isNotEmpty() && state.isNotEmpty()
            }
        }?.takeIf { it }?.let {
            "${station.city}, ${station.state}"
        } ?: ""

        // The phone view is made visible only when a number exists. The click handler passes no
        // number to callPhone.
        if (station.phone != null) {
            val txtPhone = root.findViewById(R.id.txt_phone) as TextView
            txtPhone.visibility = View.VISIBLE
            txtPhone.text = station.phone
            txtPhone.setOnClickListener { listener.callPhone() }
        }

        // Each grade row is shown only if its price is non-null. See showGasStationItem.
        showGasStationItem(root.findViewById(R.id.premium_gas_item), root.resources.getString(R.string.gas_stations_sort_filter_premium),
                station.premiumPrice, station.premiumDate)
        showGasStationItem(root.findViewById(R.id.regular_gas_item), root.resources.getString(R.string.gas_stations_sort_filter_regular),
                station.unleadedPrice, station.unleadedDate)
        showGasStationItem(root.findViewById(R.id.midgrade_gas_item), root.resources.getString(R.string.gas_stations_sort_filter_midgrade),
                station.midGradePrice, station.midGradeDate)
        showGasStationItem(root.findViewById(R.id.diesel_item), root.resources.getString(R.string.gas_stations_sort_filter_diesel),
                station.dieselPrice, station.dieselDate)

        val cardList = mutableListOf<GasStationCard>()

        val lat = station.latitude
        val lng = station.longitude

        // A location card needs both coordinates, so a station missing either one gets no card.
        lat?.let { lng?.let {
            val endAddress = LatLng(lat, lng)
            cardList.add(Location(endAddress))
        }
        }

        this.cardList = cardList
        // An empty list leaves the container as it was. The indicator dots appear only with two or
        // more cards.
        if (this.cardList.isNotEmpty()) {
            containerAnchoredView.visibility = View.VISIBLE
            if (this.cardList.size > 1) {
                pageIndicator.visibility = View.VISIBLE
            }
        }

        // The directions button in the bottom bar runs the given callback.
        val container: View = root.findViewById(R.id.bottom_container)
        BottomViewPresenter.Builder(container)
                .withRightButton(R.string.live_tracking_navigation_directions, false, callback)
                .build()
    }

    /**
     * Returns null until a station has been set. Uses the displayed texts, so the address carries
     * the trailing comma added above.
     */
    fun getGasStationIntoHistory(): HistoryGasStation? {
        val gasStation = this.gasStation
        return gasStation?.let {
            HistoryGasStation(gasStation, name.text.toString(), address.text.toString(), null)
        }
    }

    /**
     * A null price leaves the row untouched. Otherwise it shows the price as US-format dollars
     * with two decimals, e.g. 3.459 becomes "$3.46", and the date as a relative time span. A null
     * date clears the date text.
     */
    private fun showGasStationItem(gasStationView: View, gasStationType: String, price: Float?, date: Long?) {
        if (price != null) {
            gasStationView.visibility = View.VISIBLE
            val gasType = gasStationView.findViewById(R.id.gas_station_type_tv) as TextView
            gasType.text = gasStationType
            val priceTv = gasStationView.findViewById(R.id.price_text_view) as TextView
            priceTv.text = "$${String.format(Locale.US, "%.2f", price)}"
            val dateTv = gasStationView.findViewById(R.id.date_text_view) as TextView
            dateTv.text = date?.let { TimeUtils.getRelativeTimeSpanString(gasStationView.context, it) }
        }
    }

    interface Listener {
        fun callPhone()
    }
}
