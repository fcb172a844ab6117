package io.moj.mobile.android.motion.data.model.fuelapi

import com.google.gson.annotations.SerializedName

/**
 * This class models a long form vehicle from Fuel API.
 */
data class FuelVehicleFull(@SerializedName("bodytype")
                           var bodytype: String?,

                           @SerializedName("created")
                           var created: String?,

                           @SerializedName("drivetrain")
                           var drivetrain: String?,

                           @SerializedName("id")
                           var id: String?,

                           @SerializedName("model")
                           var model: Model?,

                           @SerializedName("modified")
                           var modified: String?,

                           @SerializedName("num_doors")
                           var numDoors: String?,

                           @SerializedName("products")
                           var products: List<Product> = emptyList(),

                           @SerializedName("trim")
                           var trim: String?)
