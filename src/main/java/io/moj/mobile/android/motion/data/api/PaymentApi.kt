package io.moj.mobile.android.motion.data.api

/**
 * Payment methods, on the services host. No screen of the app calls one yet, so it declares none.
 */
interface PaymentApi
