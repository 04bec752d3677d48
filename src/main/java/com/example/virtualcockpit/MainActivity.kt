/*
 * Builds the cockpit's sensor, GPS and KML-recording handlers, restores saved barometric settings,
 * and hands everything to a Compose UI on a full-screen display that stays awake.
 * Compose-observable fields hold units, source flags, altimeter mode, pressure settings and page
 * visibility; the UI reads and changes them, and the save functions persist them. On each GPS fix
 * during recording, the location callback chooses between GPS and phone-sensor values from those
 * flags and writes a flight-data snapshot with the track point. Lifecycle callbacks register or
 * unregister the sensors and start or disable GPS depending on the permission and provider state.
 */
package com.example.virtualcockpit

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {

    // ── Handlers ──────────────────────────────────────────────────────────
    lateinit var sensorHandler: SensorHandler
    /**
     * All three handlers are assigned in onCreate; reading them before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var kmlRecorder:   KmlRecorder
    lateinit var gpsHandler:    GpsHandler
    /**
     * Used by the permission callback, checkAndStartGPS and onResume to check whether the GPS
     * provider is enabled.
     */
    private lateinit var locationManager: LocationManager

    // ── Observable state ──────────────────────────────────────────────────
    var speedUnit        by mutableStateOf(0)
    /**
     * GPS heading is used only when this flag is set, GPS is available and GPS speed is at least
     * 5.0; otherwise the magnetic heading is used.
     */
    var useGpsHeading    by mutableStateOf(false)
    /**
     * Applies the same speed and availability test to bank and pitch, but turn rate follows this
     * flag alone.
     */
    var useGpsMotion     by mutableStateOf(false)
    /**
     * The snapshot labels any value other than 0 or 1 as QFE, and any nonzero value selects
     * barometric altitude and vertical speed.
     */
    var altimeterMode    by mutableStateOf(1)    // 0=GPS, 1=QNH, 2=QFE
    /**
     * Holds the standard atmosphere only until loadKollsmanPrefs replaces it with the saved value.
     */
    var qnhPressureMb    by mutableStateOf(SensorManager.PRESSURE_STANDARD_ATMOSPHERE)
    var qfePressureMb   by mutableStateOf(SensorManager.PRESSURE_STANDARD_ATMOSPHERE)
    var qnhAtQfeSetupMb by mutableStateOf(SensorManager.PRESSURE_STANDARD_ATMOSPHERE)  // QNH at QFE mode entry
    var kollsmanUnit     by mutableStateOf(0)
    var baroOffsetMb     by mutableStateOf(0f)
    /**
     * NaN means no reference elevation is set, and it is also the default when no preference is
     * stored.
     */
    var refElevationFt   by mutableStateOf(Float.NaN)
    var showKollsmanPopup by mutableStateOf(false)
    var showMenuPopup    by mutableStateOf(false)
    var showCalibratePage   by mutableStateOf(false)
    var showInstructionsPage by mutableStateOf(false)
    var showTheoryPage       by mutableStateOf(false)
    var showHelpPage         by mutableStateOf(false)
    var showDataPage         by mutableStateOf(false)
    var showAboutPage        by mutableStateOf(false)

    // ── Network / time ────────────────────────────────────────────────────
    var currentTimeMillis   by mutableStateOf(System.currentTimeMillis())
    /**
     * Starts true and is refreshed once a minute by gpsEffect from the automatic-time system
     * setting.
     */
    var isNetworkTimeSynced by mutableStateOf(true)
    /**
     * A plain field rather than Compose state, so updating it does not trigger recomposition.
     */
    var lastNetworkSyncTime = System.currentTimeMillis()

    // ── Preferences ───────────────────────────────────────────────────────
    private val prefs by lazy { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }

    /**
     * Only writes to preferences, asynchronously through apply(); it does not push the values into
     * sensorHandler.
     */
    fun saveKollsmanPrefs() {
        prefs.edit().apply {
            putFloat(PREF_QNH_MB,            qnhPressureMb)
            putFloat(PREF_QFE_MB,           qfePressureMb)
            putFloat(PREF_QNH_AT_QFE_SETUP_MB, qnhAtQfeSetupMb)
            putInt(PREF_KOLLSMAN_UNIT,       kollsmanUnit)
            apply()
        }
    }

    /**
     * A NaN reference elevation is stored as a float and read back as NaN, so "unset" survives a
     * restart.
     */
    fun saveBaroOffsetPref() {
        prefs.edit().apply {
            putFloat(PREF_BARO_OFFSET_MB, baroOffsetMb)
            putFloat(PREF_REF_ELEV_FT,    refElevationFt)
            apply()
        }
    }

    /**
     * Must run after sensorHandler is assigned, because it writes the restored offset and QNH into
     * that handler.
     */
    private fun loadKollsmanPrefs() {
        qnhPressureMb    = prefs.getFloat(PREF_QNH_MB,   SensorManager.PRESSURE_STANDARD_ATMOSPHERE)
        qfePressureMb   = prefs.getFloat(PREF_QFE_MB,  SensorManager.PRESSURE_STANDARD_ATMOSPHERE)
        qnhAtQfeSetupMb = prefs.getFloat(PREF_QNH_AT_QFE_SETUP_MB, SensorManager.PRESSURE_STANDARD_ATMOSPHERE)
        kollsmanUnit= prefs.getInt(PREF_KOLLSMAN_UNIT, 0)
        baroOffsetMb= prefs.getFloat(PREF_BARO_OFFSET_MB, 0f)
        refElevationFt   = prefs.getFloat(PREF_REF_ELEV_FT, Float.NaN)
        // The restored offset and QNH are pushed into the handler here (the app starts in QNH
        // mode). Without them, the baro altitude would ignore the saved settings until changed.
        sensorHandler.baroOffset = baroOffsetMb
        sensorHandler.kollsmanPressure = qnhPressureMb
    }

    // ── Beta expiry ───────────────────────────────────────────────────────
    fun isBetaExpired(): Boolean {
        // Locale.US and the zero-padded year-month-day pattern make plain string comparison match
        // date order. The device clock and time zone decide "today".
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        return today >= "2026-04-30"
    }

    // ── Clock sync ────────────────────────────────────────────────────────
    /** Re-syncs the displayed clock with the system clock once a minute until cancelled. */
    suspend fun gpsEffect() {
        // Runs until the coroutine is cancelled; delay is the point where cancellation takes
        // effect.
        while (true) {
            currentTimeMillis = System.currentTimeMillis()
            // A missing setting reads as 0, which counts as not synced.
            isNetworkTimeSynced = Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME, 0) == 1
            // Keeps the time of the latest minute-check at which automatic time was on, so it goes
            // stale while sync is off.
            if (isNetworkTimeSynced) lastNetworkSyncTime = currentTimeMillis
            delay(60_000L)
        }
    }

    // ── Permission launcher ───────────────────────────────────────────────
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
                // Only the fine-location grant is checked, so a coarse-only grant disables GPS.
                // Any exception from the provider check also disables it.
                try {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) gpsHandler.start()
                    else gpsHandler.disable()
                } catch (e: Exception) { gpsHandler.disable() }
            } else { gpsHandler.disable() }
        }

    // ── Open Downloads in file manager ────────────────────────────────────
    fun openDownloadsFolder() {
        try {
            // Tries to view external MediaStore files as a folder; if no app handles this,
            // startActivity throws and the generic picker below is tried.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                val uri = MediaStore.Files.getContentUri("external")
                setDataAndType(uri, "resource/folder")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
        } catch (e: Exception) {
            try {
                // The picker is started without a result handler, so whatever the user picks is
                // ignored.
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "*/*" }
                startActivity(intent)
            } catch (e2: Exception) {
                Toast.makeText(this, "Cannot open Downloads folder", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ── onCreate ──────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the screen on for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Sticky immersive mode hides the status and navigation bars, and the layout flags keep
        // the content laid out as if they were absent.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
            android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        )

        // SensorHandler created first — no reference to gpsHandler
        sensorHandler = SensorHandler(getSystemService(SENSOR_SERVICE) as SensorManager)
        // Must exist before gpsHandler's callback can run, because the callback reads isRecording.
        kmlRecorder   = KmlRecorder(this, VERSION)
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager

        // GpsHandler created second — the fix callback records a flight-data snapshot while recording
        gpsHandler = GpsHandler(locationManager) { timestamp, lat, lon, alt, accuracy ->
            if (kmlRecorder.isRecording) {
                // 0 gives KTS, 1 gives MPH, and any other value gives KPH.
                val sUnit = when(speedUnit){0->"KTS"; 1->"MPH"; else->"KPH"}
                val aMode = when(altimeterMode){0->"GPS"; 1->"QNH"; else->"QFE"}
                // For example, a GPS speed of 4.9 falls back to the magnetic heading even when
                // useGpsHeading is set.
                val sHdg  = if (useGpsHeading && gpsHandler.isAvailable && gpsHandler.speed >= 5.0)
                    gpsHandler.heading else sensorHandler.magneticHeading
                val altFt = if (altimeterMode == 0) gpsHandler.altitude
                             else sensorHandler.baroAltitude
                // Recorded airspeed always comes from GPS speed, whatever the flags say.
                val sIAS  = gpsHandler.speed
                val sBA   = if (useGpsMotion && gpsHandler.isAvailable && gpsHandler.speed >= 5.0)
                    gpsHandler.bankAngle else sensorHandler.sensorRoll
                val sPA   = if (useGpsMotion && gpsHandler.isAvailable && gpsHandler.speed >= 5.0)
                    gpsHandler.pitch else sensorHandler.sensorPitch
                // Unlike bank and pitch, the GPS turn rate is used whenever useGpsMotion is set,
                // even if GPS is unavailable or slow.
                val sTurnRate = if (useGpsMotion) gpsHandler.turnRate
                             else sensorHandler.magneticTurnRate
                val sTurnRateSource = if (useGpsMotion) "GPS" else "MAG"
                val sVSpd  = if (altimeterMode == 0) gpsHandler.verticalSpeed
                             else sensorHandler.baroVerticalSpeed
                // The arguments are positional, so their order must match the FdrSnapshot
                // constructor. Both the selected display values and the raw sensor readings are
                // recorded.
                val fdr = FdrSnapshot(
                    timestamp, sHdg, altFt, aMode, sIAS, sUnit,
                    sBA, sPA, sTurnRate, sTurnRateSource, sVSpd,
                    sensorHandler.totalG,
                    sensorHandler.lateralG,
                    sensorHandler.rawPressureMb,
                    baroOffsetMb,
                    qnhPressureMb,
                    qfePressureMb,
                    sensorHandler.sensorRoll,
                    sensorHandler.sensorPitch,
                    sensorHandler.magneticHeading,
                    sensorHandler.compassError,
                    sensorHandler.phoneTiltAngle,
                    sensorHandler.rawAccelX,
                    sensorHandler.rawAccelY,
                    sensorHandler.rawAccelZ,
                    sensorHandler.gyroX,
                    sensorHandler.gyroY,
                    sensorHandler.gyroZ,
                    sensorHandler.rawMagX,
                    sensorHandler.rawMagY,
                    sensorHandler.rawMagZ,
                    sensorHandler.rotQuatW,
                    sensorHandler.rotQuatX,
                    sensorHandler.rotQuatY,
                    sensorHandler.rotQuatZ,
                    accuracy,
                    sensorHandler.baroAltitude,
                    sensorHandler.baroVerticalSpeed
                )
                // alt is the fix's own altitude, recorded separately from the mode-selected altFt
                // inside the snapshot.
                kmlRecorder.writeTrackPoint(timestamp, lat, lon, alt, fdr)
            }
        }

        sensorHandler.registerSensors()
        loadKollsmanPrefs()

        setContent {
            // Keyed on Unit, so it starts once and is cancelled when the composition leaves.
            // Between resyncs from the system clock, the displayed time only moves in whole-second
            // steps.
            LaunchedEffect(Unit) {
                // Advances the displayed clock once a second
                while (true) {
                    delay(1000)
                    currentTimeMillis += 1000L
                }
            }

            MaterialTheme {
                // Receives the activity, whose observable fields and save methods it can use
                // directly.
                MainAppUI(
                    sensorHandler = sensorHandler,
                    gpsHandler    = gpsHandler,
                    activity      = this@MainActivity
                )
            }
        }

        // The launcher is registered in a property initializer, before the activity is created, so
        // launching it from here is allowed.
        checkAndStartGPS()
    }

    /**
     * Fine permission with the provider on starts GPS. Without fine permission, GPS is disabled
     * and both location permissions are requested, and the result goes to
     * requestPermissionLauncher. Fine permission with the provider off only disables GPS.
     */
    private fun checkAndStartGPS() {
        try {
            val hasFine   = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            val gpsOn     = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            when {
                hasFine && gpsOn -> gpsHandler.start()
                !hasFine         -> {
                    gpsHandler.disable()
                    requestPermissionLauncher.launch(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION))
                }
                else             -> gpsHandler.disable()
            }
        } catch (e: Exception) { gpsHandler.disable() }
    }

    override fun onResume() {
        super.onResume()
        sensorHandler.registerSensors()
        // Checking again on every resume lets a permission or GPS setting changed elsewhere take
        // effect on return.
        try {
            val hasFine = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            val gpsOn   = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (hasFine && gpsOn) gpsHandler.start() else gpsHandler.disable()
        } catch (e: Exception) { gpsHandler.disable() }
    }

    override fun onPause() {
        super.onPause()
        // GPS is not stopped here; only onDestroy calls gpsHandler.stop.
        sensorHandler.unregisterSensors()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The recorder is closed before the sensor and GPS handlers are shut down.
        kmlRecorder.close()   // safety close on destroy
        sensorHandler.unregisterSensors()
        gpsHandler.stop()
    }

    /**
     * Preference keys must stay unchanged, or values saved earlier will no longer be read back.
     */
    companion object {
        /**
         * Passed to KmlRecorder when it is created in onCreate.
         */
        const val VERSION    = "2.2.16"
        const val COPYRIGHT  = "April 3, 2026"
        const val BETA_EXPIRY_DATE = "April 30, 2026"
        const val PREFS_NAME        = "VirtualCockpit"
        const val PREF_QNH_MB       = "qnh_mb"
        const val PREF_QFE_MB        = "qfe_mb"
        const val PREF_QNH_AT_QFE_SETUP_MB = "qnh_at_qfe_setup_mb"
        const val PREF_KOLLSMAN_UNIT = "kollsman_unit"
        const val PREF_BARO_OFFSET_MB = "baro_offset_mb"
        const val PREF_REF_ELEV_FT   = "ref_elevation_ft"
    }
}
