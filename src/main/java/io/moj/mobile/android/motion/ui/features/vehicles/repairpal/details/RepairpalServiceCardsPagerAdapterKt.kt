@file:JvmName("RepairpalServiceCardsPagerAdapterKt")

package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.details

import io.moj.mobile.android.motion.R

// RepairpalCard extension properties

val RepairpalCard.layoutRes: Int
    get() = when (this) {
        is Photo -> R.layout.item_repairpal_photo
        is Location -> R.layout.item_repairpal_location
    }
