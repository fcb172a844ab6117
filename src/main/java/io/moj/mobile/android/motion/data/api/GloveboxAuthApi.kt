package io.moj.mobile.android.motion.data.api

/**
 * Glovebox sign-in checks, on the accounts host. No screen of the app calls one yet, so it declares
 * none.
 */
interface GloveboxAuthApi
