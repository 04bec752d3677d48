/*
 * Reads accelerometer, gyroscope, magnetometer, rotation-vector and barometer events and publishes
 * them as Compose state, together with attitude, load factor, tilt, magnetic heading and turn
 * rate, and barometric altitude and vertical speed. Every event enters through onSensorChanged,
 * which stores the raw values and passes accelerometer, magnetometer and pressure readings to
 * their own update methods. Heading depends on the filtered acceleration and phoneTiltAngle left
 * by the latest accelerometer event. Both rates depend on the previous timestamp kept in the
 * private fields. registerSensors must be called before any value changes, and unregisterSensors
 * stops them.
 */
package com.example.virtualcockpit

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Turns the phone's sensors into Compose-observable cockpit values. The phone is mounted in
 * landscape, either upright on the panel (screen towards the pilot, its top edge, the device's +x
 * axis, up) or flat (screen up, +x forward).
 */
class SensorHandler(private val sensorManager: SensorManager) : SensorEventListener {

    /** Altimeter reference (QNH or QFE), mb. */
    var kollsmanPressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE
    /** Calibration added to the raw pressure, mb. */
    var baroOffset = 0f

    // ── Raw sensor values ──
    var rawAccelX by mutableStateOf(0f)
        /**
         * Only the sensor callbacks below write these state properties, and each write lets
         * composables that read them recompose.
         */
        private set
    var rawAccelY by mutableStateOf(0f)
        private set
    var rawAccelZ by mutableStateOf(0f)
        private set
    var gyroX by mutableStateOf(0f)
        private set
    var gyroY by mutableStateOf(0f)
        private set
    var gyroZ by mutableStateOf(0f)
        private set
    var rawMagX by mutableStateOf(0f)
        private set
    var rawMagY by mutableStateOf(0f)
        private set
    var rawMagZ by mutableStateOf(0f)
        private set
    /**
     * W starts at 1, so the quaternion is the identity (no rotation) until the first
     * rotation-vector event arrives.
     */
    var rotQuatW by mutableStateOf(1f)
        private set
    var rotQuatX by mutableStateOf(0f)
        private set
    var rotQuatY by mutableStateOf(0f)
        private set
    var rotQuatZ by mutableStateOf(0f)
        private set
    /**
     * Starts at standard pressure, so the raw reading shows 1013.25 mb before any barometer event.
     */
    var rawPressureMb by mutableStateOf(SensorManager.PRESSURE_STANDARD_ATMOSPHERE)
        private set

    // ── Derived values ──
    var accelX by mutableStateOf(0f)       // low-pass filtered, m/s²
        private set
    /**
     * The filtered values, not the raw ones, feed totalG, lateralG, the attitude angles, the tilt
     * and the compass matrix.
     */
    var accelY by mutableStateOf(0f)
        private set
    var accelZ by mutableStateOf(0f)
        private set
    /**
     * Starts at 1, so a G gauge reads level flight before the first accelerometer event. After
     * that it is the filtered acceleration's magnitude in multiples of standard gravity.
     */
    var totalG by mutableStateOf(1f)
        private set
    var lateralG by mutableStateOf(0f)     // positive: the slip ball goes right
        private set
    var sensorRoll by mutableStateOf(0.0)  // degrees, right bank positive
        private set
    var sensorPitch by mutableStateOf(0.0) // degrees, nose up positive
        private set
    /**
     * Holds the upright value until the first accelerometer event, and updateHeading picks the
     * mount from it.
     */
    var phoneTiltAngle by mutableStateOf(90.0) // 90 upright, 0 flat
        private set
    var magneticHeading by mutableStateOf(0.0)
        private set
    var magneticTurnRate by mutableStateOf(0.0) // °/s
        private set
    /**
     * True when no rotation matrix could be built or the tilt is in neither mount's band. Heading
     * and turn rate then keep their last values.
     */
    var compassError by mutableStateOf(false)
        private set
    var baroAltitude by mutableStateOf(0.0)      // ft
        private set
    var baroVerticalSpeed by mutableStateOf(0.0) // ft/min
        private set

    // ── Internal state ──
    private var accelSeeded = false
    /**
     * Nanosecond timestamps of the last heading and pressure updates. 0 means there has been no
     * reading yet, so the first reading sets its value without computing a rate.
     */
    private var lastHeadingNs = 0L
    private var lastPressureNs = 0L

    fun registerSensors() {
        // Types the device lacks have no default sensor and are skipped, so their values keep
        // their initial state.
        for (type in SENSOR_TYPES) {
            sensorManager.getDefaultSensor(type)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            }
        }
    }

    fun unregisterSensors() {
        // Removes this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val v = event.values
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> onAccelerometer(v)
            // Gyroscope rates are only stored, and nothing here derives from them.
            Sensor.TYPE_GYROSCOPE -> { gyroX = v[0]; gyroY = v[1]; gyroZ = v[2] }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                rawMagX = v[0]; rawMagY = v[1]; rawMagZ = v[2]
                updateHeading(event.timestamp)
            }
            Sensor.TYPE_ROTATION_VECTOR -> {
                val q = FloatArray(4)
                // The quaternion comes out in w, x, y, z order.
                SensorManager.getQuaternionFromVector(q, v)
                rotQuatW = q[0]; rotQuatX = q[1]; rotQuatY = q[2]; rotQuatZ = q[3]
            }
            Sensor.TYPE_PRESSURE -> onPressure(v[0], event.timestamp)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun onAccelerometer(v: FloatArray) {
        rawAccelX = v[0]; rawAccelY = v[1]; rawAccelZ = v[2]
        // The first reading seeds the filter, so it does not start from zero.
        fun lowPass(prev: Float, raw: Float) =
            if (accelSeeded) FlightMath.iirFilter(prev.toDouble(), raw.toDouble(), alpha = 0.2).toFloat() else raw
        // All three axes share lowPass, so the same first reading seeds each of them.
        accelX = lowPass(accelX, v[0]); accelY = lowPass(accelY, v[1]); accelZ = lowPass(accelZ, v[2])
        // Set only after filtering, so the very first call copies the raw reading unchanged.
        accelSeeded = true

        val ax = accelX.toDouble(); val ay = accelY.toDouble(); val az = accelZ.toDouble()
        // Example: held still and upright, x reads about 9.81 and totalG is 1. In a level 60° bank
        // the magnitude doubles and totalG reaches 2.
        totalG = (sqrt(ax * ax + ay * ay + az * az) / FlightMath.G).toFloat()
        // Only the y axis counts. Rolled 30° right while still, ay is g·sin 30°, so lateralG is
        // 0.5.
        lateralG = (ay / FlightMath.G).toFloat()
        // Upright in landscape, gravity's reaction lies along +x; banking right turns it towards +y,
        // and pitching up towards −z (the screen faces down-aft).
        sensorRoll = Math.toDegrees(atan2(ay, ax))
        sensorPitch = Math.toDegrees(atan2(-az, hypot(ax, ay)))
        // The angle between gravity and the screen normal: 0 flat, 90 upright, and above 90 once
        // the screen turns face down.
        phoneTiltAngle = Math.toDegrees(atan2(hypot(ax, ay), az))
    }

    private fun updateHeading(timestampNs: Long) {
        val r = FloatArray(9)
        val tilt = phoneTiltAngle
        // Gravity here is the filtered acceleration, so the heading is only as current as the last
        // accelerometer event.
        val hasMatrix = SensorManager.getRotationMatrix(
            r, null, floatArrayOf(accelX, accelY, accelZ), floatArrayOf(rawMagX, rawMagY, rawMagZ))
        val upright = tilt in UPRIGHT_MIN_TILT..UPRIGHT_MAX_TILT
        // Up to 30° counts as flat and 60° to 120° as upright. A 45° tilt or a face-down screen
        // sets the error and returns before heading or turn rate change.
        compassError = !hasMatrix || !(upright || tilt <= FLAT_MAX_TILT)
        if (compassError) return

        // r maps device axes to east, north, up. Forward is into the screen (−z) when upright and
        // the screen's top edge (+x) when flat.
        val east = if (upright) -r[2] else r[0]
        val north = if (upright) -r[5] else r[3]
        // Example: east 1 and north 0 give 90. East −1 gives −90, which adding 360 and taking the
        // remainder turns into 270, so heading stays in the range 0 to just under 360.
        val heading = (Math.toDegrees(atan2(east.toDouble(), north.toDouble())) + 360.0) % 360.0
        if (lastHeadingNs != 0L) {
            // headingDelta takes the short way round, so a step from 350 to 10 counts as +20°. A
            // 10° step in 0.1 s is 100 °/s before filtering.
            val dtSec = (timestampNs - lastHeadingNs) / 1e9
            // An equal or backward timestamp skips the rate but still stores the new heading.
            if (dtSec > 0) {
                magneticTurnRate = FlightMath.turnRateFilter(
                    magneticTurnRate, FlightMath.headingDelta(heading, magneticHeading) / dtSec)
            }
        }
        magneticHeading = heading
        lastHeadingNs = timestampNs
    }

    private fun onPressure(pressureMb: Float, timestampNs: Long) {
        rawPressureMb = pressureMb
        // The offset is added to the raw pressure before conversion, and both settings are read on
        // every event, so changing them shows on the next reading. Example: 1000 mb against
        // 1013.25 gives about 364 ft, and against 1000 it gives 0.
        val altitude = FlightMath.pressureAltitudeFt((pressureMb + baroOffset).toDouble(), kollsmanPressure.toDouble())
        if (lastPressureNs != 0L) {
            val dtSec = (timestampNs - lastPressureNs) / 1e9
            // Example: 1000 then 999 mb, 0.1 s apart, is about 27.6 ft or roughly 16,570 ft/min
            // raw. This filter's first step brings that to about 829.
            if (dtSec > 0) {
                // Pressure is noisier than GPS altitude, so it is filtered harder (GPS uses 0.3).
                baroVerticalSpeed = FlightMath.iirFilter(
                    baroVerticalSpeed, FlightMath.verticalSpeedFpm(altitude, baroAltitude, dtSec), alpha = 0.05)
            }
        }
        baroAltitude = altitude
        lastPressureNs = timestampNs
    }

    companion object {
        private val SENSOR_TYPES = intArrayOf(
            Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_PRESSURE)
        /**
         * Tilt bands in degrees. Tilts between 30 and 60, or above 120, raise compassError.
         */
        private const val FLAT_MAX_TILT = 30.0
        private const val UPRIGHT_MIN_TILT = 60.0
        private const val UPRIGHT_MAX_TILT = 120.0
    }
}
