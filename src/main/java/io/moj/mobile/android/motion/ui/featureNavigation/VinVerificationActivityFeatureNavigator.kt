/*
 * Produces the Intent for the VIN verification screen by handing its construction to a class named
 * in resources, which receives the context and vehicleId.
 */
package io.moj.mobile.android.motion.ui.featureNavigation

import android.content.Context
import android.content.Intent
import io.moj.mobile.android.motion.R

class VinVerificationActivityFeatureNavigator(
    private val context: Context,
    val vehicleId: String
) : FeatureNavigator {

    override val entryPointClassName: String? = context.getString(R.string.vin_verification_activity_entry_point_class_name)

    fun newIntent(): Intent? = with(entryPointClassName) {
        return this?.let {
            // Built with its no-argument constructor; if it isn't a
            // VinVerificationActivityFeatureNavigatorImpl, newIntent() returns null.
            Class
                .forName(it)
                .newInstance()
                .let { it as? VinVerificationActivityFeatureNavigatorImpl }
            ?.newIntent(context, vehicleId)
        }
    }
}
