/*
 * Wraps a ServiceItem for display, keeping only the application context, and builds its name from
 * the item's message through a string pattern.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.details

import android.content.Context
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.ServiceItem

class ServiceItemPresentation(context: Context, val source: ServiceItem) {

    private val context: Context = context.applicationContext

    fun getServiceName(): String =
            context.getString(R.string.service_item_name_pattern, source.message)

}
