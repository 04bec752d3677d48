/*
 * Holds one immutable record of cockpit instrument values alongside the raw accelerometer,
 * gyroscope, magnetometer, pressure, rotation, GPS and barometric readings behind them. Every
 * field has a default, so a snapshot can be built with no arguments, and as a data class it
 * supports copy() for changing single fields.
 */
package com.example.virtualcockpit

import android.hardware.SensorManager

/**
 * The defaults describe a level, resting state: all pressure fields start at
 * SensorManager.PRESSURE_STANDARD_ATMOSPHERE (1013.25 hPa), the quaternion starts as identity
 * (w=1, x=y=z=0), meaning no rotation, and totalG starts at 1.0 for one g at rest. A snapshot
 * built this way has timestampMs 0.
 */
data class FdrSnapshot(
    val timestampMs: Long = 0L,
    // ── Instruments ──────────────────────────────────────────────────────────
    val heading: Double = 0.0,
    val altitude: Double = 0.0,
    val altimeterMode: String = "QNH",
    val speed: Double = 0.0,
    val speedUnit: String = "KTS",
    val bankAngle: Double = 0.0,
    val pitch: Double = 0.0,
    val turnRate: Double = 0.0,
    val turnRateSource: String = "MAG",
    val verticalSpeed: Double = 0.0,
    val totalG: Float = 1.0f,
    val lateralG: Float = 0.0f,
    // ── Raw barometric pressure ───────────────────────────────────────────────
    val rawPressureMb: Float = SensorManager.PRESSURE_STANDARD_ATMOSPHERE,
    val baroOffsetMb: Float = 0.0f,
    val qnhPressureMb: Float = SensorManager.PRESSURE_STANDARD_ATMOSPHERE,
    val qfePressureMb: Float = SensorManager.PRESSURE_STANDARD_ATMOSPHERE,
    // ── Raw sensor health ────────────────────────────────────────────────────
    val sensorRoll: Double = 0.0,
    val sensorPitch: Double = 0.0,
    val magneticHeading: Double = 0.0,
    val compassError: Boolean = false,
    val phoneTiltAngle: Double = 90.0,
    // ── Raw 3D sensor vectors ────────────────────────────────────────────────
    val rawAccelX: Float = 0f,
    val rawAccelY: Float = 0f,
    val rawAccelZ: Float = 0f,
    val gyroX: Float = 0f,
    val gyroY: Float = 0f,
    val gyroZ: Float = 0f,
    val rawMagX: Float = 0f,
    val rawMagY: Float = 0f,
    val rawMagZ: Float = 0f,
    // ── Rotation quaternion ──────────────────────────────────────────────────
    val rotQuatW: Float = 1f,          // scalar part (w)
    val rotQuatX: Float = 0f,          // x part
    val rotQuatY: Float = 0f,          // y part
    val rotQuatZ: Float = 0f,          // z part
    // ── GPS ──────────────────────────────────────────────────────────────────
    val gpsAccuracyM: Float = 0f,
    // ── Barometric altimeter internals ───────────────────────────────────────
    val baroAltitude: Double = 0.0,
    val baroVerticalSpeed: Double = 0.0,
)
