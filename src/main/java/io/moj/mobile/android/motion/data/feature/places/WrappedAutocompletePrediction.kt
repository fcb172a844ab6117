package io.moj.mobile.android.motion.data.feature.places

import android.text.SpannableString
import android.text.style.CharacterStyle
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AutocompletePrediction

/**
 * An autocomplete prediction together with what PlacesRepository.batchPlaces finds out about it:
 * where the place is and how far it is (in meters) from the point the batch measured from. Both
 * stay null until the place has been looked up.
 */
class WrappedAutocompletePrediction(private val prediction: AutocompletePrediction) {

    val placeId: String?
        get() = prediction.placeId

    var latLng: LatLng? = null

    var distance: Double? = null

    fun getFullText(matchStyle: CharacterStyle?): SpannableString = prediction.getFullText(matchStyle)

    fun getPrimaryText(matchStyle: CharacterStyle?): SpannableString = prediction.getPrimaryText(matchStyle)

    fun getSecondaryText(matchStyle: CharacterStyle?): SpannableString = prediction.getSecondaryText(matchStyle)
}
