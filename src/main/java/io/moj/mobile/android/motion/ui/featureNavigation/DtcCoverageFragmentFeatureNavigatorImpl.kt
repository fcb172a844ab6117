package io.moj.mobile.android.motion.ui.featureNavigation

import androidx.fragment.app.Fragment
import io.moj.mobile.android.motion.ui.features.vehicles.overview.dtc.DtcCoverageFragment

/**
 * The DTC coverage screen that dtc_coverage_entry_point_class_name names: DtcCoverageFragmentNavigator
 * builds this class by reflection (no-argument constructor) and asks it for the fragment.
 */
class DtcCoverageFragmentFeatureNavigatorImpl {

    fun newInstance(assetId: String, screenTitle: String, assetName: String, code: String): Fragment =
        DtcCoverageFragment.newInstance(assetId, screenTitle, assetName, code)
}
