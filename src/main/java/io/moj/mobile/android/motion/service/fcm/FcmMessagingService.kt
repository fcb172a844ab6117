/*
 * Handles Firebase Cloud Messaging callbacks for the signed-in user. A token refresh starts
 * FcmRegistrationService, and each data message is routed by its "observer" field to an ignition
 * handler or an activity-stream handler, unless Intercom claims the push while the analytics flag
 * resource is on. The ignition path parses a Vehicle and re-fetches it through MojioClient. The
 * activity path parses an ActivityObject, refreshes vehicle or Mojio lists for some event types
 * and builds a type-specific detail Intent, then posts a notification, adds a per-vehicle group
 * summary on Android O and later, and plays the chosen sound itself through RingtoneManager. Both
 * paths report to analytics when the measured delivery delay reaches MIN_DELAY_THRESHOLD, and the
 * mutable notificationActivityId counter is the only state carried from one message to the next.
 */
package io.moj.mobile.android.motion.service.fcm

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import io.intercom.android.sdk.push.IntercomPushClient
import io.moj.java.sdk.Query
import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.java.sdk.model.response.ListResponse
import io.moj.java.sdk.model.stream.ActivityObject
import io.moj.java.sdk.model.stream.IconType
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.BuildConfig
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.EmptyCallback
import io.moj.mobile.android.motion.data.callback.GetVehiclesDataPersistingCallback
import io.moj.mobile.android.motion.data.model.activity_streams.ActivityMotionStreamType
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.ToolbarActivity
import io.moj.mobile.android.motion.ui.featureNavigation.VinVerificationActivityFeatureNavigator
import io.moj.mobile.android.motion.ui.features.vehicles.parking.details.ParkingDetailActivity
import io.moj.mobile.android.motion.ui.features.vehicles.tripDetails.TripDetailsActivity
import io.moj.mobile.android.motion.ui.home.HomeActivity
import io.moj.mobile.android.motion.ui.home.contextualcard.card.OilWarningType
import io.moj.mobile.android.motion.ui.settings.notifications.details.NotificationDetailActivity
import io.moj.mobile.android.motion.ui.shared.NotificationSound
import io.moj.mobile.android.motion.util.ActivityObjectUtils
import io.moj.mobile.android.motion.util.LocalTimeUtils
import io.moj.mobile.android.motion.util.NotificationUtils
import io.moj.mobile.module.utility.android.extension.TAG
import io.moj.mobile.module.utility.android.extension.resolveColorRes
import io.moj.mobile.module.utility.android.validation.SanityUtils
import org.koin.android.ext.android.get

/**
 *
 * Service for receiving FCM messages.
 *
 */
class FcmMessagingService : FirebaseMessagingService() {

    /**
     * Running counter that supplies both the notification id and the PendingIntent request code,
     * starting at the R.id.notification_activity value and rising by one for each use. If that
     * value is N, the first message uses N for its notification, and N+1 for its summary on O and
     * later; the next message starts at N+2. Because it is an instance field, it starts again from
     * N whenever a new service instance is created.
     */
    private var notificationActivityId = R.id.notification_activity

    // constants
    companion object {

        private val TAG: String = FcmMessagingService::class.java.simpleName

        /**
         * Both keys must be in the data map. The observer value picks the handler, and the entity
         * value is the JSON payload that the handler parses.
         */
        private const val FCM_OBSERVER_KEY = "observer"
        private const val FCM_OBSERVER_ENTITY = "entity"

        /**
         * The only observer values that handleFcmMessage routes; a message with any other observer
         * is dropped without a log line.
         */
        private const val KEY_OBSERVER_ACTIVITIES = "activities-all"
        private const val KEY_OBSERVER_IGNITION = "ignition-all"

        /**
         * The delay at which a notification is reported, compared with "now minus send or publish
         * time". Against RemoteMessage.sentTime, which is epoch milliseconds, this is 15 seconds:
         * sent at 1000 and received at 17000 gives 16000 and is tracked, while received at 15999
         * gives 14999 and is not.
         */
        private const val MIN_DELAY_THRESHOLD = 15000L
        /**
         * Property names passed to Event.trackDelayedNotification. The published-epoch, type,
         * notification-id and user-id keys are sent only by the activity-stream path; the ignition
         * path sends only the message id, send time, device time and difference.
         */
        private const val KEY_PUBLISHED_EPOCH = "Fcm_Notification_Published"
        private const val KEY_DEVICE_NOW_EPOCH = "Fcm_Notification_Received"
        private const val KEY_GOOGLE_MESSAGE_ID = "Fcm_Notification_MessageId"
        private const val KEY_GOOGLE_SENT_EPOCH = "Fcm_Notification_GoogleSent"
        private const val KEY_NOTIFICATION_TYPE = "Fcm_Notification_Type"
        private const val KEY_NOTIFICATION_ID = "Fcm_Notification_Id"
        private const val KEY_USER_ID = "Fcm_User_Id"
        private const val KEY_TIME_DIF = "Fcm_Notification_TimeDif"
    }


    /**
     * Only reacts to the refresh. The token value is not handed to the registration service,
     * because the intent is built from this context alone.
     */
    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)

        Log.i(TAG, "Refreshed token")

        // From Android O, starting an ordinary service while the app is in the background throws
        // IllegalStateException, so the foreground variant is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startForegroundService(FcmRegistrationService.newIntent(this))
            } catch (e: IllegalStateException) {
                // Start failures on either branch are logged and swallowed, so a failed start does
                // not throw out of the token callback; registration simply does not run for this
                // refresh.
                Log.e(TAG, "ERROR!! - ${e.message}")
            } catch (e: SecurityException) {
                Log.e(TAG, "ERROR!! - ${e.message}")
            }
        } else {
            try {
                startService(FcmRegistrationService.newIntent(this))
            } catch (e: IllegalStateException) {
                Log.e(TAG, "ERROR!! - ${e.message}")
            } catch (e: SecurityException) {
                Log.e(TAG, "ERROR!! - ${e.message}")
            }
        }
    }

    /**
     * Entry point for every incoming message. The order of checks matters: the login check runs
     * first, so nothing is processed without a primary user, not even Intercom pushes; the
     * Intercom check runs next, and only unclaimed messages reach the app's own handling.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val from = message.from
        val data = message.data

        Log.i(TAG, "Received FCM message\tfrom=$from\tdata=$data")

        // An empty or null stored primary user means no one is signed in, and the whole message is
        // dropped.
        val primaryUser = Preference.PRIMARY_USER.getValue(this)
        if (TextUtils.isEmpty(primaryUser)) {
            Log.w(TAG, "User not logged in, suppressing notification")
            return
        }

        // Set only when Intercom recognises the payload. When the analytics flag is off, Intercom
        // payloads fall through to handleFcmMessage like any other message, where they are ignored
        // unless they carry the observer keys.
        var suppressStandardProcessing = false

        // Intercom push handling is only active when analytics are enabled
        if (resources.getBoolean(R.bool.analytics_enabled)) {
            if (data != null) {
                // check with intercom if this is a push for them
                val intercomPushClient = IntercomPushClient()
                if (intercomPushClient.isIntercomPush(data)) {
                    // if Intercom message, flag to suppress Mojio standard processing
                    suppressStandardProcessing = true

                    // let Intercom handle message
                    intercomPushClient.handlePush(application, data)
                }
            }
        }

        if (!suppressStandardProcessing) {
            // The message id and Google send time are forwarded only so the handlers can report
            // delivery delay.
            handleFcmMessage(data, message.messageId, message.sentTime)
        }
    }

    /**
     * Dispatches on the observer value; the Boolean results of both handlers are discarded here,
     * so a false return only ends that handler early.
     */
    private fun handleFcmMessage(data: Map<String, String>?, messageId: String?, messageSentTime: Long) {
        if (data == null) {
            return
        }

        // Extract out the observer and entity
        if (data.containsKey(FCM_OBSERVER_KEY) && data.containsKey(FCM_OBSERVER_ENTITY)) {
            val observer = data[FCM_OBSERVER_KEY]
            val entity = data[FCM_OBSERVER_ENTITY]
            // An observer key with a null entity value, or an unknown observer, does nothing.
            when (observer) {
                KEY_OBSERVER_ACTIVITIES -> if (entity != null) onVehicleNotification(entity, messageId, messageSentTime)
                KEY_OBSERVER_IGNITION -> if (entity != null) onIgnitionObserver(entity, messageId, messageSentTime)
            }
        }
    }

    /**
     * Handles ignition changes without posting any notification; its only visible effects are the
     * delay report and a queued vehicle request. It returns false for an invalid payload and true
     * once the request is enqueued.
     */
    private fun onIgnitionObserver(entity: String, messageId: String?, messageSentTime: Long): Boolean {

        val currentLocalTime = LocalTimeUtils.getCurrentLocalTime(this)
        // The delay is measured from the FCM send time, because this path reads no publish time
        // from the payload.
        val timeDiff = currentLocalTime - messageSentTime
        if (timeDiff >= MIN_DELAY_THRESHOLD) {
            Event.trackDelayedNotification(
                    this,
                    Pair(KEY_GOOGLE_MESSAGE_ID, messageId),
                    Pair(KEY_GOOGLE_SENT_EPOCH, messageSentTime.toString()),
                    Pair(KEY_DEVICE_NOW_EPOCH, currentLocalTime.toString()),
                    Pair(KEY_TIME_DIF,timeDiff.toString())
            )
        }

        // Extract the vehicle
        val vehicle = Gson().fromJson<Vehicle>(entity, Vehicle::class.java)

        // A payload that Gson parses to null, or that has no id or ignition state, is ignored.
        // Malformed JSON already fails inside fromJson before this check.
        if (vehicle == null || TextUtils.isEmpty(vehicle.getId()) || SanityUtils.isNull(vehicle.getIgnitionState())) {
            Log.w(TAG, "Vehicle $entity is invalid")
            return false
        }

        val vehicleId = vehicle.getId()
        // The callback is built with the App instance and a "GetVehicle" label, and the response
        // is handled there; this method does not wait for it.
        val callback = DataPersistingCallback<Vehicle>(application as App, TAG, "GetVehicle")
        val mojioClient: MojioClient = get()
        mojioClient.rest().getVehicle(vehicleId).enqueue(callback)

        // True means the request was queued, not that it succeeded.
        return true
    }

    /**
     * Turns an activity-stream payload into a user notification. It returns false when the payload
     * does not parse, the type is unknown, no detail Intent can be built or the vehicle id is
     * missing. It returns true when a notification is posted and also when notifications are
     * turned off for the vehicle, which is treated as handled.
     */
    private fun onVehicleNotification(entity: String, messageId: String?, messageSentTime: Long): Boolean {
        // Deserialize activity object
        val activityObject = Gson().fromJson(entity, ActivityObject::class.java)
        if (activityObject != null) {
            // An unrecognised stream type stops here, before any analytics report, data refresh or
            // counter use.
            val type = ActivityMotionStreamType.fromActivityObject(this, activityObject) ?: return false

            //
            // Determine how long it took between published hit to Mojio and the event hitting the device, log message with the
            // details if the delay is higher than expected window
            //

            val published = activityObject.getPublished()

            val currentLocalTime = LocalTimeUtils.getCurrentLocalTime(this)
            // Unlike the ignition path, the delay is measured from the server publish time, and
            // the Google send time is still reported alongside it. For example, published at
            // 100000 and checked at 116000 gives 16000, which reaches the threshold.
            val timeDiff = currentLocalTime - published
            if (timeDiff >= MIN_DELAY_THRESHOLD) {
                Event.trackDelayedNotification(
                        this,
                        Pair(KEY_GOOGLE_MESSAGE_ID, messageId),
                        Pair(KEY_PUBLISHED_EPOCH, published.toString()),
                        Pair(KEY_GOOGLE_SENT_EPOCH, messageSentTime.toString()),
                        Pair(KEY_DEVICE_NOW_EPOCH, currentLocalTime.toString()),
                        Pair(KEY_NOTIFICATION_TYPE, type.toString()),
                        Pair(KEY_NOTIFICATION_ID, activityObject.id),
                        Pair(KEY_USER_ID, activityObject.actor.id),
                        Pair(KEY_TIME_DIF,timeDiff.toString())
                )
            }

            // Refresh cached data for the affected activity types
            val mojioClient: MojioClient = get()
            // Two page sizes read from integer resources: one for vehicle lists and one for Mojio
            // lists.
            val query = Query()
                    .top(resources.getInteger(R.integer.vehicles_to_sync))

            val mojioQuery = Query()
                    .top(resources.getInteger(R.integer.mojios_to_sync))
            when (type) {
                // An unplugged device refreshes both the vehicle list and the Mojio list. The
                // Mojio callback is configured with withDelete(Mojio::class.java).
                ActivityMotionStreamType.DEVICE_UNPLUGGED -> {
                    mojioClient.rest().getVehicles(query).enqueue(
                            GetVehiclesDataPersistingCallback(baseContext, application as App,
                                    EmptyCallback(baseContext, TAG, "GetVehiclesData")))
                    mojioClient.rest().getMojios(mojioQuery).enqueue(
                            DataPersistingCallback<ListResponse<Mojio>>(application as App, TAG, "GetMojios")
                            .withDelete(Mojio::class.java))
                }
                // The tire and oil alerts refresh only the vehicle list.
                ActivityMotionStreamType.TIRE_PRESSURE,
                ActivityMotionStreamType.OIL_TEMPERATURE,
                ActivityMotionStreamType.OIL_PRESSURE,
                ActivityMotionStreamType.OIL_LEVEL -> {
                    mojioClient.rest().getVehicles(query).enqueue(
                            GetVehiclesDataPersistingCallback(baseContext, application as App,
                                    EmptyCallback(baseContext, TAG, "GetVehiclesData")))
                }
                // A new car refreshes both lists, like an unplugged device, and may also open
                // HomeActivity for that vehicle.
                ActivityMotionStreamType.CAR_ADDED -> {
                    mojioClient.rest().getVehicles(query).enqueue(
                            GetVehiclesDataPersistingCallback(baseContext, application as App,
                                    EmptyCallback(baseContext, TAG, "GetVehiclesData")))
                    mojioClient.rest().getMojios(mojioQuery).enqueue(
                            DataPersistingCallback<ListResponse<Mojio>>(application as App, TAG, "GetMojios")
                            .withDelete(Mojio::class.java))
                    // Copying baseContext into a local val is what allows the smart cast to
                    // HomeActivity; a property read through a getter cannot be smart-cast.
                    val baseContext = baseContext
                    if (baseContext is HomeActivity && !baseContext.hasMultipleAssets()) {
                        // if only one car, jump immediately
                        startActivity(HomeActivity.newNormalStateIntent(this, ActivityObjectUtils.getVehicleId(this, activityObject)))
                    }
                }
                else -> {
                }
            }

            // The refresh requests above are already enqueued even if no Intent can be built and
            // the method returns false here.
            val intent = getVehicleNotificationIntent(activityObject, type) ?: return false

            val intentFlag = PendingIntent.FLAG_CANCEL_CURRENT
            // Taken before the vehicle-id and enabled checks below, so a message that returns
            // early still uses up a counter value.
            val notificationId = notificationActivityId++
            val pendingIntent = PendingIntent.getActivity(
                    this,
                    notificationId,
                    intent,
                    intentFlag)

            // Notification Data
            var nameMapString = ActivityObjectUtils.getNameMapString(this, activityObject)

            // With no name string, the title falls back to the placeholder title formatted with
            // the app name.
            if (nameMapString == null) {
                nameMapString = getString(R.string.settings_notifications_placeholder_title, getString(R.string.app_name))
            }

            val summaryTitle = NotificationUtils.customizeNotificationTitle(this, nameMapString, type)
            // A missing summary string leaves the body empty.
            var summaryText = ActivityObjectUtils.getSummaryMapString(this, activityObject) ?: ""

            // Checked after the Intent is built; some branches of getVehicleNotificationIntent,
            // such as TRIP_ENDED and PARKING, do not need a vehicle id, so this check can still
            // fail here.
            val vehicleId = ActivityObjectUtils.getVehicleId(this, activityObject) ?: return false

            // Notifications disabled for this vehicle suppress the notification and the sound but
            // not the data refresh above, and the method still reports success.
            if (!NotificationUtils.areNotificationsEnabled(this, Gson(), vehicleId)) {
                return true
            }

            // Both sound values are read before the notification is posted; playStandAloneSound
            // uses them right after notify.
            val soundResId = getSoundResId(this, activityObject, type)
            val usesDefaultAndroidSound = useDefaultAndroidSound(this, activityObject, type)

            // The channel id is the decimal string of the resource id integer, and the same string
            // is used for the summary notification.
            val channel = R.id.notification_activity.toString()

            // Speed alerts rewrite the body through the same formatter that
            // getVehicleNotificationIntent uses for the HIGH_SPEED detail screen title.
            if (type === ActivityMotionStreamType.HIGH_SPEED) {
                summaryText = NotificationUtils.getFormattedSpeedLimitTitle(this, summaryText)
            }

            // build and send notification
            val notification = NotificationUtils.buildNotification(this, summaryTitle, summaryText, vehicleId, channel, false, 0, pendingIntent)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Each message gets a new id from the counter, so earlier notifications are kept
            // rather than replaced.
            notificationManager.notify(notificationId, notification)

            // The sound is played separately from the notification, after it is posted.
            playStandAloneSound(usesDefaultAndroidSound, soundResId)

            // On O and later a group-summary notification is added, with the vehicle id as its
            // group key and the vehicle name as its summary text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                val vehicleName = ActivityObjectUtils.getVehicleName(this, activityObject)

                // Add a summary notification for this vehicle's notification group
                val summaryPendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT

                // The summary tap opens HomeActivity for this vehicle, and its PendingIntent takes
                // the next counter value as its request code.
                val summaryIntent = HomeActivity.newNormalStateIntentForSummaryNotification(this, vehicleId)

                val summaryPendingIntent = PendingIntent.getActivity(this,
                        notificationActivityId++, summaryIntent, summaryPendingIntentFlag)

                val summaryNotification = buildSummaryNotification(channel, vehicleName, vehicleId, summaryPendingIntent)

                // The summary id comes from the vehicle id hash, so each vehicle has one summary
                // that is replaced on every new message for it, unlike the per-message ids above.
                notificationManager.notify(Math.abs(vehicleId.hashCode()), summaryNotification)
            }

            return true
        }
        return false
    }

    /**
     * Picks the raw sound resource for a stream type. Types with user settings look up the stored
     * NotificationSound for the vehicle, or for the geofence object, and take its soundResId;
     * unplugged and service messages use a fixed sound; car-added and parking keep the alarm
     * default; every other type gets 0.
     */
    private fun getSoundResId(context: Context, activityObject: ActivityObject, type: ActivityMotionStreamType): Int {
        // This default survives only for CAR_ADDED and PARKING, because every other branch assigns
        // a value.
        var soundResId = R.raw.push_notification_alarm

        val vehicleId = ActivityObjectUtils.getVehicleId(context, activityObject)

        when (type) {
            // Each lookup gets a Gson instance resolved through Koin's get().
            ActivityMotionStreamType.TRIP_STARTED -> soundResId = NotificationUtils.getTripStartSoundNotification(context, get(), vehicleId!!).soundResId
            ActivityMotionStreamType.TRIP_ENDED -> soundResId = NotificationUtils.getTripEndedSoundNotification(context, get(), vehicleId!!).soundResId
            ActivityMotionStreamType.LOW_FUEL -> soundResId = NotificationUtils.getLowFuelSoundNotification(context, get(), vehicleId!!).soundResId
            ActivityMotionStreamType.HIGH_SPEED -> soundResId = NotificationUtils.getSpeedSoundNotification(context, get(), vehicleId!!).soundResId
            ActivityMotionStreamType.SEATBELT -> soundResId = NotificationUtils.getSeatbeltSoundNotification(context, get(), vehicleId!!).soundResId
            ActivityMotionStreamType.OIL_LEVEL -> soundResId = NotificationUtils.getOilLevelSoundNotification(context, get(), vehicleId!!).soundResId
            ActivityMotionStreamType.OIL_TEMPERATURE -> soundResId = NotificationUtils.getOilTemperatureSoundNotification(context, get(), vehicleId!!).soundResId
            ActivityMotionStreamType.OIL_PRESSURE -> soundResId = NotificationUtils.getOilPressureSoundNotification(context, get(), vehicleId!!).soundResId
            ActivityMotionStreamType.TIRE_PRESSURE -> soundResId = NotificationUtils.getTirePressureSoundNotification(context, get(), vehicleId!!).soundResId
            ActivityMotionStreamType.TOW_ALERT -> soundResId = NotificationUtils.getTowAlertSoundNotification(context, get(), vehicleId!!).soundResId
            ActivityMotionStreamType.DISTURBANCE_ALERT -> soundResId = NotificationUtils.getDisturbanceSoundNotification(context, get(), vehicleId!!).soundResId
            ActivityMotionStreamType.CHECK_ENGINE -> soundResId = NotificationUtils.getEngineLightSoundNotification(context, get(), vehicleId!!).soundResId
            ActivityMotionStreamType.LOW_BATTERY -> soundResId = NotificationUtils.getLowBatterySoundNotification(context, get(), vehicleId!!).soundResId
            ActivityMotionStreamType.DTC -> soundResId = NotificationUtils.getDtcSoundNotification(context, get(), vehicleId!!).soundResId
            ActivityMotionStreamType.RECALL -> soundResId = NotificationUtils.getRecallSoundNotification(context, get(), vehicleId!!).soundResId
            // Geofence settings are keyed by the geofence object id rather than by the vehicle id.
            ActivityMotionStreamType.ENTER_GEOFENCE, ActivityMotionStreamType.EXIT_GEOFENCE -> {
                val objectId = ActivityObjectUtils.getObjectId(activityObject)
                soundResId = NotificationUtils.getGeofenceSoundNotification(context, get(), objectId!!).soundResId
            }
            // These two types share one fixed sound regardless of settings.
            ActivityMotionStreamType.DEVICE_UNPLUGGED, ActivityMotionStreamType.SERVICE_MESSAGE -> soundResId = R.raw.normal3
            ActivityMotionStreamType.CAR_ADDED, ActivityMotionStreamType.PARKING -> {
            }
            else -> soundResId = 0
        }

        // A result of 0 means playStandAloneSound plays nothing unless useDefaultAndroidSound
        // returned true.
        return soundResId
    }

    /**
     * True only when the stored choice for this type is NotificationSound.DEFAULT. Returns false
     * when there is no vehicle id.
     */
    private fun useDefaultAndroidSound(context: Context, activityObject: ActivityObject, type: ActivityMotionStreamType): Boolean {
        // Uses the same per-type settings lookups as getSoundResId, but with a new Gson instance
        // for each call.
        val vehicleId = ActivityObjectUtils.getVehicleId(context, activityObject)
        var usesAndroidDefaultSound = false
        if (vehicleId == null)
            return false
        // Types outside this when, such as DEVICE_UNPLUGGED, SERVICE_MESSAGE, CAR_ADDED and
        // PARKING, return false, so they play their resource from getSoundResId.
        when (type) {
            ActivityMotionStreamType.TRIP_STARTED -> usesAndroidDefaultSound = NotificationUtils.getTripStartSoundNotification(context, Gson(), vehicleId) === NotificationSound.DEFAULT
            ActivityMotionStreamType.TRIP_ENDED -> usesAndroidDefaultSound = NotificationUtils.getTripEndedSoundNotification(context, Gson(), vehicleId) === NotificationSound.DEFAULT
            ActivityMotionStreamType.LOW_FUEL -> usesAndroidDefaultSound = NotificationUtils.getLowFuelSoundNotification(context, Gson(), vehicleId) === NotificationSound.DEFAULT
            ActivityMotionStreamType.HIGH_SPEED -> usesAndroidDefaultSound = NotificationUtils.getSpeedSoundNotification(context, Gson(), vehicleId) === NotificationSound.DEFAULT
            ActivityMotionStreamType.SEATBELT -> usesAndroidDefaultSound = NotificationUtils.getSeatbeltSoundNotification(context, Gson(), vehicleId) === NotificationSound.DEFAULT
            ActivityMotionStreamType.OIL_LEVEL -> usesAndroidDefaultSound = NotificationUtils.getOilLevelSoundNotification(context, Gson(), vehicleId) === NotificationSound.DEFAULT
            ActivityMotionStreamType.OIL_TEMPERATURE -> usesAndroidDefaultSound = NotificationUtils.getOilTemperatureSoundNotification(context, Gson(), vehicleId) === NotificationSound.DEFAULT
            ActivityMotionStreamType.OIL_PRESSURE -> usesAndroidDefaultSound = NotificationUtils.getOilPressureSoundNotification(context, Gson(), vehicleId) === NotificationSound.DEFAULT
            ActivityMotionStreamType.TIRE_PRESSURE -> usesAndroidDefaultSound = NotificationUtils.getTirePressureSoundNotification(context, Gson(), vehicleId) === NotificationSound.DEFAULT
            ActivityMotionStreamType.TOW_ALERT -> usesAndroidDefaultSound = NotificationUtils.getTowAlertSoundNotification(context, Gson(), vehicleId) === NotificationSound.DEFAULT
            ActivityMotionStreamType.DISTURBANCE_ALERT -> usesAndroidDefaultSound = NotificationUtils.getDisturbanceSoundNotification(context, Gson(), vehicleId) === NotificationSound.DEFAULT
            ActivityMotionStreamType.CHECK_ENGINE -> usesAndroidDefaultSound = NotificationUtils.getEngineLightSoundNotification(context, Gson(), vehicleId) === NotificationSound.DEFAULT
            ActivityMotionStreamType.LOW_BATTERY -> usesAndroidDefaultSound = NotificationUtils.getLowBatterySoundNotification(context, Gson(), vehicleId) === NotificationSound.DEFAULT
            ActivityMotionStreamType.DTC -> usesAndroidDefaultSound = NotificationUtils.getDtcSoundNotification(context, Gson(), vehicleId) === NotificationSound.DEFAULT
            ActivityMotionStreamType.RECALL -> usesAndroidDefaultSound = NotificationUtils.getRecallSoundNotification(context, Gson(), vehicleId) === NotificationSound.DEFAULT
            ActivityMotionStreamType.ENTER_GEOFENCE, ActivityMotionStreamType.EXIT_GEOFENCE -> {
                val objectId = ActivityObjectUtils.getObjectId(activityObject)
                // A geofence message without an object id returns false instead of looking up
                // settings.
                if (objectId != null) {
                    usesAndroidDefaultSound = NotificationUtils.getGeofenceSoundNotification(context, Gson(), objectId) === NotificationSound.DEFAULT
                }
            }
            else -> {
            }
        }

        return usesAndroidDefaultSound
    }

    /**
     * Builds the Intent a notification tap opens, choosing the screen by stream type. It reads
     * every payload field up front, and each branch requires its own subset to be non-null; if any
     * required field is missing, or the type has no branch, it returns null and
     * onVehicleNotification posts nothing.
     */
    private fun getVehicleNotificationIntent(activityObject: ActivityObject, type: ActivityMotionStreamType): Intent? {
        // gather necessary fields from objects
        val vehicleId = ActivityObjectUtils.getVehicleId(this, activityObject)
        val vehicleName = ActivityObjectUtils.getVehicleName(this, activityObject)

        // Many of these values are used by only one or two branches; all are computed whatever the
        // type.
        val resultId = ActivityObjectUtils.getResultId(activityObject)
        val targetId = ActivityObjectUtils.getTargetId(activityObject)
        val resultLocation = ActivityObjectUtils.getResultLocation(activityObject)
        val resultName = ActivityObjectUtils.getNameFromSummaryMap(this, activityObject)
        val nameMapString = ActivityObjectUtils.getNameMapString(this, activityObject)
        val objectName = ActivityObjectUtils.getObjectName(activityObject)
        val nameFromObjectSummaryMap = ActivityObjectUtils.getNameFromObjectSummaryMap(this, activityObject)
        val objectLocation = ActivityObjectUtils.getObjectLocation(activityObject)
        val location = ActivityObjectUtils.getLocation(activityObject)
        val actorLocation = ActivityObjectUtils.getActorLocation(activityObject)
        val locationAddress = ActivityObjectUtils.getLocationAddress(activityObject)
        val actorLocationAddress = ActivityObjectUtils.getActorLocationAddress(activityObject)
        // Timestamp shown on the detail screen, passed by every branch that accepts one.
        val timelineViewDate = ActivityObjectUtils.getTimestamp(this, activityObject)

        // build intent for type
        return when (type) {
            // Trip start is the only map branch that places the pin at the result location. Each
            // coordinate goes through Float, which keeps about seven significant digits, so a
            // latitude of 12.3456789 comes back within about 0.0000005 of it.
            ActivityMotionStreamType.TRIP_STARTED -> {
                if (vehicleId != null && resultLocation != null) {
                    NotificationDetailActivity.newIntentForMapEvent(
                        this,
                        vehicleId,
                        getString(R.string.settings_notifications_trip_start),
                        vehicleName,
                        LatLng(resultLocation.lat.toFloat().toDouble(), resultLocation.lng.toFloat().toDouble()),
                        timelineViewDate,
                        getString(R.string.notification_details_trip_started_title),
                        null,
                        false,
                        locationAddress,
                        null,
                        true,
                        true,
                        type.toString(),
                        activityObject.getId(),
                        activityObject.getActor().getId()
                    )
                } else {
                    null
                }
            }

            // Uses the event location, and passes a content string that the other map branches
            // leave null.
            ActivityMotionStreamType.DEVICE_UNPLUGGED -> {
                if (vehicleId != null && location != null) {
                    NotificationDetailActivity.newIntentForMapEvent(
                        this,
                        vehicleId,
                        getString(R.string.vehicle_timeline_type_device_unplugged),
                        vehicleName,
                        LatLng(location.lat.toFloat().toDouble(), location.lng.toFloat().toDouble()),
                        timelineViewDate,
                        getString(R.string.notification_details_device_unplugged_title),
                        null,
                        false,
                        locationAddress,
                        getString(R.string.notification_details_device_unplugged_content),
                        false,
                        true,
                        type.toString(),
                        activityObject.getId(),
                        activityObject.getActor().getId()
                    )
                } else {
                    null
                }
            }

            // Same shape as the unplugged branch, but with no content string and true in the ninth
            // argument where the other map branches pass false.
            ActivityMotionStreamType.DISTURBANCE_ALERT -> {
                if (vehicleId != null && location != null) {
                    NotificationDetailActivity.newIntentForMapEvent(
                        this,
                        vehicleId,
                        getString(R.string.settings_notifications_vehicle_disturbance),
                        vehicleName,
                        LatLng(location.lat.toFloat().toDouble(), location.lng.toFloat().toDouble()),
                        timelineViewDate,
                        getString(R.string.notification_details_disturbance_title),
                        null,
                        true,
                        locationAddress,
                        null,
                        true,
                        true,
                        type.toString(),
                        activityObject.getId(),
                        activityObject.getActor().getId()
                    )
                } else {
                    null
                }
            }

            // Also requires the name string, because the screen title is that string run through
            // the speed-limit formatter.
            ActivityMotionStreamType.HIGH_SPEED -> {
                if (vehicleId != null && location != null && nameMapString != null) {
                    NotificationDetailActivity.newIntentForMapEvent(
                        this,
                        vehicleId,
                        getString(R.string.vehicle_timeline_type_speed_limit_exceeded),
                        vehicleName,
                        LatLng(location.lat.toFloat().toDouble(), location.lng.toFloat().toDouble()),
                        timelineViewDate,
                        NotificationUtils.getFormattedSpeedLimitTitle(this, nameMapString),
                        null,
                        false,
                        locationAddress,
                        null,
                        true,
                        true,
                        type.toString(),
                        activityObject.getId(),
                        activityObject.getActor().getId()
                    )
                } else {
                    null
                }
            }

            // Uses the name string as the screen title and passes the result name as the next
            // argument, which may be null.
            ActivityMotionStreamType.TOW_ALERT -> {
                if (vehicleId != null && location != null && nameMapString != null) {
                    NotificationDetailActivity.newIntentForMapEvent(
                        this,
                        vehicleId,
                        getString(R.string.settings_notifications_towing),
                        vehicleName,
                        LatLng(location.lat.toFloat().toDouble(), location.lng.toFloat().toDouble()),
                        timelineViewDate,
                        nameMapString,
                        resultName,
                        false,
                        locationAddress,
                        null,
                        true,
                        true,
                        type.toString(),
                        activityObject.getId(),
                        activityObject.getActor().getId()
                    )
                } else {
                    null
                }
            }

            // Requires the event location, the geofence location with its radius, and the result
            // name, though the result name is not passed on. A missing object name only switches
            // the title to the default geofence name.
            ActivityMotionStreamType.ENTER_GEOFENCE -> {
                if (vehicleId != null && location != null && objectLocation != null && resultName != null) {
                    NotificationDetailActivity.newIntentForGeofenceEvent(
                        this,
                        vehicleId,
                        getString(R.string.settings_notifications_geofence_enter),
                        vehicleName,
                        LatLng(location.lat.toFloat().toDouble(), location.lng.toFloat().toDouble()),
                        LatLng(objectLocation.lat.toFloat().toDouble(), objectLocation.lng.toFloat().toDouble()),
                        objectLocation.radius.baseValue.toDouble().toFloat().toDouble(),
                        additionalInfo = null,
                        timelineViewDate = timelineViewDate,
                        screenTitle = getString(R.string.settings_notifications_geofence_enter_title, objectName ?: getString(R.string.geofence_default_name)),
                        address = locationAddress,
                        isOutgoing = false,
                        streamType = type.toString(),
                        notificationId = activityObject.getId(),
                        userId = activityObject.getActor().getId()
                    )
                } else {
                    null
                }
            }

            // Mirrors the enter branch; the differences are the exit strings and isOutgoing =
            // true.
            ActivityMotionStreamType.EXIT_GEOFENCE -> {
                if (vehicleId != null && location != null && objectLocation != null && resultName != null) {
                    NotificationDetailActivity.newIntentForGeofenceEvent(
                        this,
                        vehicleId,
                        getString(R.string.settings_notifications_geofence_exit),
                        vehicleName,
                        LatLng(location.lat.toFloat().toDouble(), location.lng.toFloat().toDouble()),
                        LatLng(objectLocation.lat.toFloat().toDouble(), objectLocation.lng.toFloat().toDouble()),
                        objectLocation.radius.baseValue.toDouble().toFloat().toDouble(),
                        additionalInfo = null,
                        timelineViewDate = timelineViewDate,
                        screenTitle = getString(R.string.settings_notifications_geofence_exit_title, objectName ?: getString(R.string.geofence_default_name)),
                        address = locationAddress,
                        isOutgoing = true,
                        streamType = type.toString(),
                        notificationId = activityObject.getId(),
                        userId = activityObject.getActor().getId()
                    )
                } else {
                    null
                }
            }

            // The only map branch that places the pin at the actor location, and it uses the
            // actor's address to match.
            ActivityMotionStreamType.SEATBELT -> {
                if (vehicleId != null && actorLocation != null && nameMapString != null) {
                    NotificationDetailActivity.newIntentForMapEvent(
                        this,
                        vehicleId,
                        getString(R.string.settings_notifications_seatbelt_alert),
                        vehicleName,
                        LatLng(actorLocation.lat.toFloat().toDouble(), actorLocation.lng.toFloat().toDouble()),
                        timelineViewDate,
                        nameMapString,
                        null,
                        false,
                        actorLocationAddress,
                        null,
                        true,
                        true,
                        type.toString(),
                        activityObject.getId(),
                        activityObject.getActor().getId()
                    )
                } else {
                    null
                }
            }

            // When the payload has no object name, the warning type defaults to
            // OilWarningType.LEVEL_LOW's key.
            ActivityMotionStreamType.OIL_LEVEL -> {
                if (vehicleId != null && nameMapString != null) {
                    NotificationDetailActivity.newIntentForOilEvent(
                        this,
                        vehicleId,
                        getString(R.string.settings_notifications_oil_level_alert),
                        vehicleName,
                        timelineViewDate,
                        warningTypeKey = objectName ?: OilWarningType.LEVEL_LOW.key,
                        trackNotificationLaunchEvent = true,
                        streamType = type.toString(),
                        notificationId = activityObject.getId(),
                        userId = activityObject.getActor().getId()
                    )
                } else {
                    null
                }
            }

            // Falls back to OilWarningType.PRESSURE_LOW's key when the object name is missing.
            ActivityMotionStreamType.OIL_PRESSURE -> {
                if (vehicleId != null && nameMapString != null) {
                    NotificationDetailActivity.newIntentForOilEvent(
                        this,
                        vehicleId,
                        getString(R.string.settings_notifications_oil_pressure_alert),
                        vehicleName,
                        timelineViewDate,
                        warningTypeKey = objectName ?: OilWarningType.PRESSURE_LOW.key,
                        trackNotificationLaunchEvent = true,
                        streamType = type.toString(),
                        notificationId = activityObject.getId(),
                        userId = activityObject.getActor().getId()
                    )
                } else {
                    null
                }
            }

            // The name string is used as both the event label and the screen title.
            ActivityMotionStreamType.TIRE_PRESSURE -> {
                if (vehicleId != null && nameMapString != null) {
                    NotificationDetailActivity.newIntentForTirePressureEvent(
                        this,
                        vehicleId,
                        nameMapString,
                        vehicleName,
                        timelineViewDate,
                        screenTitle = nameMapString,
                        trackNotificationLaunchEvent = true,
                        streamType = type.toString(),
                        notificationId = activityObject.getId(),
                        userId = activityObject.getActor().getId()
                    )
                } else {
                    null
                }
            }

            // Prediction screens need only the vehicle id; the vehicle name and timestamp are
            // passed even if null.
            ActivityMotionStreamType.BATTERY_PREDICTION -> {
                if (vehicleId != null) {
                    NotificationDetailActivity.newIntentForBatteryPrediction(
                        this,
                        vehicleId,
                        vehicleName = vehicleName,
                        timelineViewDate = timelineViewDate,
                        trackNotificationLaunchEvent = true,
                        streamType = type.toString(),
                        notificationId = activityObject.getId(),
                        userId = activityObject.getActor().getId()
                    )
                } else {
                    null
                }
            }

            ActivityMotionStreamType.AIR_FILTER_PREDICTION -> {
                if (vehicleId != null) {
                    NotificationDetailActivity.newIntentForAirFilterPrediction(
                        this,
                        vehicleId,
                        vehicleName = vehicleName,
                        timelineViewDate = timelineViewDate,
                        trackNotificationLaunchEvent = true,
                        streamType = type.toString(),
                        notificationId = activityObject.getId(),
                        userId = activityObject.getActor().getId()
                    )
                } else {
                    null
                }
            }

            // The title and body come entirely from string resources, so only the vehicle id is
            // required.
            ActivityMotionStreamType.CHECK_ENGINE -> {
                if (vehicleId != null) {
                    NotificationDetailActivity.newIntentForBasicEvent(
                        this,
                        vehicleId,
                        getString(R.string.settings_notifications_check_engine),
                        vehicleName,
                        timelineViewDate,
                        getString(R.string.notification_details_engine_light_title),
                        null,
                        getString(R.string.notification_details_engine_light_content),
                        type.toString(),
                        activityObject.getId(),
                        activityObject.getActor().getId(),
                        true
                    )
                } else {
                    null
                }
            }

            // When there is no result name, the body becomes the low-fuel content string formatted
            // with the vehicle name.
            ActivityMotionStreamType.LOW_FUEL -> {
                if (vehicleId != null && nameMapString != null) {
                    NotificationDetailActivity.newIntentForLowFuel(
                        this,
                        vehicleId,
                        getString(R.string.settings_notifications_low_fuel),
                        vehicleName,
                        timelineViewDate,
                        nameMapString,
                        resultName
                            ?: getString(R.string.notification_details_low_fuel_content, vehicleName),
                        type.toString(),
                        activityObject.getId(),
                        activityObject.getActor().getId(),
                        true
                    )
                } else {
                    null
                }
            }

            // Like check-engine, this needs only the vehicle id, with fixed resource strings.
            ActivityMotionStreamType.LOW_BATTERY -> {
                if (vehicleId != null) {
                    NotificationDetailActivity.newIntentForLowBattery(
                        this,
                        vehicleId,
                        getString(R.string.settings_notifications_low_battery),
                        vehicleName,
                        timelineViewDate,
                        getString(R.string.notification_details_low_battery_title),
                        getString(R.string.notification_details_low_battery_content),
                        type.toString(),
                        activityObject.getId(),
                        activityObject.getActor().getId(),
                        true
                    )
                } else {
                    null
                }
            }

            // Both the vehicle id and the result name are required; the result name becomes the
            // body text.
            ActivityMotionStreamType.ROADSIDE_SERVICE -> {
                if (vehicleId != null) {
                    if (resultName != null) NotificationDetailActivity.newIntentForBasicEvent(
                        this,
                        vehicleId,
                        getString(R.string.notification_details_roadside_assistance_title),
                        vehicleName,
                        timelineViewDate,
                        getString(R.string.notification_details_roadside_assistance_title),
                        null,
                        resultName,
                        type.toString(),
                        activityObject.getId(),
                        activityObject.getActor().getId(),
                        true
                    ) else null
                } else {
                    null
                }
            }

            ActivityMotionStreamType.SERVICE_MESSAGE -> {
                if (vehicleId != null) {

                    // The service_message_changes_enabled flag picks one of two layouts. When it
                    // is on, the two title arguments are empty strings, the company title goes
                    // where the vehicle name goes elsewhere, and the last argument is false;
                    // otherwise the company title fills both title slots and the last argument is
                    // true.
                    if (resources != null && resources.getBoolean(R.bool.service_message_changes_enabled)) {
                        NotificationDetailActivity.newIntentForBasicEvent(
                            this,
                            vehicleId,
                            "",
                            getString(R.string.notification_details_service_message_title, getString(R.string.legal_company_name)),
                            timelineViewDate,
                            "",
                            resultName,
                            nameFromObjectSummaryMap ?: "",
                            type.toString(),
                            activityObject.getId(),
                            activityObject.getActor().getId(),
                            false
                        )
                    } else {
                        NotificationDetailActivity.newIntentForBasicEvent(
                            this,
                            vehicleId,
                            getString(R.string.notification_details_service_message_title, getString(R.string.legal_company_name)),
                            vehicleName,
                            timelineViewDate,
                            getString(R.string.notification_details_service_message_title, getString(R.string.legal_company_name)),
                            resultName,
                            nameFromObjectSummaryMap ?: "",
                            type.toString(),
                            activityObject.getId(),
                            activityObject.getActor().getId(),
                            true
                        )
                    }
                } else {
                    null
                }
            }

            // Opens the VIN verification flow through its feature navigator instead of a
            // notification detail screen.
            ActivityMotionStreamType.VIN_VERIFICATION -> {
                if (vehicleId != null) {
                    VinVerificationActivityFeatureNavigator(this, vehicleId).newIntent()
                } else {
                    null
                }
            }

            // Fixed resource strings for the title and body; only the vehicle id is needed.
            ActivityMotionStreamType.CAR_ADDED -> {
                if (vehicleId != null) {
                    NotificationDetailActivity.newIntentForNewCar(
                        this,
                        vehicleId,
                        getString(R.string.notification_details_new_car_screen_title),
                        vehicleName,
                        timelineViewDate,
                        getString(R.string.vehicle_timeline_type_car_added),
                        getString(R.string.notification_details_new_car_body),
                        type.toString(),
                        activityObject.getId(),
                        activityObject.getActor().getId(),
                        true
                    )
                } else {
                    null
                }
            }

            // Severity comes from the payload icon: IconType.ALERT maps to HIGH, WARNING to
            // MEDIUM, and any other result of IconType.fromKey to LOW. It is computed even when
            // the branch then returns null.
            ActivityMotionStreamType.DTC -> {
                val icon = activityObject.getIcon()
                val dtcSeverity: RiskSeverity =
                    when (IconType.fromKey(icon?.name)) {
                        IconType.ALERT -> RiskSeverity.HIGH
                        IconType.WARNING -> RiskSeverity.MEDIUM
                        else -> RiskSeverity.LOW
                    }

                // The object name is required because it is passed as the DTC identifier argument.
                if (vehicleId != null && objectName != null) {
                    NotificationDetailActivity.newIntentForDtc(
                        this,
                        vehicleId,
                        getString(R.string.notification_details_dtc_screen_title),
                        vehicleName,
                        timelineViewDate,
                        objectName,
                        dtcSeverity,
                        nameFromObjectSummaryMap,
                        type.toString(),
                        activityObject.getId(),
                        activityObject.getActor().getId(),
                        true
                    )
                } else {
                    null
                }
            }

            // Needs the object name like the DTC branch, and passes false as its last argument
            // where DTC passes true.
            ActivityMotionStreamType.RECALL -> {
                if (vehicleId != null && objectName != null) {
                    NotificationDetailActivity.newIntentForRecall(
                        this,
                        vehicleId,
                        getString(R.string.notification_details_recall_screen_title),
                        vehicleName,
                        timelineViewDate,
                        objectName,
                        nameFromObjectSummaryMap,
                        null,
                        type.toString(),
                        activityObject.getId(),
                        activityObject.getActor().getId(),
                        false
                    )
                } else {
                    null
                }
            }

            // Needs the target and result ids but not the vehicle id, so a null vehicle id still
            // yields an Intent here, and onVehicleNotification then returns false at its own
            // vehicle-id check.
            ActivityMotionStreamType.TRIP_ENDED -> {
                if (targetId != null && resultId != null) {
                    // asNotification is resolved inside ToolbarActivity's companion scope; within
                    // with, this refers to that companion, so the service must be passed as
                    // this@FcmMessagingService.
                    with(ToolbarActivity) {
                        TripDetailsActivity.newIntent(
                            this@FcmMessagingService,
                            targetId,
                            vehicleName,
                            resultId,
                            notificationType = type.toString(),
                            notificationId = activityObject.getId(),
                            userId = activityObject.getActor().getId()
                        ).asNotification()
                    }
                } else {
                    null
                }
            }

            // Needs only the target id; the remaining arguments are the fixed values 0, 0, null
            // and null.
            ActivityMotionStreamType.PARKING -> {
                if (targetId != null) {
                    ParkingDetailActivity.newIntentForReservationScreen(this, targetId, 0, 0, null, null)
                } else {
                    null
                }
            }

            else -> null
        }

    }

    /**
     * Builds the group-summary notification. Callers pass the vehicle name as summaryTitle, shown
     * as InboxStyle summary text, and the vehicle id as groupId; auto-cancel removes it when
     * tapped.
     */
    private fun buildSummaryNotification(channelId: String, summaryTitle: String?, groupId: String, summaryPendingIntent: PendingIntent): Notification {

        return NotificationCompat.Builder(this, channelId)
                .setContentTitle(getString(R.string.app_name_full))
                .setSmallIcon(R.drawable.ic_mojio_notification)
                .setColor(resolveColorRes(R.color.pushNotificationIconColor))
                .setColorized(true)
                .setStyle(NotificationCompat.InboxStyle().setSummaryText(summaryTitle))
                .setContentIntent(summaryPendingIntent)
                .setGroup(groupId)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .build()

    }

    /**
     * Plays the notification sound outside the notification itself. The system default flag wins
     * over soundResId: a stored DEFAULT choice plays the system notification sound even when
     * soundResId is non-zero, and with the flag off a soundResId of 0 plays nothing.
     */
    private fun playStandAloneSound(useAndroidDefaultNotificationSound: Boolean, soundResId: Int) {
        if (soundResId != 0 || useAndroidDefaultNotificationSound) {

            val alarmSound: Uri =
                if (useAndroidDefaultNotificationSound) {
                    // use the system default sound
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                } else {
                    // Builds an android.resource URI from the application id and the raw resource
                    // id.
                    Uri.parse("android.resource://${BuildConfig.APPLICATION_ID}/$soundResId")
                }

            // getRingtone can return null when no ringtone can be made for the URI, and then
            // nothing is played.
            RingtoneManager.getRingtone(applicationContext, alarmSound)?.play()
        }
    }

}
