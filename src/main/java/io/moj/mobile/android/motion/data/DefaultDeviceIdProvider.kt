/*
 * Returns a stable device ID: a random UUID is generated on first request, stored in preferences
 * and reused afterward.
 */
package io.moj.mobile.android.motion.data

import android.content.Context
import io.moj.java.sdk.auth.DeviceIdProvider
import io.moj.mobile.android.motion.data.preferences.Preference
import java.util.UUID

class DefaultDeviceIdProvider(context: Context) : DeviceIdProvider {
    /**
     * Keeps the application context rather than the caller's possibly shorter-lived one.
     */
    private val context: Context = context.applicationContext

    override fun getId(): String {
        var id = Preference.DEVICE_ID.getValue(context)
        if (id == null) {
            id = UUID.randomUUID().toString()
            Preference.DEVICE_ID.setValue(context, id)
        }

        return id
    }
}
