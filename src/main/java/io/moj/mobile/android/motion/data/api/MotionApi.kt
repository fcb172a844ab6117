package io.moj.mobile.android.motion.data.api

/**
 * The app's own endpoints on the legacy REST host (environment.apiUrl). No screen of the app calls
 * one yet, so it declares none.
 */
interface MotionApi
