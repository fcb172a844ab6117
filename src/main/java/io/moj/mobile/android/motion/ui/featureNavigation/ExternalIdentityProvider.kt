/*
 * Creates the external identity provider by reflection from a class name in string resources.
 */
package io.moj.mobile.android.motion.ui.featureNavigation

import android.content.Context
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.login.extAuth.ExtIdentityProvider

class ExternalIdentityProvider(val context: Context) : FeatureNavigator {

    override val entryPointClassName: String =
        context.getString(R.string.app_external_id_provider)

    fun newProvider(): ExtIdentityProvider = entryPointClassName.let {
        // The named class needs a constructor taking one Context and must implement
        // ExtIdentityProvider, or reflection or the cast throws.
        Class.forName(it).getDeclaredConstructor(Context::class.java).newInstance(context) as ExtIdentityProvider
    }
}
