/*
 * Streams a KML document to disk while recording. startRecording opens the file and writes the
 * header. Each writeTrackPoint writes one placemark straight to the writer and also buffers its
 * coordinates in memory. stopRecording writes the buffered coordinates as a single LineString and
 * closes the document. The write methods check the writer, not isRecording, and do nothing when it
 * is null, so calls outside a start–stop pair are no-ops.
 */
package com.example.virtualcockpit

import android.content.Context
import android.os.Environment
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Records a flight as a KML file in the public Downloads folder: one timed placemark per GPS fix,
 * its extended data holding every FdrSnapshot field, and on stop a line through all the points.
 */
class KmlRecorder(private val context: Context, private val version: String) {

    /**
     * Compose state, so the REC/STOP button recomposes when recording starts or stops. Only this
     * class can change it.
     */
    var isRecording by mutableStateOf(false)
        private set

    private var writer: Writer? = null
    private val track = StringBuilder()
    private val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun startRecording() {
        if (isRecording) return
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        // The file name uses the device's local time, while placemark timestamps use UTC. Two
        // starts within the same second produce the same file name.
        val name = "flight_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        writer = File(dir, "$name.kml").bufferedWriter().apply {
            write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n")
            write("<name>$name</name>\n<description>${context.packageName} $version</description>\n")
        }
        track.setLength(0)
        isRecording = true
    }

    fun writeTrackPoint(timeMs: Long, lat: Double, lon: Double, altMeters: Double, fdr: FdrSnapshot) {
        val out = writer ?: return
        val coordinates = "$lon,$lat,$altMeters"
        // KML orders coordinates as longitude, latitude, altitude. The altitude stays in meters,
        // which matches the absolute altitude mode of the final LineString.
        track.append(coordinates).append('\n')
        out.write("<Placemark><TimeStamp><when>${utc.format(Date(timeMs))}</when></TimeStamp>\n<ExtendedData>")
        for (field in FDR_FIELDS) {
            // Each FdrSnapshot field becomes a Data element named after the field, with its value
            // written in string form.
            out.write("<Data name=\"${field.name}\"><value>${field.get(fdr)}</value></Data>")
        }
        out.write("</ExtendedData>\n<Point><coordinates>$coordinates</coordinates></Point></Placemark>\n")
    }

    fun stopRecording() {
        val out = writer ?: return
        out.write("<Placemark><name>Track</name><LineString><altitudeMode>absolute</altitudeMode><coordinates>\n")
        out.write("$track</coordinates></LineString></Placemark>\n</Document>\n</kml>\n")
        out.close()
        // Clearing the writer makes a second stop, or a close after stop, return immediately.
        writer = null
        isRecording = false
    }

    fun close() {
        stopRecording()
    }

    companion object {
        /** FdrSnapshot's fields, looked up once rather than on every fix. */
        private val FDR_FIELDS = FdrSnapshot::class.java.declaredFields.onEach { it.isAccessible = true }
    }
}
