package io.moj.mobile.android.motion.data.api

/**
 * RepairPal shops and repair estimates. No screen of the app calls one yet, so it declares none.
 */
interface RepairPalApi
