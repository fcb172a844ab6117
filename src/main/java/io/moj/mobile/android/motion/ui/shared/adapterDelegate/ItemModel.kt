package io.moj.mobile.android.motion.ui.shared.adapterDelegate

/**
 * One row of a [RecyclerDelegationAdapter]. The adapter asks each [AdapterDelegate] whether it
 * shows a given model.
 */
interface ItemModel
