/*
 * Sealed card base, Serializable so a card can travel in fragment arguments.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.details

import java.io.Serializable

sealed class RepairpalCard() : Serializable
