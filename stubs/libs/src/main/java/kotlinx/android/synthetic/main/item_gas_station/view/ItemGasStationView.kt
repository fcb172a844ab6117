// Stands in for the Kotlin Android Extensions' synthetic view accessors (kotlinx.android.synthetic),
// whose compiler plugin was retired from Kotlin: the accessors that GasStationsAdapter uses on the
// views of layout item_gas_station, each finding its view by id.
package kotlinx.android.synthetic.main.item_gas_station.view

import android.view.View
import android.widget.TextView
import io.moj.mobile.android.motion.R

val View.nameTextView: TextView
    get() = findViewById(R.id.nameTextView)

val View.priceTextView: TextView
    get() = findViewById(R.id.priceTextView)

val View.distanceTextView: TextView
    get() = findViewById(R.id.distanceTextView)

val View.timeTextView: TextView
    get() = findViewById(R.id.timeTextView)

val View.address1TextView: TextView
    get() = findViewById(R.id.address1TextView)

val View.address2TextView: TextView
    get() = findViewById(R.id.address2TextView)

val View.priceIndicatorTextView: TextView
    get() = findViewById(R.id.priceIndicatorTextView)
