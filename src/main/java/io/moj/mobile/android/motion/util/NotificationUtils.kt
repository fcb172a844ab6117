/*
 * Builds the app's Android notifications and notification channel, and works out which sound each
 * vehicle alert or geofence event should play. On API 26+, setupChannels creates the activity
 * channel, and buildServiceNotification posts into that channel by the same id. Each public sound
 * getter follows the same path. It reads a JSON preference, parses it with getVehicleSoundMap or
 * getGeofenceSoundMap, and looks up the entry for one id. A resolver then picks the system default
 * sound, the stored sound or a fixed fallback. Nothing is cached, so every call rereads and
 * reparses the preference. Speed-limit titles can also be rewritten into the user's chosen speed
 * unit.
 */
package io.moj.mobile.android.motion.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.TypedValue
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import io.moj.java.sdk.model.enums.SpeedUnit
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.SoundSetting
import io.moj.mobile.android.motion.data.model.VehicleSound
import io.moj.mobile.android.motion.data.model.activity_streams.ActivityMotionStreamType
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.ui.shared.NotificationSound
import io.moj.mobile.android.motion.ui.splash.SplashActivity
import io.moj.mobile.android.motion.util.extension.getBoolean
import org.koin.android.ext.android.getKoin
import java.text.DecimalFormat
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.roundToInt

/**
 * Holds no mutable state; every method works only from its arguments, stored preferences and
 * resources.
 */
object NotificationUtils {

    const val MOJIO_NOTIFICATION_SOUND_ID = R.raw.push_notification_alarm
    const val REGULAR_NOTIFICATION_NORMAL_3_SOUND_ID = R.raw.normal3
    const val SOUND_PATH = "android.resource://vehicleapp.example/"

    /**
     * Does nothing below API 26, so older devices rely on the defaults and sound that each builder
     * sets itself.
     */
    fun setupChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= 26) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            //activity channel
            val activityChannelId = R.id.notification_activity.toString()
            val activityChannelName = context.getString(R.string.notification_activity_channel_name)
            val activityChannelImportance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationActivityChannel = NotificationChannel(
                activityChannelId,
                activityChannelName,
                activityChannelImportance
            )
            notificationActivityChannel.enableLights(true)
            val color = ContextCompat.getColor(context, R.color.pushNotificationIconColor)
            notificationActivityChannel.lightColor = color
            notificationActivityChannel.enableVibration(true)
            // A null sound makes the channel itself silent, whatever the individual notifications
            // request.
            notificationActivityChannel.setSound(null, null)
            // The manager comes from an as? cast, so if it is null, no channel is deleted or
            // created.
            notificationManager?.let {
                // Channels with this display name but another id are deleted, so if the resource
                // id's integer changes, the old channel is removed and only one visible channel is
                // left.
                val channels = notificationManager.notificationChannels
                //Delete channels with the same name
                channels
                    .filter { it.name == activityChannelName && it.id != activityChannelId }
                    .forEach { notificationManager.deleteNotificationChannel(it.id) }
                //Create channels
                if (!channels.contains(notificationActivityChannel)) {
                    // contains compares channels by equality over their settings, so a channel
                    // with this id but different settings is not found and
                    // createNotificationChannel is called again for the same id.
                    notificationManager.createNotificationChannel(notificationActivityChannel)
                }
            }
        }
    }

    fun getBuilder(
        context: Context,
        notificationId: Int,
        notificationGroupId: String,
        titleText: String,
        contentText: String,
        soundRawId: Int,
        pendingIntent: PendingIntent?,
        drawableId: Int = R.drawable.ic_mojio_notification,
    ): NotificationCompat.Builder {
        // -1 has every bit set, which is Notification.DEFAULT_ALL, so with soundRawId 0 the system
        // default sound, vibration and lights all apply.
        var mNotificationDefaults = -1

        // resolveAttribute with resolveRefs true leaves the referenced colour resource in
        // resourceId. The setColor step reads that id, so the theme must define
        // pushNotificationIconColor as a colour resource reference.
        val resolvedAttributes = TypedValue()
        context
            .applicationContext
            .theme
            .resolveAttribute(R.attr.pushNotificationIconColor, resolvedAttributes, true)
        // A nonzero raw sound id drops the default sound and keeps only default lights and
        // vibration.
        if (soundRawId != 0) {
            mNotificationDefaults = Notification.DEFAULT_LIGHTS or Notification.DEFAULT_VIBRATE
        }

        val mBuilder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel id is notificationId as a decimal string, so on API 26+ this only shows
            // in a channel created under that exact string, such as the one setupChannels makes.
            mBuilder = NotificationCompat.Builder(context, notificationId.toString())
        } else {
            // Below API 26 the builder has no channel, and the defaults set below decide sound,
            // lights and vibration.
            mBuilder = NotificationCompat.Builder(context)
        }
        mBuilder
            .setSmallIcon(drawableId)
            .setContentTitle(titleText)
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            .setDefaults(mNotificationDefaults)
            .setColor(ContextCompat.getColor(context, resolvedAttributes.resourceId))
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))

        // The group is set only on API 26+, so older devices show these notifications ungrouped.
        if (Build.VERSION.SDK_INT >= 26) {
            //Set the group for new notifications
            mBuilder.setGroup(notificationGroupId)
        }


        // Returns the builder unbuilt so the caller can add more options before calling build().
        return mBuilder
    }

    /**
     * Builds a silent notification that opens SplashActivity, on the activity channel that
     * setupChannels creates.
     */
    fun buildServiceNotification(
        context: Context,
        notificationTitle: String = context.getString(R.string.app_name_full),
        notificationText: String = ""): Notification {
        val channelId = R.id.notification_activity.toString()
        val color = ContextCompat.getColor(context, R.color.pushNotificationIconColor)
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code and
        // intent and makes a new one, so only the newest one still launches.
        val pendingIntent = PendingIntent.getActivity(
            context, R.id.notification_activity,
            Intent(context, SplashActivity::class.java),
            PendingIntent.FLAG_CANCEL_CURRENT
        )
        val notificationCompatBuilder = if (Build.VERSION.SDK_INT >= 26) {
            NotificationCompat.Builder(context, channelId)
        } else {
            NotificationCompat.Builder(context)
        }
        // Inside apply, this is the colour Int, which is why setColor(this) receives the resolved
        // colour.
        color.apply {
            notificationCompatBuilder
                .setSmallIcon(R.drawable.ic_mojio_notification)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setContentIntent(pendingIntent)
                .setDefaults(0)
                .setColor(this)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notificationText))
        }
        return notificationCompatBuilder.build()
    }

    /**
     * Builds a finished notification on the given channel. The sound is decided by soundResId and
     * useAndroidSound, and the notification clears itself when tapped.
     */
    fun buildNotification(
        context: Context,
        titleText: String,
        contentText: String,
        notificationGroupId: String?,
        channelId: String,
        useAndroidSound: Boolean,
        soundResId: Int,
        pendingIntent: PendingIntent
    ): Notification {
        // The branch order matters because soundResId wins. Example: soundResId 0 with
        // useAndroidSound true gives DEFAULT_ALL; both set gives lights and vibration only; 0 with
        // false gives 0, so nothing default.
        val notificationDefaults: Int = when {
            soundResId != 0 -> {
                Notification.DEFAULT_LIGHTS or Notification.DEFAULT_VIBRATE
            }
            useAndroidSound -> {
                Notification.DEFAULT_ALL
            }
            else -> {
                0
            }
        }
        val color = ContextCompat.getColor(context, R.color.pushNotificationIconColor)
        // The channel constructor is used on every API level; NotificationCompat ignores the
        // channel id below API 26.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_mojio_notification)
            .setContentTitle(titleText)
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            .setDefaults(notificationDefaults)
            .setColor(color)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))

        // A null group id leaves the notification ungrouped, and below API 26 grouping is never
        // set.
        if (Build.VERSION.SDK_INT >= 26 && notificationGroupId != null) {
            //Set the group for new notifications
            builder.setGroup(notificationGroupId)
        }
        val notification = builder.build()
        // FLAG_AUTO_CANCEL is ORed into the flags after build so the flags build set are kept; the
        // system then removes the notification when the user taps it.
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        return notification
    }

    /**
     * Generates a map of vehicleId to VehicleSound
     */
    fun getVehicleSoundMap(gson: Gson, json: String): MutableMap<String, VehicleSound> {

        var vehicleSoundsMap: MutableMap<String, VehicleSound>
        try {
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds VehicleSound
            // values instead of plain maps.
            val type = object : TypeToken<LinkedTreeMap<String, VehicleSound>>() {}.type
            // A null parse result becomes an empty map, and the result is a new map on every call.
            vehicleSoundsMap = gson.fromJson<LinkedTreeMap<String, VehicleSound>>(json, type) ?: LinkedTreeMap()
        } catch (e: JsonSyntaxException) {
            // Malformed JSON gives an empty map instead of an exception; other exception types
            // still propagate.
            vehicleSoundsMap = HashMap()
        }

        return vehicleSoundsMap
    }

    /**
     * Returns the VehicleSound stored for vehicleId, or a fresh default when there is none.
     */
    fun getVehicleSound(
        vehicleSoundMap: MutableMap<String, VehicleSound>?,
        vehicleId: String?
    ): VehicleSound {
        if (vehicleSoundMap == null || vehicleId == null) {
            // With a null map or id, the default is returned without being stored anywhere.
            return VehicleSound.newDefault()
        }
        // getOrPut inserts the default into the passed map. The public getters pass a freshly
        // parsed map, so that insert is never saved back to the preference.
        return vehicleSoundMap.getOrPut(vehicleId) {
            VehicleSound.newDefault()
        }
    }

    /**
     * Uses the fallback ALL_DONE if vehicleSound, tripStart, its sound or its useDefault is null.
     * Otherwise useDefault true gives DEFAULT and false gives tripStart's notificationSound. The
     * !! is reached only after the null check proved tripStart non-null.
     */
    private fun getTripStartSoundNotification(vehicleSound: VehicleSound?): NotificationSound {
        if (vehicleSound?.tripStart?.sound == null || vehicleSound.tripStart?.useDefault == null) {
            return NotificationSound.ALL_DONE
        } else {
            return if (vehicleSound.tripStart?.useDefault == true) {
                NotificationSound.DEFAULT
            } else {
                vehicleSound.tripStart!!.notificationSound
            }
        }
    }

    /**
     * Same rule as the trip-start resolver, applied to tripComplete, also falling back to
     * ALL_DONE.
     */
    private fun getTripEndedSoundNotification(vehicleSound: VehicleSound?): NotificationSound {
        if (vehicleSound?.tripComplete?.sound == null || vehicleSound.tripComplete?.useDefault == null) {
            return NotificationSound.ALL_DONE
        } else {
            return if (vehicleSound.tripComplete?.useDefault == true) {
                NotificationSound.DEFAULT
            } else {
                vehicleSound.tripComplete!!.notificationSound
            }
        }
    }

    /**
     * Same rule applied to lowFuel, with CHIME as the fallback.
     */
    private fun getLowFuelSoundNotification(vehicleSound: VehicleSound?): NotificationSound {
        if (vehicleSound?.lowFuel?.sound == null || vehicleSound.lowFuel?.useDefault == null) {
            return NotificationSound.CHIME
        } else {
            return if (vehicleSound.lowFuel?.useDefault == true) {
                NotificationSound.DEFAULT
            } else {
                vehicleSound.lowFuel!!.notificationSound
            }
        }
    }

    /**
     * Same rule applied to speed, with NOTIFY as the fallback.
     */
    private fun getSpeedSoundNotification(vehicleSound: VehicleSound?): NotificationSound {
        if (vehicleSound?.speed?.sound == null || vehicleSound.speed?.useDefault == null) {
            return NotificationSound.NOTIFY
        } else {
            return if (vehicleSound.speed?.useDefault == true) {
                NotificationSound.DEFAULT
            } else {
                vehicleSound.speed!!.notificationSound
            }
        }
    }

    /**
     * Same rule applied to seatbelt, with NOTIFY as the fallback.
     */
    private fun getSeatbeltSoundNotification(vehicleSound: VehicleSound?): NotificationSound {
        if (vehicleSound?.seatbelt?.sound == null || vehicleSound.seatbelt?.useDefault == null) {
            return NotificationSound.NOTIFY
        } else {
            return if (vehicleSound.seatbelt?.useDefault == true) {
                NotificationSound.DEFAULT
            } else {
                vehicleSound.seatbelt!!.notificationSound
            }
        }
    }

    /**
     * Same rule applied to oilLevel, with NOTIFY as the fallback.
     */
    private fun getOilLevelSoundNotification(vehicleSound: VehicleSound?): NotificationSound {
        if (vehicleSound?.oilLevel?.sound == null || vehicleSound.oilLevel?.useDefault == null) {
            return NotificationSound.NOTIFY
        } else {
            return if (vehicleSound.oilLevel?.useDefault == true) {
                NotificationSound.DEFAULT
            } else {
                vehicleSound.oilLevel!!.notificationSound
            }
        }
    }

    /**
     * Same rule applied to oilTemperature, with NOTIFY as the fallback.
     */
    private fun getOilTemperatureSoundNotification(vehicleSound: VehicleSound?): NotificationSound {
        if (vehicleSound?.oilTemperature?.sound == null || vehicleSound.oilTemperature?.useDefault == null) {
            return NotificationSound.NOTIFY
        } else {
            return if (vehicleSound.oilTemperature?.useDefault == true) {
                NotificationSound.DEFAULT
            } else {
                vehicleSound.oilTemperature!!.notificationSound
            }
        }
    }

    /**
     * Same rule applied to oilPressure, with NOTIFY as the fallback.
     */
    private fun getOilPressureSoundNotification(vehicleSound: VehicleSound?): NotificationSound {
        if (vehicleSound?.oilPressure?.sound == null || vehicleSound.oilPressure?.useDefault == null) {
            return NotificationSound.NOTIFY
        } else {
            return if (vehicleSound.oilPressure?.useDefault == true) {
                NotificationSound.DEFAULT
            } else {
                vehicleSound.oilPressure!!.notificationSound
            }
        }
    }

    /**
     * Same rule applied to tirePressure, with NOTIFY as the fallback.
     */
    private fun getTirePressureSoundNotification(vehicleSound: VehicleSound?): NotificationSound {
        if (vehicleSound?.tirePressure?.sound == null || vehicleSound.tirePressure?.useDefault == null) {
            return NotificationSound.NOTIFY
        } else {
            return if (vehicleSound.tirePressure?.useDefault == true) {
                NotificationSound.DEFAULT
            } else {
                vehicleSound.tirePressure!!.notificationSound
            }
        }
    }

    /**
     * Same rule applied to towing, with ALARM_PULSE as the fallback.
     */
    private fun getTowAlertSoundNotification(vehicleSound: VehicleSound?): NotificationSound {
        if (vehicleSound?.towing?.sound == null || vehicleSound.towing?.useDefault == null) {
            return NotificationSound.ALARM_PULSE
        } else {
            return if (vehicleSound.towing?.useDefault == true) {
                NotificationSound.DEFAULT
            } else {
                vehicleSound.towing!!.notificationSound
            }
        }
    }

    /**
     * Same rule applied to disturbance, with CHIME as the fallback.
     */
    private fun getDisturbanceSoundNotification(vehicleSound: VehicleSound?): NotificationSound {
        if (vehicleSound?.disturbance?.sound == null || vehicleSound.disturbance?.useDefault == null) {
            return NotificationSound.CHIME
        } else {
            return if (vehicleSound.disturbance?.useDefault == true) {
                NotificationSound.DEFAULT
            } else {
                vehicleSound.disturbance!!.notificationSound
            }
        }
    }

    /**
     * Same rule applied to checkEngine, with WARNING_BELL as the fallback.
     */
    private fun getEngineLightSoundNotification(vehicleSound: VehicleSound?): NotificationSound {
        if (vehicleSound?.checkEngine?.sound == null || vehicleSound.checkEngine?.useDefault == null) {
            return NotificationSound.WARNING_BELL
        } else {
            return if (vehicleSound.checkEngine?.useDefault == true) {
                NotificationSound.DEFAULT
            } else {
                vehicleSound.checkEngine!!.notificationSound
            }
        }
    }

    /**
     * Same rule applied to lowBattery, with WARNING_BELL as the fallback.
     */
    private fun getLowBatterySoundNotification(vehicleSound: VehicleSound?): NotificationSound {
        if (vehicleSound?.lowBattery?.sound == null || vehicleSound.lowBattery?.useDefault == null) {
            return NotificationSound.WARNING_BELL
        } else {
            return if (vehicleSound.lowBattery?.useDefault == true) {
                NotificationSound.DEFAULT
            } else {
                vehicleSound.lowBattery!!.notificationSound
            }
        }
    }

    /**
     * Same rule applied to dtc, with WARNING_BELL as the fallback.
     */
    private fun getDtcSoundNotification(vehicleSound: VehicleSound?): NotificationSound {
        if (vehicleSound?.dtc?.sound == null || vehicleSound.dtc?.useDefault == null) {
            return NotificationSound.WARNING_BELL
        } else {
            return if (vehicleSound.dtc?.useDefault == true) {
                NotificationSound.DEFAULT
            } else {
                vehicleSound.dtc!!.notificationSound
            }
        }
    }

    /**
     * Same rule applied to recalls, with WARNING_BELL as the fallback.
     */
    private fun getRecallSoundNotification(vehicleSound: VehicleSound?): NotificationSound {
        if (vehicleSound?.recalls?.sound == null || vehicleSound.recalls?.useDefault == null) {
            return NotificationSound.WARNING_BELL
        } else {
            return if (vehicleSound.recalls?.useDefault == true) {
                NotificationSound.DEFAULT
            } else {
                vehicleSound.recalls!!.notificationSound
            }
        }
    }

    /**
     * Generates a map of geofenceId to SoundSetting
     */
    fun getGeofenceSoundMap(gson: Gson, json: String): MutableMap<String, SoundSetting> {

        var vehicleSoundsMap: MutableMap<String, SoundSetting>
        try {
            val type = object : TypeToken<MutableMap<String, SoundSetting>>() {}.type
            // A null parse result becomes an empty HashMap, and so does malformed JSON in the
            // catch below; other exceptions propagate.
            vehicleSoundsMap = gson.fromJson<MutableMap<String, SoundSetting>>(json, type) ?: HashMap()
        } catch (e: JsonSyntaxException) {
            vehicleSoundsMap = HashMap()
        }

        return vehicleSoundsMap
    }

    fun getGeofenceSound(
        geofenceSoundMap: MutableMap<String, SoundSetting>?,
        geofenceId: String?
    ): SoundSetting {
        // With a null map or id, the plain SoundSetting.newDefault() is returned, without the
        // NOTIFY override that a newly stored entry gets.
        if (geofenceSoundMap == null || geofenceId == null) {
            return SoundSetting.newDefault()
        }
        // A missing id gets a default with NOTIFY added to the passed map; as with vehicles, the
        // public getter's map is freshly parsed, so the insert is not saved.
        return geofenceSoundMap.getOrPut(geofenceId) {
            SoundSetting.newDefault().apply {
                notificationSound = NotificationSound.NOTIFY
            }
        }
    }

    /**
     * A null setting gives NOTIFY. A non-null setting must have a non-null useDefault, or the !!
     * throws NullPointerException.
     */
    fun getGeofenceSoundNotification(soundSetting: SoundSetting?): NotificationSound {
        if (soundSetting == null) {
            return NotificationSound.NOTIFY
        } else {
            return if (soundSetting.useDefault!!) {
                NotificationSound.DEFAULT
            } else {
                soundSetting.notificationSound
            }
        }
    }

    /**
     * isDisabled compared with != true means both null and false count as enabled.
     */
    fun areNotificationsEnabled(context: Context, gson: Gson, vehicleId: String): Boolean {
        // With no stored preference, a fresh default VehicleSound decides, and gson goes unused.
        val vehicleSoundSetting = Preference.SOUND_VEHICLE_SETTINGS.getValue(context)
            ?: return getVehicleSound(null, vehicleId).isDisabled != true
        return getVehicleSound(getVehicleSoundMap(gson, vehicleSoundSetting), vehicleId)
            .isDisabled != true
    }

    /**
     * With no stored preference this returns NOTIFY for every alert type, not the resolver's own
     * fallback. Example: with no preference, trip start gives NOTIFY. If the preference exists but
     * lacks this vehicle, the default VehicleSound is resolved, which gives ALL_DONE if its
     * tripStart fields are null.
     */
    fun getTripStartSoundNotification(
        context: Context,
        gson: Gson,
        vehicleId: String
    ): NotificationSound {
        val vehicleSoundSetting =
            Preference.SOUND_VEHICLE_SETTINGS.getValue(context) ?: return NotificationSound.NOTIFY
        return getTripStartSoundNotification(
            getVehicleSound(
                getVehicleSoundMap(gson, vehicleSoundSetting),
                vehicleId
            )
        )
    }

    /**
     * Same preference read, parse and lookup as the trip-start getter; each of these public
     * getters reparses the whole JSON on every call.
     */
    fun getTripEndedSoundNotification(
        context: Context,
        gson: Gson,
        vehicleId: String
    ): NotificationSound {
        val vehicleSoundSetting =
            Preference.SOUND_VEHICLE_SETTINGS.getValue(context) ?: return NotificationSound.NOTIFY
        return getTripEndedSoundNotification(
            getVehicleSound(
                getVehicleSoundMap(gson, vehicleSoundSetting),
                vehicleId
            )
        )
    }

    fun getLowFuelSoundNotification(
        context: Context,
        gson: Gson,
        vehicleId: String
    ): NotificationSound {
        val vehicleSoundSetting =
            Preference.SOUND_VEHICLE_SETTINGS.getValue(context) ?: return NotificationSound.NOTIFY
        return getLowFuelSoundNotification(
            getVehicleSound(
                getVehicleSoundMap(gson, vehicleSoundSetting),
                vehicleId
            )
        )
    }

    fun getSpeedSoundNotification(
        context: Context,
        gson: Gson,
        vehicleId: String
    ): NotificationSound {
        val vehicleSoundSetting =
            Preference.SOUND_VEHICLE_SETTINGS.getValue(context) ?: return NotificationSound.NOTIFY
        return getSpeedSoundNotification(
            getVehicleSound(
                getVehicleSoundMap(gson, vehicleSoundSetting),
                vehicleId
            )
        )
    }

    fun getSeatbeltSoundNotification(
        context: Context,
        gson: Gson,
        vehicleId: String
    ): NotificationSound {
        val vehicleSoundSetting =
            Preference.SOUND_VEHICLE_SETTINGS.getValue(context) ?: return NotificationSound.NOTIFY
        return getSeatbeltSoundNotification(
            getVehicleSound(
                getVehicleSoundMap(gson, vehicleSoundSetting),
                vehicleId
            )
        )
    }

    fun getOilLevelSoundNotification(
        context: Context,
        gson: Gson,
        vehicleId: String
    ): NotificationSound {
        val vehicleSoundSetting =
            Preference.SOUND_VEHICLE_SETTINGS.getValue(context) ?: return NotificationSound.NOTIFY
        return getOilLevelSoundNotification(
            getVehicleSound(
                getVehicleSoundMap(gson, vehicleSoundSetting),
                vehicleId
            )
        )
    }

    fun getOilTemperatureSoundNotification(
        context: Context,
        gson: Gson,
        vehicleId: String
    ): NotificationSound {
        val vehicleSoundSetting =
            Preference.SOUND_VEHICLE_SETTINGS.getValue(context) ?: return NotificationSound.NOTIFY
        return getOilTemperatureSoundNotification(
            getVehicleSound(
                getVehicleSoundMap(gson, vehicleSoundSetting),
                vehicleId
            )
        )
    }

    fun getOilPressureSoundNotification(
        context: Context,
        gson: Gson,
        vehicleId: String
    ): NotificationSound {
        val vehicleSoundSetting =
            Preference.SOUND_VEHICLE_SETTINGS.getValue(context) ?: return NotificationSound.NOTIFY
        return getOilPressureSoundNotification(
            getVehicleSound(
                getVehicleSoundMap(gson, vehicleSoundSetting),
                vehicleId
            )
        )
    }

    fun getTirePressureSoundNotification(
        context: Context,
        gson: Gson,
        vehicleId: String
    ): NotificationSound {
        val vehicleSoundSetting =
            Preference.SOUND_VEHICLE_SETTINGS.getValue(context) ?: return NotificationSound.NOTIFY
        return getTirePressureSoundNotification(
            getVehicleSound(
                getVehicleSoundMap(gson, vehicleSoundSetting),
                vehicleId
            )
        )
    }

    fun getTowAlertSoundNotification(
        context: Context,
        gson: Gson,
        vehicleId: String
    ): NotificationSound {
        val vehicleSoundSetting =
            Preference.SOUND_VEHICLE_SETTINGS.getValue(context) ?: return NotificationSound.NOTIFY
        return getTowAlertSoundNotification(
            getVehicleSound(
                getVehicleSoundMap(gson, vehicleSoundSetting),
                vehicleId
            )
        )
    }

    fun getDisturbanceSoundNotification(
        context: Context,
        gson: Gson,
        vehicleId: String
    ): NotificationSound {
        val vehicleSoundSetting =
            Preference.SOUND_VEHICLE_SETTINGS.getValue(context) ?: return NotificationSound.NOTIFY
        return getDisturbanceSoundNotification(
            getVehicleSound(
                getVehicleSoundMap(gson, vehicleSoundSetting),
                vehicleId
            )
        )
    }

    fun getEngineLightSoundNotification(
        context: Context,
        gson: Gson,
        vehicleId: String
    ): NotificationSound {
        val vehicleSoundSetting =
            Preference.SOUND_VEHICLE_SETTINGS.getValue(context) ?: return NotificationSound.NOTIFY
        return getEngineLightSoundNotification(
            getVehicleSound(
                getVehicleSoundMap(gson, vehicleSoundSetting),
                vehicleId
            )
        )
    }

    fun getLowBatterySoundNotification(
        context: Context,
        gson: Gson,
        vehicleId: String
    ): NotificationSound {
        val vehicleSoundSetting =
            Preference.SOUND_VEHICLE_SETTINGS.getValue(context) ?: return NotificationSound.NOTIFY
        return getLowBatterySoundNotification(
            getVehicleSound(
                getVehicleSoundMap(gson, vehicleSoundSetting),
                vehicleId
            )
        )
    }

    fun getDtcSoundNotification(
        context: Context,
        gson: Gson,
        vehicleId: String
    ): NotificationSound {
        val vehicleSoundSetting =
            Preference.SOUND_VEHICLE_SETTINGS.getValue(context) ?: return NotificationSound.NOTIFY
        return getDtcSoundNotification(
            getVehicleSound(
                getVehicleSoundMap(gson, vehicleSoundSetting),
                vehicleId
            )
        )
    }

    fun getRecallSoundNotification(
        context: Context,
        gson: Gson,
        vehicleId: String
    ): NotificationSound {
        val vehicleSoundSetting =
            Preference.SOUND_VEHICLE_SETTINGS.getValue(context) ?: return NotificationSound.NOTIFY
        return getRecallSoundNotification(
            getVehicleSound(
                getVehicleSoundMap(gson, vehicleSoundSetting),
                vehicleId
            )
        )
    }

    /**
     * Reads the geofence preference rather than the vehicle one; a missing preference gives
     * NOTIFY, which matches the resolver's null fallback.
     */
    fun getGeofenceSoundNotification(
        context: Context,
        gson: Gson,
        geofenceId: String
    ): NotificationSound {
        val geofenceSoundSetting =
            Preference.SOUND_GEOFENCE_SETTINGS.getValue(context) ?: return NotificationSound.NOTIFY
        return getGeofenceSoundNotification(
            getGeofenceSound(
                getGeofenceSoundMap(gson, geofenceSoundSetting),
                geofenceId
            )
        )
    }

    /**
     * Rewrites the last number in a speed title from the unit named in the title into the user's
     * speed unit. In every other case it returns the title unchanged.
     */
    fun getFormattedSpeedLimitTitle(context: Context, title: String): String {
        // The conversion is switched on or off by a boolean resource; when it is off, the title
        // passes through as is.
        if (context.getBoolean(R.bool.convert_speed_notification_units).not()) return title

        // Assumes the application context is App; any other type makes the cast throw
        // ClassCastException. UnitConversionManager comes from Koin's root scope.
        val koin = (context.applicationContext as App).getKoin().rootScope
        val unitConversionManager = koin.get<UnitConversionManager>()

        // The check ignores case; a title without the mph string is treated as km/h, even if it
        // names no unit at all.
        val sourceUnit = if (title.contains(context.getString(R.string.mph), true)) {
            context.getString(R.string.mph)
        } else {
            context.getString(R.string.kmph)
        }

        val desirableUnit =
            if (unitConversionManager.getSpeedUnit() == SpeedUnit.MILES_PER_HOUR) {
                context.getString(R.string.mph)
            } else context.getString(R.string.kmph)

        // When the title is already in the user's unit, nothing is converted.
        if (sourceUnit == desirableUnit) return title


        // also is inline, so each return inside the lambda exits getFormattedSpeedLimitTitle
        // itself.
        getDigitFromString(title).also { digit ->
            if (digit.isEmpty()) return title
            // The converter is chosen by the source unit. digit.toFloat() must parse, so a match
            // holding a comma, such as 1,000, throws NumberFormatException here.
            val convertedValue = unitConversionManager.getConverter(
                if (sourceUnit == context.getString(R.string.kmph)) {
                    SpeedUnit.KILOMETERS_PER_HOUR
                } else SpeedUnit.MILES_PER_HOUR
            ).convert(digit.toFloat()).roundToInt()
            // Splits on the number, a space and the lowercased unit, and the match is
            // case-sensitive. If the title writes the unit in other casing there is one piece, and
            // the title comes back unchanged. If the phrase occurs twice, only the first and last
            // pieces are kept.
            return title.split("$digit ${sourceUnit.lowercase(Locale.getDefault())}").let {
                if (it.size < 2) title else
                "${it.first()}${DecimalFormat("####0.0").format(convertedValue)} $desirableUnit${it.lastOrNull() ?: ""}"
            }
        }
    }

    /**
     * Picks the notification title for an activity stream event; types not listed keep the
     * incoming title.
     */
    fun customizeNotificationTitle(
        context: Context,
        titleFromActivityObject: String,
        notificationType: ActivityMotionStreamType,
    ) = when (notificationType) {
        // Geofence enter and exit ignore the incoming title and use fixed strings.
        ActivityMotionStreamType.ENTER_GEOFENCE -> context.getString(R.string.settings_notifications_geofence_enter)
        ActivityMotionStreamType.EXIT_GEOFENCE -> context.getString(R.string.settings_notifications_geofence_exit)
        // High-speed titles go through unit conversion when the resource flag allows it.
        ActivityMotionStreamType.HIGH_SPEED -> getFormattedSpeedLimitTitle(
            context,
            titleFromActivityObject
        )
        else -> titleFromActivityObject
    }

    /**
     * The first alternative needs at least three digits, with an optional comma and one character
     * of any kind (the dot is unescaped) before the last run: 100 and 12.5 match it. Shorter
     * numbers such as 65 fall to the plain -?\d+ alternative.
     */
    private fun getDigitFromString(input: String) =
        Pattern
            .compile("-?\\d+,?\\d+.?\\d+|-?\\d+")
            .matcher(input)
            .let {
                // The loop keeps only the last match, so a title with 65 and then 100 yields 100;
                // with no match the result stays empty and the caller leaves the title alone.
                var last = ""
                while (it.find()) {
                    last = it.group()
                }
                return@let last
            }
}
