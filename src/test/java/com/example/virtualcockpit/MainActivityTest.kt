/*
 * Runs MainActivity under Robolectric and drives it with sensor events and GPS fixes through the
 * sensor and location shadows. It then checks what the sensor handler, GPS handler and KML
 * recorder expose. launch sets up sensors, permission and provider before the activity starts.
 * send and gravity feed SensorHandler at 0.1 s intervals, and fix delivers one location and then
 * idles the main looper. The assertions read the handlers directly, so filter constants and unit
 * conversions appear as exact expected numbers.
 */
package com.example.virtualcockpit

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowToast
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.cos
import kotlin.math.sin

/** The jobs as MainActivity runs them, with Robolectric's sensor and location shadows as devices. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The rule attaches to the activity that launch builds, so onNodeWithText searches that
     * activity's composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sensorManager = app.getSystemService(SensorManager::class.java)!!
    private val locationManager = app.getSystemService(LocationManager::class.java)!!
    /**
     * Shared by every sensor type, so events of other types sent between two readings widen the
     * interval the next rate sees.
     */
    private var timeNs = 0L

    private fun launch(gps: Boolean = false): ActivityController<MainActivity> {
        // No gyroscope or rotation-vector sensor is added, so registerSensors skips them and their
        // values stay at their initial state.
        for (type in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE)) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type))
        }
        // Without gps the permission is never granted and the provider is off, so the GPS handler
        // starts disabled.
        if (gps) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Sends one event to the registered listeners, 0.1 s after the previous one. */
    private fun send(type: Int, vararg values: Float) {
        // Bumping the time before sending means no event carries timestamp 0, which SensorHandler
        // treats as having no previous reading.
        timeNs += 100_000_000L
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensorManager.getDefaultSensor(type)!!).setValues(values).setTimestamp(timeNs).build())
    }

    /** Holds the phone still long enough for the acceleration filter to settle. */
    private fun gravity(x: Float, y: Float, z: Float) = repeat(80) { send(Sensor.TYPE_ACCELEROMETER, x, y, z) }

    private fun fix(timeMs: Long, bearing: Float, altitudeM: Double) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Latitude creeps with time, so consecutive fixes land at different positions. 51.4444
            // m/s is 100 knots.
            latitude = 40.0 + timeMs / 1e8; longitude = -105.0; altitude = altitudeM
            speed = 51.4444f; this.bearing = bearing; accuracy = 4f; time = timeMs
            // Both time fields come from timeMs, so fixes 1000 ms apart are also one second apart
            // in elapsed-realtime terms.
            elapsedRealtimeNanos = timeMs * 1_000_000L
        })
        // Idling the main looper lets anything the fix posted there run before the test continues.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun startShowsExpiryNoticeRegistersSensorsAndAsksForLocation() {
        val activity = launch().get()
        compose.onNodeWithText("This beta version 2.2.16 expired on April 30, 2026.").assertIsDisplayed()
        assertTrue(activity.isBetaExpired())
        assertTrue(shadowOf(sensorManager).hasListener(activity.sensorHandler))
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertFalse(activity.gpsHandler.isEnabled)
    }

    @Test
    fun savedSettingsComeBackOnTheNextStart() {
        val first = launch().get()
        first.qnhPressureMb = 1020f; first.kollsmanUnit = 1; first.saveKollsmanPrefs()
        first.baroOffsetMb = 1.5f; first.refElevationFt = 5430f; first.saveBaroOffsetPref()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The second activity is built fresh, so these values can only come from what the first
        // one saved.
        assertEquals(1020f, second.qnhPressureMb); assertEquals(1, second.kollsmanUnit)
        assertEquals(5430f, second.refElevationFt)
        // The altimeter computes against the restored QNH and offset.
        assertEquals(1020f, second.sensorHandler.kollsmanPressure)
        assertEquals(1.5f, second.sensorHandler.baroOffset)
    }

    @Test
    fun clockResyncsFromTheSystemClockAndAgainWhenGpsComesOrGoes() {
        // With automatic time off, the activity treats the clock as not network-synced.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 0)
        val activity = launch(gps = true).get()
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isNetworkTimeSynced) // AM/PM shows red
        assertEquals(System.currentTimeMillis().toDouble(), activity.currentTimeMillis.toDouble(), 5000.0)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        // With automatic time back on, a GPS fix causes the resync that sets the flag and stamps
        // lastNetworkSyncTime.
        fix(1_000_000L, 0f, 1000.0)
        compose.waitForIdle()
        assertTrue(activity.isNetworkTimeSynced)
        assertEquals(activity.currentTimeMillis, activity.lastNetworkSyncTime)
    }

    @Test
    fun gravityGivesAttitudeTiltAndG() {
        val h = launch().get().sensorHandler
        // Example: x = 9.80665 with y and z at 0 gives roll 0, pitch 0, tilt 90 and 1 G.
        gravity(9.80665f, 0f, 0f) // upright in landscape
        assertEquals(0.0, h.sensorRoll, 0.1); assertEquals(0.0, h.sensorPitch, 0.1)
        assertEquals(90.0, h.phoneTiltAngle, 0.1); assertEquals(1f, h.totalG, 0.01f)
        // 0.5236 rad is 30°, so y is g·sin 30°, roll atan2(y, x) is 30° and lateralG is 0.5.
        gravity(9.80665f * cos(0.5236f), 9.80665f * sin(0.5236f), 0f) // rolled 30° right
        assertEquals(30.0, h.sensorRoll, 0.2); assertEquals(0.5f, h.lateralG, 0.01f)
        // 0.1745 rad is 10°. The negative z component is what sensorPitch reads as nose up.
        gravity(9.80665f * cos(0.1745f), 0f, -9.80665f * sin(0.1745f)) // nose 10° up
        assertEquals(10.0, h.sensorPitch, 0.2)
        gravity(0f, 0f, 9.80665f) // flat
        assertEquals(0.0, h.phoneTiltAngle, 0.1)
    }

    @Test
    fun compassReadsUprightAndFlatMountsAndFlagsTiltBetween() {
        val h = launch().get().sensorHandler
        // Field of 20 µT north and 40 µT down; nose east.
        gravity(9.80665f, 0f, 0f)
        // Upright with the nose east, device x points up, y north and z west. So the field reads
        // −40 on x and 20 on y, giving heading 90.
        send(Sensor.TYPE_MAGNETIC_FIELD, -40f, 20f, 0f)
        assertFalse(h.compassError); assertEquals(90.0, h.magneticHeading, 0.5)
        // These are 20·cos 10° and 20·sin 10°, meaning the nose has swung 10° right in 0.1 s.
        send(Sensor.TYPE_MAGNETIC_FIELD, -40f, 19.696f, 3.473f) // 0.1 s later, nose 100°
        assertEquals(100.0, h.magneticHeading, 0.5)
        assertEquals(30.0, h.magneticTurnRate, 0.5) // 100 °/s, filtered
        gravity(0f, 0f, 9.80665f)
        // Lying flat, x points east and z up, so the same field reads 20 on y and −40 on z.
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f)
        assertFalse(h.compassError); assertEquals(90.0, h.magneticHeading, 0.5)
        // 6.934 is g/√2, which puts the tilt at 45°, between the flat limit of 30 and the upright
        // limit of 60.
        gravity(6.934f, 0f, 6.934f) // 45°: neither mount
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f)
        assertTrue(h.compassError)
    }

    @Test
    fun pressureGivesAltitudeAgainstKollsmanAndOffset() {
        val h = launch().get().sensorHandler
        send(Sensor.TYPE_PRESSURE, 1000f)
        // 1000 mb against the standard 1013.25 mb reference is about 364 ft.
        assertEquals(364.0, h.baroAltitude, 1.0)
        send(Sensor.TYPE_PRESSURE, 999f) // 27.6 ft higher 0.1 s later
        assertEquals(829.0, h.baroVerticalSpeed, 5.0) // 16,570 ft/min, filtered
        h.kollsmanPressure = 1000f
        send(Sensor.TYPE_PRESSURE, 1000f)
        assertEquals(0.0, h.baroAltitude, 0.5)
        h.baroOffset = -10f
        send(Sensor.TYPE_PRESSURE, 1000f)
        // The −10 mb offset makes the effective pressure 990 mb against the 1000 mb reference.
        assertEquals(277.7, h.baroAltitude, 1.0)
    }

    @Test
    fun gpsFixesGiveSpeedHeadingTurnBankAndClimb() {
        val activity = launch(gps = true).get()
        val gps = activity.gpsHandler
        assertTrue(gps.isEnabled); assertFalse(gps.isAvailable)
        // 100 kts, turning right at 3 °/s and climbing 1,000 ft/min.
        for (i in 0..2) fix(1_000_000L + i * 1000L, i * 3f, 1000.0 + i * 5.08)
        assertTrue(gps.isAvailable)
        assertEquals(100.0, gps.speed, 0.1); assertEquals(6.0, gps.heading, 0.01)
        assertEquals(1.53, gps.turnRate, 0.01) // 3 °/s, filtered
        // The bank angle follows the filtered turn rate, not the true 3 °/s.
        assertEquals(FlightMath.coordinatedBankAngle(100.0, 1.53), gps.bankAngle, 0.1)
        assertEquals(510.0, gps.verticalSpeed, 1.0) // 1,000 ft/min, filtered
        assertEquals(4f, gps.gpsAccuracyM)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        ShadowLooper.idleMainLooper()
        assertFalse(gps.isEnabled)
    }

    @Test
    fun permissionAnswerAndResumeStartOrDisableGps() {
        val controller = launch()
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Answers the activity's own request directly, granting every permission it asked for.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.gpsHandler.isEnabled)
        controller.pause()
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // A provider switched off while paused leaves GPS disabled after resume.
        controller.resume()
        assertFalse(activity.gpsHandler.isEnabled)
    }

    @Test
    fun recordingWritesEachFixToAKmlFileInDownloads() {
        val activity = launch(gps = true).get()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Recording is off, so this fix must not appear in the file.
        fix(1_000_000L, 0f, 1000.0) // not recording: ignored
        activity.kmlRecorder.startRecording()
        activity.kmlRecorder.startRecording() // already recording: nothing new
        // Only these three fixes are recorded, at 1,001,000 to 1,003,000 ms.
        for (i in 1..3) fix(1_000_000L + i * 1000L, i * 3f, 1000.0 + i)
        activity.kmlRecorder.stopRecording()
        fix(1_005_000L, 0f, 1000.0) // stopped: ignored
        assertFalse(activity.kmlRecorder.isRecording)

        val file = downloads.listFiles()!!.single { it.name.endsWith(".kml") }
        val kml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
        val points = kml.getElementsByTagName("Point")
        assertEquals(3, points.length)
        assertEquals(3, kml.getElementsByTagName("when").length)
        val data = kml.getElementsByTagName("Data")
        val fields = FdrSnapshot::class.java.declaredFields.size
        // Each recorded fix carries one Data element per FdrSnapshot field.
        assertEquals(3 * fields, data.length)
        val first = (0 until fields).associate { data.item(it).attributes.getNamedItem("name").nodeValue to data.item(it).textContent }
        assertEquals("KTS", first["speedUnit"]); assertEquals("QNH", first["altimeterMode"])
        // These fields come from the first recorded fix, the one at 1,001,000 ms, and its 4 m
        // accuracy is written as 4.0.
        assertEquals("1001000", first["timestampMs"]); assertEquals("4.0", first["gpsAccuracyM"])
        assertTrue(first.keys.containsAll(listOf("rawAccelX", "rotQuatW", "baroAltitude", "sensorRoll")))
        val line = kml.getElementsByTagName("coordinates").item(3).textContent.trim().lines() // the LineString's
        // The track starts at the first Point's coordinate and has one line per recorded fix.
        assertEquals(points.item(0).textContent.trim(), line[0])
        assertEquals(3, line.size)
        // KML writes longitude first, so the first number of each coordinate is −105.
        assertEquals(-105.0, line[2].split(",")[0].toDouble(), 1e-9)
    }

    @Test
    fun filesOpensTheDownloadsFolderOrFallsBack() {
        val activity = launch().get()
        activity.openDownloadsFolder()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action); assertEquals("resource/folder", view.type)
        shadowOf(app).checkActivities(true) // now no activity takes either intent
        activity.openDownloadsFolder()
        // With nothing to handle either intent, a toast reports the failure instead.
        assertEquals("Cannot open Downloads folder", ShadowToast.getTextOfLatestToast())
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "picker"; name = "Picker" } })
        activity.openDownloadsFolder()
        // Once a picker resolves, the fallback GET_CONTENT intent is the one started.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).nextStartedActivity.action)
    }
}
