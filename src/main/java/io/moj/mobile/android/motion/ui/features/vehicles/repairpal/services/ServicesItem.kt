/*
 * Defines the vehicle service entries offered to the user, each with a label, an image and a rule
 * for whether a VIN is needed. getNavigationItems keeps only the entries the current build or
 * device supports. It checks them with Context extensions and a FlavourManager taken from the
 * application's Koin container.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.services

import android.content.Context
import androidx.annotation.BoolRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.helper.FlavourManager
import io.moj.mobile.android.motion.helper.supportOpis
import io.moj.mobile.android.motion.helper.supportsParking
import io.moj.mobile.android.motion.helper.supportsRoadsideAssistance

import org.koin.android.ext.android.getKoin

enum class ServicesItem constructor(@StringRes val nameResId: Int,
                                    @DrawableRes val imgResId: Int,
                                    private val defaultVinRequired: Boolean,
                                    @BoolRes private val vinRequiredResId: Int = 0) {
    PARKING(R.string.smart_parking, R.drawable.smart_parking, false),
    /**
     * The VIN rule comes from a boolean resource, so it can vary by resource configuration; the
     * false default is ignored while this id is non-zero.
     */
    ROADSIDE(R.string.roadside_assistance, R.drawable.roadside_assistance, false, R.bool.roadside_assistance_requires_vin),
    SERVICES(R.string.repairs_and_maintenance, R.drawable.repairs_and_maintenance, true),
    GAS_STATIONS(R.string.gas_stations, R.drawable.gas_station, false);

    fun isVinRequired(context: Context): Boolean {
        return if (vinRequiredResId == 0) {
            defaultVinRequired
        } else {
            context.resources.getBoolean(vinRequiredResId)
        }
    }

    companion object {

        fun getNavigationItems(context: Context): List<ServicesItem> {
            return ArrayList<ServicesItem>().apply {
                val flavourManager: FlavourManager = getApp(context).getKoin().get<FlavourManager>()
                // Iterating values() keeps declaration order, so if all are supported the result
                // is PARKING, ROADSIDE, SERVICES, GAS_STATIONS.
                for (item in values()) {

                    when (item) {

                        PARKING -> if (context.supportsParking()) {
                            add(item)
                        }

                        SERVICES -> if (flavourManager.supportsRepairPal()) {
                            add(item)
                        }

                        ROADSIDE -> if (context.supportsRoadsideAssistance()) {
                            add(item)
                        }

                        GAS_STATIONS -> if (context.supportOpis()) {
                            add(item)
                        }

                        else -> this.add(item)
                    }
                }
            }
        }

        /**
         * Throws ClassCastException if the application context is not an App.
         */
        private fun getApp(context: Context): App = context.applicationContext as App
    }
}
