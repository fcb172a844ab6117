/*
 * Combines accelerometer and magnetometer readings into a compass heading in degrees and passes it
 * to the listener, throttled by SENSOR_THROTTLE. The latest reading of each sensor is kept, and
 * once both exist every event recomputes the rotation matrix and azimuth. resume() registers one
 * listener for both sensors and pause() removes it, so the two should be called in pairs.
 */
package io.moj.mobile.android.motion.helper

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import io.moj.mobile.android.motion.util.LocalTimeUtils

/**
 * Reports the user's rotation from [SensorEvent] updates.
 */
class UserRotationHelper(private val context: Context, private val listener: OnUserRotationListener?) {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensorListener: SensorEventListener
    private val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    /**
     * Latest accelerometer values, null until the first reading; no heading is computed before
     * both readings are set.
     */
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null
    private var lastSensorTimestamp = 0L

    interface OnUserRotationListener {
        fun onUserRotated(rotationInDegrees: Float)
    }

    init {
        sensorListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    // Copied so the stored reading doesn't depend on the event's own array.
                    gravity = event.values.clone()
                }
                if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                    geomagnetic = event.values.clone()
                }
                gravity?.also { gravity ->
                    geomagnetic?.also { geomagnetic ->
                        val r = FloatArray(9)
                        val i = FloatArray(9)
                        // getRotationMatrix returns false when the inputs can't give an
                        // orientation, and then nothing is reported.
                        if (SensorManager.getRotationMatrix(r, i, gravity, geomagnetic)) {
                            val azimuthInRadians = FloatArray(3)
                            SensorManager.getOrientation(r, azimuthInRadians)
                            // Maps the azimuth from [-180, 180] degrees into [0, 360): for
                            // example, -90 gives 270 % 360 = 270, and 90 gives 450 % 360 = 90.
                            val rotationInDegrees = ((Math.toDegrees(azimuthInRadians[0].toDouble()) + 360).toFloat() % 360)
                            val currentLocalTime = LocalTimeUtils.getCurrentLocalTime(context)
                            // Reports only when more than SENSOR_THROTTLE has passed since the
                            // last report, in the units of getCurrentLocalTime. Because the
                            // starting timestamp is 0, the first valid heading passes.
                            if (currentLocalTime > lastSensorTimestamp + SENSOR_THROTTLE) {
                                lastSensorTimestamp = currentLocalTime
                                listener?.onUserRotated(rotationInDegrees)
                            }
                        }
                    }
                }
            }
            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
                // Nothing to do
            }
        }
    }

    fun getContext(): Context = context

    fun resume() {
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI)
        sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI)
    }

    fun pause() {
        // Stored readings and the timestamp are not cleared, so after resume() a heading can be
        // computed as soon as either sensor reports again.
        sensorManager.unregisterListener(sensorListener, accelerometer)
        sensorManager.unregisterListener(sensorListener, magnetometer)
    }

    companion object {
        private const val SENSOR_THROTTLE = 200L
    }
}
