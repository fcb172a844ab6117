/*
 * Card variant whose service description supplies the location shown on a map.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.details

import io.moj.mobile.android.motion.data.model.repairpal.ServiceDescription

data class Location(val serviceDescription: ServiceDescription) : RepairpalCard()
