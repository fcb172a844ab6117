package io.moj.mobile.android.motion.data.model

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import io.moj.mobile.android.motion.R

/**
 * The colour a vehicle is shown in (map pin, car icon, roadside requests). [key] is what the
 * vehicles storage entry keeps; DEFAULT is the brand colour and is not offered as a paint colour.
 */
enum class AssetColor(
    val key: String,
    @ColorRes private val colorRes: Int,
    @StringRes val stringResId: Int,
    val showInSelector: Boolean = true
) {
    DEFAULT("default", R.color.asset_color_default, R.string.vehicle_color_default),
    BLACK("black", R.color.asset_color_black, R.string.asset_color_name_black),
    WHITE("white", R.color.asset_color_white, R.string.asset_color_name_white),
    SILVER("silver", R.color.asset_color_silver, R.string.asset_color_name_silver),
    GREY("grey", R.color.asset_color_grey, R.string.asset_color_name_grey),
    RED("red", R.color.asset_color_red, R.string.asset_color_name_red),
    ORANGE("orange", R.color.asset_color_orange, R.string.asset_color_name_orange),
    YELLOW("yellow", R.color.asset_color_yellow, R.string.asset_color_name_yellow),
    GREEN("green", R.color.asset_color_green, R.string.asset_color_name_green),
    BLUE("blue", R.color.asset_color_blue, R.string.asset_color_name_blue),
    PURPLE("purple", R.color.asset_color_purple, R.string.asset_color_name_purple),
    BROWN("brown", R.color.asset_color_brown, R.string.asset_color_name_brown),
    BEIGE("beige", R.color.asset_color_beige, R.string.asset_color_name_beige);

    @ColorRes
    @Suppress("UNUSED_PARAMETER")
    fun getColorId(context: Context): Int = colorRes

    @ColorInt
    fun getColorValue(context: Context): Int = ContextCompat.getColor(context, getColorId(context))

    companion object {
        /** By key or constant name, ignoring case; DEFAULT for null or unknown text. */
        @JvmStatic
        fun fromString(value: String?): AssetColor =
            values().firstOrNull { it.key.equals(value, true) || it.name.equals(value, true) } ?: DEFAULT
    }
}
