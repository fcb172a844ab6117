/*
 * Predictions come in through setAutocompletePredictionList and are held in a private list.
 * getCount, getItem and getView read that list, not ArrayAdapter's own storage. getView fills each
 * item_search_history row with a title, a subtitle and an optional distance, and the distance is
 * formatted in the unit that UnitConversionManager reports. The filter returns the same list
 * whatever was typed and only triggers a redraw. When a suggestion is chosen, its full text goes
 * into the box.
 */
package io.moj.mobile.android.motion.ui.shared.addressPicker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.feature.places.WrappedAutocompletePrediction
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.util.extension.app
import org.koin.android.ext.android.get

/**
 * The suggestions under the location picker's search box: the predictions last looked up, each
 * with its distance when known. The lookup happens elsewhere (PlacesRepository), so the filter
 * keeps every prediction.
 */
class AddressAutoCompleteAdapter(context: Context) :
    ArrayAdapter<WrappedAutocompletePrediction>(context, R.layout.item_search_history) {

    /**
     * All counts and item reads come from this list, so entries added through ArrayAdapter's own
     * add methods would not show.
     */
    private val predictions = ArrayList<WrappedAutocompletePrediction>()

    /**
     * A null list clears the suggestions.
     */
    fun setAutocompletePredictionList(list: List<WrappedAutocompletePrediction>?) {
        predictions.clear()
        list?.let { predictions.addAll(it) }
        notifyDataSetChanged()
    }

    override fun getCount(): Int = predictions.size

    /**
     * A position out of range gives null instead of throwing.
     */
    override fun getItem(position: Int): WrappedAutocompletePrediction? = predictions.getOrNull(position)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_search_history, parent, false)
        val prediction = predictions[position]
        view.findViewById<TextView>(R.id.txt_title).text = prediction.getPrimaryText(null)
        view.findViewById<TextView>(R.id.txt_subtitle).text = prediction.getSecondaryText(null)
        // A null distance sets the field to null, which clears text left from a recycled row.
        view.findViewById<TextView>(R.id.txt_distance).text = prediction.distance?.let { formatDistance(it) }
        return view
    }

    /**
     * Meters in the user's distance unit, one decimal: 2414 m gives "1.5 mi" or "2.4 km".
     */
    private fun formatDistance(meters: Double): String {
        // Any unit other than MILES falls back to kilometres.
        val miles = context.app.get<UnitConversionManager>().distanceUnit == DistanceUnit.MILES
        val unit = if (miles) DistanceUnit.MILES else DistanceUnit.KILOMETERS
        val value = DistanceUnit.METERS.convertTo(unit).convert(meters.toFloat())
        return context.getString(
            if (miles) R.string.search_history_distance_mi else R.string.search_history_distance_km,
            value
        )
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?) = FilterResults().apply {
            // The current list is returned unchanged whatever the constraint, so typing never
            // hides a suggestion here.
            values = predictions
            count = predictions.size
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            notifyDataSetChanged()
        }

        // A result that is not a prediction gives an empty string.
        override fun convertResultToString(resultValue: Any?): CharSequence =
            (resultValue as? WrappedAutocompletePrediction)?.getFullText(null) ?: ""
    }
}
