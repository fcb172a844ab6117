/*
 * Sets up the Apptentive SDK at construction when the app enables it, then forwards named events
 * to it. Registration turns on encrypted storage. When a primary user id is stored, it also logs
 * an app-opened event and attaches person data about that user. When disabled, neither
 * construction nor engage touches the SDK.
 */
package io.moj.mobile.android.motion.helper

import com.apptentive.android.sdk.Apptentive
import com.apptentive.android.sdk.ApptentiveConfiguration
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.preferences.Preference
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days

class ApptentiveManager(private val app: App) {

    /**
     * Read once at construction, so later changes to the app flag are not seen.
     */
    private val enabled = app.isApptentiveEnabled

    init {
        if (enabled) {
            val apptentiveConfig = ApptentiveConfiguration(app.apptentiveKey(), app.apptentiveSignature()).apply {
                setShouldEncryptStorage(true)
            }
            Apptentive.register(app, apptentiveConfig)

            // Custom attributes are only sent when a primary user is stored
            Preference.PRIMARY_USER.getValue(app)?.let { userId ->
                engage(ApptentiveEvent.APP_OPENED)

                // Assign a custom attribute to the Apptentive user
                Apptentive.addCustomPersonData(ApptentiveAttribute.USER_ID.tag, userId)
                Preference.USER_EMAIL.getValue(app)?.let { email ->
                    Apptentive.addCustomPersonData(ApptentiveAttribute.EMAIL.tag, email)
                }

                Preference.USER_CREATED_ON_TIME.getLongValue(app, 0L).also {
                    // Counts whole days from the stored creation time to now in UTC. A missing
                    // value falls back to 0, which is the epoch, so the count is very large.
                    Apptentive.addCustomPersonData(ApptentiveAttribute.SIGN_UP_DAYS.tag, Days.daysBetween(DateTime(it), DateTime.now(DateTimeZone.UTC)).days)
                }
                Preference.CONNECTED_DEVICES_COUNT.getIntValue(app, 0).also {
                    Apptentive.addCustomPersonData(ApptentiveAttribute.ACTIVE_DEVICES.tag, it)
                }
                Preference.VEHICLE_STATUS.getValue(app)?.let { status ->
                    Apptentive.addCustomPersonData(ApptentiveAttribute.VEHICLE_STATUS.tag, status)
                }
            }
        }
    }

    fun engage(event: ApptentiveEvent) {
        if (enabled) {
            Apptentive.engage(app, event.tag)
        }
    }
}
