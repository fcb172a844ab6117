/*
 * Builds the navigation drawer's list of entries and decides which of them are shown. Each enum
 * constant carries a title string, an icon, a flag for the empty state and a text colour
 * attribute. getNavigationItems walks the constants in declaration order and keeps each one whose
 * gate passes. The gates are resource booleans, helper feature checks, flavour-manager
 * capabilities or a debug preference. Because of that walk, the returned list keeps enum order.
 * formattedTitle turns an entry's title resource, plus any argument resources, into display text.
 */
package io.moj.mobile.android.motion.ui.home.navdrawer

import android.content.Context
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.helper.FlavourManager
import io.moj.mobile.android.motion.helper.isBrowseFaqEnabled
import io.moj.mobile.android.motion.helper.isMenuDevicesEnabled
import org.koin.android.ext.android.getKoin

/**
 * titleArgResIds holds string resources that are resolved and passed as format arguments to
 * titleResId. Only DATA_PRIVACY supplies a drawable. Every other entry passes 0, which Android
 * never assigns as a resource id.
 */
enum class NavigationItem(@StringRes private val titleResId: Int,
                          @DrawableRes val iconResId: Int,
                          val activeInEmptyState: Boolean,
                          @AttrRes val activeTextAttrColorId: Int,
                          @StringRes private vararg val titleArgResIds: Int) {
    /**
     * ACCOUNT, NOTIFICATIONS and ABOUT have no case of their own in getNavigationItems, so they
     * fall to the else branch and are always listed.
     */
    ACCOUNT(R.string.nav_account,
            0,
            true,
            R.attr.bodyTextOneColor
           ),
    DEVICES(R.string.nav_devices,
            0,
            false,
            R.attr.bodyTextOneColor
           ),
    APPOINTMENTS(R.string.nav_appointments,
            0,
            false,
            R.attr.bodyTextOneColor
           ),
    PROMOTIONAL_OFFERS(R.string.nav_promotional_offers,
                       0,
                       false,
                       R.attr.bodyTextOneColor
           ),
    NOTIFICATIONS(R.string.nav_notifications,
            0,
            false,
            R.attr.bodyTextOneColor
           ),
    GEOFENCES(R.string.nav_geofences,
              0,
              false,
              R.attr.bodyTextOneColor
             ),
    ALEXA(R.string.alexa,
          0,
          false,
          R.attr.bodyTextOneColor
         ),
    /**
     * TUTORIAL is the only entry with a title argument, so its title is formatted with the text of
     * nav_tutorial_additional_part.
     */
    TUTORIAL(R.string.nav_tutorial,
             0,
             true,
             R.attr.bodyTextOneColor,
             R.string.nav_tutorial_additional_part
            ),
    BROWSE_FAQ(R.string.nav_browse_faq,
               0,
               true,
               R.attr.bodyTextOneColor
              ),
    HELP_AND_FEEDBACK(R.string.nav_help,
                      0,
                      true,
                      R.attr.bodyTextOneColor
                     ),
    ADDITIONAL_INFO(R.string.nav_info,
                    0,
                    true,
                    R.attr.bodyTextOneColor
                   ),
    DATA_PRIVACY(R.string.nav_data_privacy,
                 R.drawable.ic_data_protection,
                 true,
                 R.attr.bodyTextOneColor
                ),
    MARKETING_OPT_IN(R.string.tos_marketing_opt_in,
                     0,
                     true,
                     R.attr.bodyTextOneColor
                    ),
    THIRD_PARTY_APPS(R.string.nav_third_party_apps,
                     0,
                     true,
                     R.attr.bodyTextOneColor
                    ),
    ABOUT(R.string.nav_about,
          0,
          true,
          R.attr.bodyTextOneColor
         ),
    CUSTOM_URL_1(R.string.nav_custom_url_1,
                 0,
                 true,
                 R.attr.bodyTextOneColor
                ),
    CUSTOM_URL_2(R.string.nav_custom_url_2,
                 0,
                 true,
                 R.attr.bodyTextOneColor
                ),
    CUSTOM_URL_3(R.string.nav_custom_url_3,
                 0,
                 true,
                 R.attr.bodyTextOneColor
                ),
    ANALYTICS(R.string.analytics,
              0,
              true,
              R.attr.bodyTextOneColor
             ),
    NETWORK(R.string.network,
            0,
            true,
            R.attr.bodyTextOneColor
           );
    /**
     * Each argument resource is resolved to a string and spread into getString as a format
     * argument. For TUTORIAL, args holds one string, which fills the title's placeholder. For
     * every other entry, args is empty, so the title comes back as plain text.
     */
    fun formattedTitle(context: Context): String {
        val args = titleArgResIds.map { resId ->
            return@map context.getString(resId)
        }.toTypedArray()

        return context.getString(titleResId, *args)
    }

    companion object {
        fun getNavigationItems(context: Context): List<NavigationItem> {
            val result: MutableList<NavigationItem> = mutableListOf()
            // values() returns the constants in declaration order, so changing that order changes
            // the drawer order for every entry that passes its gate.
            NavigationItem.values().forEach { item ->
                when (item) {
                    // APPOINTMENTS and PROMOTIONAL_OFFERS match empty branches, so they are never
                    // added to the result.
                    APPOINTMENTS -> {}
                    PROMOTIONAL_OFFERS -> {}
                    DEVICES -> {
                        // Comparing with true treats both false and null as hidden.
                        if (isMenuDevicesEnabled(context) == true) {
                            result.add(item)
                        }
                    }
                    // GEOFENCES has no condition and is always listed.
                    GEOFENCES -> {
                        result.add(item)
                    }
                    DATA_PRIVACY -> {
                        // The safe call yields null when resources is null, so the entry is
                        // hidden. A bool resource missing from the build makes getBoolean throw
                        // Resources.NotFoundException.
                        if (context.resources?.getBoolean(R.bool.nav_data_privacy_enabled) == true) {
                            result.add(item)
                        }
                    }
                    MARKETING_OPT_IN -> {
                        if (context.resources?.getBoolean(R.bool.nav_marketing_opt_in_enabled) == true) {
                            result.add(item)
                        }
                    }
                    ALEXA -> {
                        // This cast throws ClassCastException if the application context is not
                        // App. The FlavourManager is fetched from Koin's root scope every time
                        // this branch runs.
                        val app: App = context.applicationContext as App
                        val flavourManager: FlavourManager = app.getKoin().rootScope.get()
                        if (flavourManager.supportAlexa() == true) {
                            result.add(item)
                        }
                    }
                    THIRD_PARTY_APPS -> {
                        val app: App = context.applicationContext as App
                        val flavourManager: FlavourManager = app.getKoin().rootScope.get()
                        if (flavourManager.supportsThirdPartyApps() == true) {
                            result.add(item)
                        }
                    }
                    TUTORIAL -> {
                        if (context.resources?.getBoolean(R.bool.show_tutorial_nav_menu_item) == true) {
                            result.add(item)
                        }
                    }
                    BROWSE_FAQ -> {
                        if (isBrowseFaqEnabled(context) == true) {
                            result.add(item)
                        }
                    }
                    HELP_AND_FEEDBACK -> {
                        if (context.resources?.getBoolean(R.bool.nav_help_feedback_enabled) == true) {
                            result.add(item)
                        }
                    }
                    ADDITIONAL_INFO -> {
                        if (context.resources?.getBoolean(R.bool.nav_info_enabled) == true) {
                            result.add(item)
                        }
                    }
                    // NETWORK and ANALYTICS share one gate. Both appear only when SHOW_DEBUG_INFO
                    // is set, and it defaults to false when the preference is unset.
                    NETWORK,
                    ANALYTICS -> {
                        if (Preference.SHOW_DEBUG_INFO.getBooleanValue(context,
                                false) == true) {
                            result.add(item)
                        }
                    }
                    CUSTOM_URL_1 -> {
                        // The three custom URL entries are switched on independently. For example,
                        // enabling only custom_navigation_url_2 lists CUSTOM_URL_2 alone.
                        if (context.resources?.getBoolean(R.bool.custom_navigation_url_1) == true) {
                            result.add(item)
                        }
                    }
                    CUSTOM_URL_2 -> {
                        if (context.resources?.getBoolean(R.bool.custom_navigation_url_2) == true) {
                            result.add(item)
                        }
                    }
                    CUSTOM_URL_3 -> {
                        if (context.resources?.getBoolean(R.bool.custom_navigation_url_3) == true) {
                            result.add(item)
                        }
                    }
                    else -> {
                        result.add(item)
                    }
                }
            }
            return result
        }
    }
}
