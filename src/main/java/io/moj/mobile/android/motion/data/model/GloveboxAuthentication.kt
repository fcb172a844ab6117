package io.moj.mobile.android.motion.data.model

/**
 * The password the signed-in user gives to open the glovebox.
 */
data class GloveboxAuthentication(val password: String)
