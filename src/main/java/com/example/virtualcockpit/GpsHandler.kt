/*
 * Turns GPS fixes into flight-instrument values held as Compose state. start() clears any earlier
 * registration, marks GPS enabled, feeds the last known fix through onLocationChanged, then asks
 * for GPS updates. Each fix sets speed and altitude, passes the raw position to the optional
 * callback, and derives turn rate and vertical speed from the previous fix kept in private fields.
 * Bank angle uses the turn rate just computed and pitch uses the vertical speed just computed, so
 * the steps run in that order.
 */
package com.example.virtualcockpit

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class GpsHandler(
    private val locationManager: LocationManager,
    private val onLocationUpdate: ((Long, Double, Double, Double, Float) -> Unit)? = null
) : LocationListener {

    var isAvailable by mutableStateOf(false)
        private set

    var isEnabled by mutableStateOf(false)
        private set

    // ── Raw values (converted to display units) ──
    var speed by mutableStateOf(0.0)       // kts
        private set
    var heading by mutableStateOf(0.0)     // degrees
        private set
    var altitude by mutableStateOf(0.0)    // feet
        private set

    // ── Derived values ──
    var turnRate by mutableStateOf(0.0)    // °/s
        private set
    var bankAngle by mutableStateOf(0.0)
        private set
    var pitch by mutableStateOf(0.0)
        private set
    var verticalSpeed by mutableStateOf(0.0) // ft/min (filtered)
        private set

    // GPS horizontal accuracy in meters
    var gpsAccuracyM by mutableStateOf(0f)
        private set

    // ── Internal state ──
    private var lastHeading: Double? = null
    /**
     * These stay null until the first fix, so the first fix only seeds them and derives no rate.
     */
    private var lastHeadingTimeMs: Long? = null
    private var lastAltitude: Double? = null
    private var lastAltitudeTimeMs: Long? = null

    @Throws(SecurityException::class)
    fun start() {
        try {
            // Removing first keeps a second start() from registering this listener twice; any
            // exception here is ignored.
            locationManager.removeUpdates(this)
        } catch (_: Exception) { }
        isEnabled = true

        // A cached fix can be old, so its gap to the next live fix may fall outside the windows
        // below and yield no rate.
        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { location ->
            onLocationChanged(location)
        }

        // Minimum interval is 100 ms and minimum distance is 0 m, so updates do not depend on
        // movement.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            100L, // 100ms
            0f,
            this
        )
    }

    /**
     * Unlike disable(), this leaves isEnabled and isAvailable unchanged.
     */
    fun stop() {
        locationManager.removeUpdates(this)
    }

    fun disable() {
        isEnabled = false
        isAvailable = false
        try {
            locationManager.removeUpdates(this)
        } catch (_: Exception) { }
    }

    override fun onLocationChanged(location: Location) {
        isAvailable = true

        speed = FlightMath.msToKnots(location.speed)
        altitude = FlightMath.metersToFeet(location.altitude)
        gpsAccuracyM = if (location.hasAccuracy()) location.accuracy else 0f

        // The fix's own timestamp is used, so gaps measure GPS sample spacing rather than delivery
        // delay.
        val nowMs = location.time // timestamp of the GPS fix

        val parsedHeading = location.bearing.toDouble()
        onLocationUpdate?.invoke(nowMs, location.latitude, location.longitude, location.altitude, gpsAccuracyM)

        // ── Turn rate from heading change with outlier rejection ──
        val lh = lastHeading
        val lht = lastHeadingTimeMs
        if (lh != null && lht != null) {
            // Fixes 1000 ms apart give 1.0 s, which passes; fixes 100 ms apart give 0.1 s, which
            // is skipped, and turnRate keeps its old value.
            val dtSec = (nowMs - lht) / 1000.0
            // Ignore too-short and implausibly long gaps
            if (dtSec > 0.5 && dtSec < 2.0) {
                val dh = FlightMath.headingDelta(parsedHeading, lh)
                val rawTurnRate = dh / dtSec
                // Smooth the raw turn rate
                turnRate = FlightMath.turnRateFilter(turnRate, rawTurnRate)
            }
        }
        // These update even when the gap was rejected, so the next gap is measured from this fix.
        heading = parsedHeading
        lastHeading = parsedHeading
        lastHeadingTimeMs = nowMs

        // ── Bank angle ──
        bankAngle = FlightMath.coordinatedBankAngle(speed, turnRate)

        // ── Vertical speed with outlier rejection ──
        val la = lastAltitude
        val lat = lastAltitudeTimeMs
        if (la != null && lat != null) {
            // Gaps of 0.1 s or less, or 5 s or more, leave verticalSpeed unchanged.
            val dtSec = (nowMs - lat) / 1000.0
            // Require a gap between 100ms and 5s between samples
            if (dtSec > 0.1 && dtSec < 5.0) {
                val rawVs = FlightMath.verticalSpeedFpm(altitude, la, dtSec)
                verticalSpeed = FlightMath.iirFilter(verticalSpeed, rawVs, alpha = 0.3)
            }
        }
        // Altitude is stored in feet, the same unit as the altitude property.
        lastAltitude = altitude
        lastAltitudeTimeMs = nowMs

        // ── Pitch from climb rate ──
        pitch = FlightMath.pitchFromClimb(verticalSpeed, speed)
    }

    @Deprecated("Deprecated in API 29")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {
        // Events from other providers are ignored.
        if (provider == LocationManager.GPS_PROVIDER) isEnabled = true
    }

    override fun onProviderDisabled(provider: String) {
        if (provider == LocationManager.GPS_PROVIDER) {
            isEnabled = false
            isAvailable = false
        }
    }
}
