/*
 * Serves a filterable dropdown from a private list that only setAutocompletePredictionList
 * replaces. getCount, getItem and getView all read that list rather than ArrayAdapter's own
 * storage. The filter returns the list unchanged for any typed text, so what appears depends only
 * on the last list pushed in.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.location

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.google.android.libraries.places.api.model.AutocompletePrediction
import io.moj.mobile.android.motion.R

/**
 * The suggestions under the roadside location search: the predictions last looked up
 * (PlacesRepository). The lookup happens elsewhere, so the filter keeps every prediction.
 */
class LocationPickerAddressAutoCompleteAdapter(context: Context) :
    ArrayAdapter<AutocompletePrediction>(context, R.layout.item_search_history) {

    /**
     * ArrayAdapter's own items stay empty, which is why the count, item and view methods are
     * overridden to use this list.
     */
    private val predictions = ArrayList<AutocompletePrediction>()

    fun setAutocompletePredictionList(list: List<AutocompletePrediction>) {
        predictions.clear()
        predictions.addAll(list)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = predictions.size

    override fun getItem(position: Int): AutocompletePrediction = predictions[position]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row when one is given. Distance is cleared on every bind, so a reused
        // row never keeps older text.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_search_history, parent, false)
        val prediction = predictions[position]
        // A null style gives plain text with no highlighting of the match.
        view.findViewById<TextView>(R.id.txt_title).text = prediction.getPrimaryText(null)
        view.findViewById<TextView>(R.id.txt_subtitle).text = prediction.getSecondaryText(null)
        view.findViewById<TextView>(R.id.txt_distance).text = null
        return view
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?) = FilterResults().apply {
            values = predictions
            count = predictions.size
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            notifyDataSetChanged()
        }

        // Selecting a suggestion puts its full text in the field, or an empty string when the
        // value is not a prediction.
        override fun convertResultToString(resultValue: Any?): CharSequence =
            (resultValue as? AutocompletePrediction)?.getFullText(null) ?: ""
    }
}
