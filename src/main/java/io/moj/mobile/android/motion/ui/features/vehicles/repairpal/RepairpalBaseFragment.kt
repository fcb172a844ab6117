package io.moj.mobile.android.motion.ui.features.vehicles.repairpal

import android.location.Location
import io.moj.mobile.android.motion.ui.BaseFragment

/**
 * A screen of the RepairPal flow: it knows where the vehicle is ([location], from which shop
 * distances are measured) and the trouble code being fixed, if any ([dtcCode]).
 */
abstract class RepairpalBaseFragment : BaseFragment() {

    var location: Location? = null

    var dtcCode: String? = null

    /** The hosting activity; only valid while the fragment is attached to a RepairpalActivity. */
    val repairpalActivity: RepairpalActivity
        get() = activity as RepairpalActivity
}
