package io.moj.mobile.android.motion.data.api

/**
 * Endpoints of the legacy REST host called without the user's token (long-running, unsigned
 * requests). No screen of the app calls one yet, so it declares none.
 */
interface RestrictedMojioApi
