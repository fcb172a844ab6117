/*
 * Checks the Preference entries against a real SharedPreferences under Robolectric. The first test
 * covers list entries kept under keys that start with a preference's key: adding, de-duplicating
 * and clearing them by prefix without touching other preferences. The second checks that values
 * keep their type, that a null removes a value, and that logout keys cannot clash by containment.
 * The third checks how environments are stored by name and how the CUSTOM one builds its URLs from
 * the stored service URL.
 */
package io.moj.mobile.android.motion.data.preferences

import android.content.Context
import io.moj.java.sdk.MojioEnvironment
import io.moj.mobile.android.motion.data.environment.BrandedMojioEnvironment
import io.moj.mobile.android.motion.util.EnvironmentUtils
import io.moj.mobile.android.motion.util.getDataOneApiUrl
import io.moj.mobile.android.motion.util.getOpisApiUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun listEntriesAreAddedAndClearedByPrefix() {
        val prefix = Preference.HIDE_SELECTED_DEBUG_INFO.key
        // Each entry is stored as "<index>.<value>", and the value may hold a newline.
        Preference.HIDE_SELECTED_DEBUG_INFO.setValue(context, 0, "Home\nGetVehicles")
        Preference.HIDE_SELECTED_DEBUG_INFO.setValue(context, 0, "GetUser")
        // Adding the same value again does not add a second entry.
        Preference.HIDE_SELECTED_DEBUG_INFO.setValue(context, 0, "GetUser")
        // The list comes back with GetUser first even though Home was added first, so insertion
        // order is not kept.
        assertEquals(listOf("0.GetUser", "0.Home\nGetVehicles"), Preference.getListWithPrefix(context, prefix))

        Preference.SHOW_DEBUG_INFO.setValue(context, true)
        // Only keys under the prefix are cleared; SHOW_DEBUG_INFO, set just before, must survive.
        Preference.clearListWithPrefix(context, prefix)
        assertTrue(Preference.getListWithPrefix(context, prefix).isEmpty())
        assertTrue(Preference.SHOW_DEBUG_INFO.getBooleanValue(context, false))
        // A null context gives an empty list instead of an exception.
        assertTrue(Preference.getListWithPrefix(null, prefix).isEmpty())
    }

    @Test
    fun valuesKeepTheirTypeAndUserOnesAreMarkedForLogout() {
        Preference.PRIMARY_USER.setValue(context, "u1")
        Preference.SESSION_START_TIME.setValue(context, 42L)
        Preference.CONNECTED_DEVICES_COUNT.setValue(context, 2)
        assertEquals("u1", Preference.PRIMARY_USER.getValue(context))
        assertEquals(42L, Preference.SESSION_START_TIME.getLongValue(context))
        // With the extra "VIN1" argument and nothing stored, the default 7 comes back.
        assertEquals(7L, Preference.RECALLS_READ_TIMESTAMP.getLongValue(context, 7L, "VIN1"))
        assertEquals(2, Preference.CONNECTED_DEVICES_COUNT.getIntValue(context, 0))
        // Setting null removes the value, so getValue returns null.
        Preference.PRIMARY_USER.setValue(context, null as String?)
        assertNull(Preference.PRIMARY_USER.getValue(context))

        assertTrue(Preference.PRIMARY_USER.clearOnLogout && Preference.SELECTED_ASSET.clearOnLogout)
        assertFalse(Preference.ENVIRONMENT.clearOnLogout || Preference.DEVICE_ID.clearOnLogout)
        // If one key were "USER" and another "USER_X", the count for "USER" would be 2 and the
        // assertion would fail with that preference's name.
        val keys = Preference.values().map { it.key }
        // LogoutTask drops every key that contains a logout key, so none may contain another one.
        Preference.values().filter { it.clearOnLogout }.forEach { logout ->
            assertEquals(logout.name, 1, keys.count { it.contains(logout.key) })
        }
    }

    @Test
    fun environmentIsStoredByNameAndCustomPartnersUseTheServicesHost() {
        // An unknown name gives null, not a default environment.
        assertNull(EnvironmentUtils.fromKey(context, "NOPE"))
        val custom = EnvironmentUtils.fromKey(context, "CUSTOM")!!
        assertEquals("CUSTOM", EnvironmentUtils.getKey(custom))
        // With no stored name the PROD environment is chosen.
        assertEquals(MojioEnvironment.PROD, EnvironmentUtils.resolve(context, null).mojioEnvironment)

        Preference.ENVIRONMENT_URL_SERVICE.setValue(context, "http://127.0.0.1:8080/")
        assertEquals("http://127.0.0.1:8080", custom.getDataOneApiUrl())
        assertEquals("http://127.0.0.1:8080/RealtimePriceService/RealtimePriceServicePlus.asmx/", getOpisApiUrl(custom))
        // PROD ignores the stored service URL and keeps its own fixed decode host.
        assertEquals("https://api.dataonesoftware.com", BrandedMojioEnvironment(context, MojioEnvironment.PROD).getDataOneApiUrl())
    }
}
