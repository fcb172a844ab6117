package io.moj.mobile.android.motion.ui.featureNavigation

import android.content.Context
import android.content.Intent
import io.moj.mobile.android.motion.ui.onboarding.vin.VinVerificationActivity

/**
 * Where this flavour verifies a vehicle's VIN (named by
 * R.string.vin_verification_activity_entry_point_class_name and built with its no-argument
 * constructor): VinVerificationActivity.
 */
open class VinVerificationActivityFeatureNavigatorImpl {

    open fun newIntent(context: Context, vehicleId: String): Intent = VinVerificationActivity.newIntent(context, vehicleId)
}
