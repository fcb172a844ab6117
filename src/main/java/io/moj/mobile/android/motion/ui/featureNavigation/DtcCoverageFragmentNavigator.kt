/*
 * Loads the DTC coverage screen by reflection: the class named in resources is built with its
 * no-argument constructor, then acts as a factory that receives the asset and code values given to
 * this navigator.
 */
package io.moj.mobile.android.motion.ui.featureNavigation

import android.content.Context
import androidx.fragment.app.Fragment
import io.moj.mobile.android.motion.R

class DtcCoverageFragmentNavigator(
    private val context: Context,
    private val assetId: String,
    private val screenTitle: String,
    private val assetName: String,
    private val code: String
) : FeatureNavigator {

    override val entryPointClassName: String = context.getString(R.string.dtc_coverage_entry_point_class_name)

    @Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class)
    fun fragment(): Fragment? = with(entryPointClassName) {
        // The as? cast means a class that isn't a DtcCoverageFragmentFeatureNavigatorImpl makes
        // fragment() return null instead of throwing.
        return Class
            .forName(this)
            .newInstance()
            .let { it as? DtcCoverageFragmentFeatureNavigatorImpl }
            ?.newInstance(assetId, screenTitle, assetName, code)
    }
}
