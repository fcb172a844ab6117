/*
 * Card variant holding a Base64-encoded image that the presenter decodes.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.details

data class Photo(val base64Image: String) : RepairpalCard()
