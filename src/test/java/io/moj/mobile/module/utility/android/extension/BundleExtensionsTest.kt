/*
 * Checks that the nullable Bundle read extensions give their default when the bundle is null, the
 * key is absent or the key holds a stored null, and otherwise give the stored value.
 */
package io.moj.mobile.module.utility.android.extension

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundleExtensionsTest {

    @Test
    fun missingBundleKeyOrStoredNullFallsBackToDefault() {
        val bundle = Bundle().apply { putString("name", null); putString("id", "42"); putInt("count", 3) }
        val missing: Bundle? = null

        assertEquals("fallback", missing.string("id", "fallback"))
        assertEquals("fallback", bundle.string("name", "fallback"))
        assertEquals("42", bundle.string("id"))
        // A null bundle gives an empty array here, not null.
        assertEquals(0, missing.stringArray("list").size)
        assertEquals(3, bundle.int_("count"))
        assertEquals(7L, bundle.long_("absent", 7L))
    }
}
