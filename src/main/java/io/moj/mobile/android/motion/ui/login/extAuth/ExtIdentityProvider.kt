package io.moj.mobile.android.motion.ui.login.extAuth

import android.content.Context

/**
 * The flavour's external identity provider, named by R.string.app_external_id_provider and made by
 * ExternalIdentityProvider with a (Context) constructor. This flavour signs in with the app's own
 * accounts, so there is no outside session to start or to end.
 */
open class ExtIdentityProvider(val context: Context) {

    open fun init() {}

    open fun logout() {}
}
