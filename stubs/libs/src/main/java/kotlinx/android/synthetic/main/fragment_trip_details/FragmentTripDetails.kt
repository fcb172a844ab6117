// Stands in for the Kotlin Android Extensions' synthetic view accessors (kotlinx.android.synthetic),
// whose compiler plugin was retired from Kotlin: the accessors that TripDetailFragment uses on
// layout fragment_trip_details, each finding its view by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_trip_details

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.hookedonplay.decoviewlib.DecoView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.features.vehicles.tripDetails.InfractionsGroup

/**
 * Each accessor here looks its view up afresh through requireView(), which throws
 * IllegalStateException while the fragment has no view (before onCreateView returns or after
 * onDestroyView). The Kotlin Android Extensions accessors instead kept found views in a
 * per-fragment cache and gave null when the fragment had no view.
 */
val Fragment.ivMinimizeMap: View
    get() = requireView().findViewById(R.id.ivMinimizeMap)

val Fragment.tvTouchMapToPan: View
    get() = requireView().findViewById(R.id.tvTouchMapToPan)

val Fragment.container_map: FrameLayout
    get() = requireView().findViewById(R.id.container_map)

val Fragment.tripDetailsGroup: View
    get() = requireView().findViewById(R.id.tripDetailsGroup)

val Fragment.driverScoreGroup: View
    get() = requireView().findViewById(R.id.driverScoreGroup)

val Fragment.dvDriverScore: DecoView
    get() = requireView().findViewById(R.id.dvDriverScore)

val Fragment.dvDriverAverageScore: DecoView
    get() = requireView().findViewById(R.id.dvDriverAverageScore)

val Fragment.tvStartingTime: TextView
    get() = requireView().findViewById(R.id.tvStartingTime)

val Fragment.tvEndTime: TextView
    get() = requireView().findViewById(R.id.tvEndTime)

val Fragment.tvStartingAddress: TextView
    get() = requireView().findViewById(R.id.tvStartingAddress)

val Fragment.tvEndAddress: TextView
    get() = requireView().findViewById(R.id.tvEndAddress)

val Fragment.tvDriverScoreValue: TextView
    get() = requireView().findViewById(R.id.tvDriverScoreValue)

val Fragment.tvDriverAverageScoreValue: TextView
    get() = requireView().findViewById(R.id.tvDriverAverageScoreValue)

val Fragment.tvMaxRpmValue: TextView
    get() = requireView().findViewById(R.id.tvMaxRpmValue)

val Fragment.tvDistanceValue: TextView
    get() = requireView().findViewById(R.id.tvDistanceValue)

val Fragment.tvDistanceLabel: TextView
    get() = requireView().findViewById(R.id.tvDistanceLabel)

val Fragment.tvDurationValue: TextView
    get() = requireView().findViewById(R.id.tvDurationValue)

val Fragment.tvDurationLabel: TextView
    get() = requireView().findViewById(R.id.tvDurationLabel)

val Fragment.tvEfficiencyValue: TextView
    get() = requireView().findViewById(R.id.tvEfficiencyValue)

val Fragment.tvEfficiencyLabel: TextView
    get() = requireView().findViewById(R.id.tvEfficiencyLabel)

val Fragment.tvAverageSpeedValue: TextView
    get() = requireView().findViewById(R.id.tvAverageSpeedValue)

val Fragment.tvAverageSpeedLabel: TextView
    get() = requireView().findViewById(R.id.tvAverageSpeedLabel)

val Fragment.tvMaxSpeedValue: TextView
    get() = requireView().findViewById(R.id.tvMaxSpeedValue)

val Fragment.tvMaxSpeedLabel: TextView
    get() = requireView().findViewById(R.id.tvMaxSpeedLabel)

val Fragment.igInfractions: InfractionsGroup
    get() = requireView().findViewById(R.id.igInfractions)
