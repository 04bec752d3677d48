/*
 * Draws the whole cockpit screen from one InstrumentState snapshot and sends every tap to
 * InstrumentCallbacks, so these composables hold no flight state of their own. InstrumentPanel
 * shows one of three things: the expiry notice, a full-screen menu page, or the panel of eight
 * dials with optional dialogs. Each dial is a Dial whose canvas paints its face through the polar,
 * tick, needle and label helpers. Tappable source and Kollsman boxes are laid over the canvas.
 * Every scale is a mapping from its value to an angle in degrees clockwise from 12 o'clock.
 */
package com.example.virtualcockpit

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.sin

/**
 * SKY and GROUND fill the attitude horizon. BUTTON and SELECTED are PanelButton's idle colour and
 * the highlight for the chosen speed unit.
 */
private val SKY = Color(0xFF1E88E5)
private val GROUND = Color(0xFF8D5524)
private val BUTTON = Color(0xFF424242)
private val SELECTED = Color(0xFF1565C0)
/**
 * The speedUnit values 0 to 2 index both of these lists, so the two must keep the same length and
 * order.
 */
private val SPEED_UNITS = listOf("KTS", "MPH", "KPH")
/**
 * Multiplies a speed in knots: 100 kts shows as 115 MPH or 185 KPH.
 */
private val SPEED_FACTORS = listOf(1.0, 1.15078, 1.852) // from knots
/**
 * Multiplying millibars by this gives inHg, so 1013.25 mb becomes 29.92 inHg. kollsmanFromEntry
 * divides by it to convert back.
 */
internal const val INHG_PER_MB = 0.0295300f

@Composable
fun MainAppUI(sensorHandler: SensorHandler, gpsHandler: GpsHandler, activity: MainActivity) {
    // The content reads the handlers through the activity, which owns them.
    val content = remember(activity) { MainActivityContent(activity) }
    // Because the content object is remembered per activity, only this invocation repeats on each
    // recomposition.
    content()
}

/** The whole screen: the expiry notice, a page, or the panel with its popups. */
@Composable
fun InstrumentPanel(state: InstrumentState, callbacks: InstrumentCallbacks) {
    // Checked before anything else, so an expired build shows only the notice, with no page or
    // dialog.
    if (callbacks.isBetaExpired()) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            Text("This beta version ${state.appVersion} expired on ${state.betaExpiryDate}.",
                color = Color.White, fontSize = 22.sp, textAlign = TextAlign.Center)
        }
        return
    }
    // A full-screen page replaces the panel and its dialogs entirely.
    if (MenuPages(state, callbacks)) return
    // The left column has a fixed 84dp width. The remaining width is split into two equal-weight
    // rows of four dials, and Dial's weight gives each dial an equal share of its row.
    Row(Modifier.fillMaxSize().background(Color.Black).padding(4.dp)) {
        LeftColumn(state, callbacks)
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(Modifier.weight(1f)) {
                Airspeed(state); Attitude(state); Altimeter(state, callbacks); GMeter(state)
            }
            Row(Modifier.weight(1f)) {
                TurnCoordinator(state, callbacks); HeadingIndicator(state, callbacks); Vsi(state); Clock(state)
            }
        }
    }
    // The dialogs are composed after the panel so they open over it. Each one is driven only by
    // its own state flag.
    if (state.showKollsmanPopup) KollsmanPopup(state, callbacks)
    if (state.showMenuPopup) MenuPopup(callbacks)
}

@Composable
internal fun PanelButton(text: String, color: Color = BUTTON, modifier: Modifier = Modifier.fillMaxWidth(), onClick: () -> Unit) {
    // Modifier order matters here. The first 2dp padding lies outside the clip, background and
    // click area, so it forms a margin that can't be tapped. The later padding sits inside the
    // coloured button.
    Text(text, modifier.padding(2.dp).clip(RoundedCornerShape(6.dp)).background(color).clickable(onClick = onClick)
        .padding(horizontal = 8.dp, vertical = 8.dp), color = Color.White, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
}

@Composable
private fun LeftColumn(s: InstrumentState, c: InstrumentCallbacks) {
    Column(Modifier.width(84.dp).fillMaxHeight(), verticalArrangement = Arrangement.SpaceEvenly) {
        SPEED_UNITS.forEachIndexed { i, unit ->
            PanelButton(unit, if (s.speedUnit == i) SELECTED else BUTTON) { c.onSpeedUnitChange(i) }
        }
        // The first true branch wins, so a fix shows green even though GPS is also enabled.
        val (gpsText, gpsColor) = when {
            s.isGpsAvailable -> "GPS \u2713" to Color(0xFF43A047)
            s.isGpsEnabled -> "GPS \u2717" to Color(0xFF9E9E9E)
            else -> "Go" to Color(0xFFFDD835)
        }
        Text(gpsText, Modifier.fillMaxWidth().padding(2.dp).background(gpsColor).padding(8.dp),
            color = Color.Black, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
        if (s.isRecording) PanelButton("STOP", Color(0xFFD32F2F), onClick = c.onStopRecording)
        else PanelButton("REC", onClick = c.onStartRecording)
        PanelButton("FILES", onClick = c.onOpenFiles)
        PanelButton("MENU", onClick = c.onMenuTap)
    }
}

// ── Drawing helpers; angles run clockwise from 12 o'clock ──

private fun DrawScope.polar(deg: Float, frac: Float): Offset {
    // Angle 0 points up and 90 points right because y is negated. For example, polar(90f, 1f) is
    // the centre plus half the shorter side along x.
    val a = Math.toRadians(deg.toDouble())
    val r = size.minDimension / 2 * frac
    return center + Offset((r * sin(a)).toFloat(), (-r * cos(a)).toFloat())
}

private fun DrawScope.needle(deg: Float, frac: Float, width: Float = 4f, color: Color = Color.White) =
    drawLine(color, center, polar(deg, frac), strokeWidth = width, cap = StrokeCap.Round)

private fun DrawScope.tick(deg: Float, inner: Float = 0.85f) =
    drawLine(Color.White, polar(deg, inner), polar(deg, 0.95f), strokeWidth = 2f)

private fun DrawScope.label(text: String, deg: Float, frac: Float = 0.68f) {
    val at = polar(deg, frac)
    val paint = Paint().apply {
        color = android.graphics.Color.WHITE; textSize = size.minDimension / 11; textAlign = Paint.Align.CENTER; isAntiAlias = true
    }
    // drawText positions text by its baseline, so lowering it by a third of the text size roughly
    // centres the glyphs on the polar point.
    drawContext.canvas.nativeCanvas.drawText(text, at.x, at.y + paint.textSize / 3, paint)
}

/** A round instrument: bezel, the drawing, and tappable or textual overlays. */
@Composable
private fun RowScope.Dial(draw: DrawScope.() -> Unit, overlay: @Composable BoxScope.() -> Unit = {}) {
    // The weight shares the row equally among the dials, and aspectRatio keeps each one square so
    // the round face fits the shorter side.
    Box(Modifier.weight(1f).fillMaxHeight().padding(3.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.aspectRatio(1f)) {
            Canvas(Modifier.fillMaxSize()) {
                // The face is painted first and the bezel last, so the bezel ring covers whatever
                // draw paints at the rim. The overlay is composed above the canvas.
                drawCircle(Color(0xFF212121))
                draw()
                drawCircle(Color.Gray, style = Stroke(4f))
            }
            overlay()
        }
    }
}

@Composable
private fun DialText(text: String, modifier: Modifier, color: Color = Color.White) =
    Text(text, modifier, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)

@Composable
private fun SourceBox(text: String, modifier: Modifier, onClick: () -> Unit) =
    DialText(text, modifier.padding(top = 18.dp).border(1.dp, Color.White).clickable(onClick = onClick).padding(horizontal = 4.dp))

@Composable
private fun RowScope.Airspeed(s: InstrumentState) {
    // Clamped so that an out-of-range speedUnit cannot index past either list.
    val unit = s.speedUnit.coerceIn(0, 2)
    val value = s.speed * SPEED_FACTORS[unit]
    Dial({
        // 21 ticks 16° apart cover 0 to 320°, one tick per 10 units at 1.6° per unit, with labels
        // every 32° marking 20s. For example, a speed of 100 in the chosen unit puts the needle at
        // 160°.
        for (i in 0..20) tick(i * 16f, if (i % 2 == 0) 0.8f else 0.88f)
        for (i in 0..8 step 2) label("${i * 20}", i * 32f)
        needle(value.coerceIn(0.0, 200.0).toFloat() * 1.6f, 0.85f)
    }) {
        // The readout uses the unclamped value, so it still shows speeds above 200 while the
        // needle is pinned.
        DialText("%.0f %s".format(Locale.US, value, SPEED_UNITS[unit]), Modifier.align(Alignment.Center).padding(top = 40.dp))
    }
}

@Composable
private fun RowScope.Attitude(s: InstrumentState) = Dial({
    // The horizon is clipped to 95% of the radius so it stays inside the bezel.
    val r = size.minDimension / 2 * 0.95f
    clipPath(Path().apply { addOval(Rect(center, r)) }) {
        // Banking right turns the horizon anticlockwise; pitching up moves it down (6 degrees per tenth of r).
        rotate(-s.bankAngle.toFloat()) {
            // Pitch is capped at ±45°, which moves the horizon at most 0.75r.
            translate(top = s.pitch.toFloat().coerceIn(-45f, 45f) * r / 60f) {
                // Both fills extend far beyond the dial, so no gap shows after rotation and
                // translation. The sky ends and the ground begins exactly at the shifted centre
                // line.
                drawRect(SKY, Offset(-size.width, center.y - 2 * size.height), Size(3 * size.width, 2 * size.height))
                drawRect(GROUND, Offset(-size.width, center.y), Size(3 * size.width, 2 * size.height))
                drawLine(Color.White, Offset(-size.width, center.y), Offset(2 * size.width, center.y), 2f)
            }
        }
    }
    // The yellow wings and dot are drawn outside the clip and the transforms, so the miniature
    // aircraft stays fixed while the horizon moves behind it.
    drawLine(Color.Yellow, center - Offset(r * 0.55f, 0f), center - Offset(r * 0.15f, 0f), 6f)
    drawLine(Color.Yellow, center + Offset(r * 0.15f, 0f), center + Offset(r * 0.55f, 0f), 6f)
    drawCircle(Color.Yellow, 5f, center)
})

/**
 * Any unit other than 0 is shown as hPa.
 */
internal fun pressureText(mb: Float, unit: Int) =
    if (unit == 0) "%.2f inHg".format(Locale.US, mb * INHG_PER_MB) else "%.1f hPa".format(Locale.US, mb)

/** The altimeter mode with its setting, as the Kollsman window and popup show it. */
internal fun kollsmanText(s: InstrumentState) = when (s.altimeterMode) {
    // Mode codes: 0 is GPS, 1 is QNH, and any other value is treated as QFE.
    0 -> "GPS"
    1 -> "QNH " + pressureText(s.qnhPressureMb, s.kollsmanUnit)
    else -> "QFE " + pressureText(s.qfePressureMb, s.kollsmanUnit)
}

@Composable
private fun RowScope.Altimeter(s: InstrumentState, c: InstrumentCallbacks) {
    // Adding the modulo before the second % keeps negative altitudes in range, so −100 ft puts the
    // 100s needle at 324°. At 3,500 ft, the 100s needle points to 180° and the 1,000s needle to
    // 126°.
    fun turn(modulo: Double) = (((s.altitude % modulo) + modulo) % modulo / modulo * 360).toFloat()
    Dial({
        // 50 ticks 7.2° apart give one tick per 20 ft on the 100s needle. Every fifth tick is long
        // and carries a digit, 36° apart.
        for (i in 0..49) tick(i * 7.2f, if (i % 5 == 0) 0.8f else 0.9f)
        for (i in 0..9) label("$i", i * 36f)
        needle(turn(100_000.0), 0.75f, 2f)  // 10,000s: thin
        needle(turn(10_000.0), 0.5f, 9f)    // 1,000s: short and wide
        needle(turn(1_000.0), 0.88f, 3f)    // 100s: long
    }) {
        // The window sits at the bottom centre and the knob at the bottom left. The knob has no
        // visible label, so its content description gives it a name for accessibility services.
        DialText(kollsmanText(s), Modifier.align(Alignment.BottomCenter).padding(bottom = 18.dp).background(Color.Black)
            .border(1.dp, Color.White).clickable(onClick = c.onKollsmanWindowTap).padding(horizontal = 4.dp))
        Box(Modifier.align(Alignment.BottomStart).size(22.dp).clip(CircleShape).background(Color.Gray)
            .clickable(onClick = c.onKollsmanKnobTap).semantics { contentDescription = "Kollsman knob" })
    }
}

@Composable
private fun RowScope.GMeter(s: InstrumentState) {
    // Each G is worth 75°: −1 G maps to 120° and 3 G to 420°, the same as 60°, so the scale runs
    // clockwise through 12 o'clock. For example, 2 G gives 345°.
    fun angle(g: Float) = 270f + (g.coerceIn(-1f, 3f) - 1f) * 75f // 1 G at 9 o'clock
    Dial({
        // Nine ticks every 0.5 G from −1 to 3 G, long on each whole G.
        for (i in 0..8) tick(angle(-1f + i * 0.5f), if (i % 2 == 0) 0.8f else 0.88f)
        for (g in -1..3) label("$g", angle(g.toFloat()))
        needle(angle(s.currentG), 0.85f)
    }) { DialText("G", Modifier.align(Alignment.Center).padding(start = 40.dp)) }
}

@Composable
private fun RowScope.TurnCoordinator(s: InstrumentState, c: InstrumentCallbacks) = Dial({
    val r = size.minDimension / 2
    // The 90° and 270° ticks mark wings level. The 110° and 250° ticks are the standard-rate
    // marks, 20° below them.
    for (deg in listOf(90f, 110f, 250f, 270f)) tick(deg, 0.8f)
    label("L", 250f, 0.68f); label("R", 110f, 0.68f)
    // Standard rate (3 °/s) puts the wings on the L or R mark, 20 degrees down.
    rotate((s.turnRate / 3.0 * 20.0).coerceIn(-40.0, 40.0).toFloat()) {
        // The tilt is clamped to ±40°, which is twice standard rate (6°/s). For example, 1.5°/s
        // tilts the wings 10°.
        drawLine(Color.White, center - Offset(r * 0.6f, 0f), center + Offset(r * 0.6f, 0f), 7f)
        drawCircle(Color.White, r * 0.1f, center)
        drawLine(Color.White, center, center - Offset(0f, r * 0.22f), 4f)
    }
    // The slip tube sits 0.55r below the centre.
    val tube = center + Offset(0f, r * 0.55f)
    drawRoundRect(Color.DarkGray, tube - Offset(r * 0.45f, r * 0.1f), Size(r * 0.9f, r * 0.2f))
    // Lateral G is capped at ±0.25 and maps to ±0.35r of ball travel inside the tube, whose
    // half-width is 0.45r. For example, 0.1 G moves the ball 0.14r.
    drawCircle(Color.White, r * 0.09f, tube + Offset(s.lateralG.coerceIn(-0.25f, 0.25f) / 0.25f * r * 0.35f, 0f))
}) { SourceBox(s.turnRateSource, Modifier.align(Alignment.TopCenter), c.onToggleGpsMotion) }

@Composable
private fun RowScope.HeadingIndicator(s: InstrumentState, c: InstrumentCallbacks) = Dial({
    // Rotating the card by minus the heading brings the current heading under the fixed lubber
    // line. Names sit every 30°, and the numbers are tens of degrees.
    rotate(-s.heading.toFloat()) {
        for (i in 0..35) tick(i * 10f, if (i % 3 == 0) 0.8f else 0.88f)
        listOf("N", "3", "6", "E", "12", "15", "S", "21", "24", "W", "30", "33")
            .forEachIndexed { i, name -> label(name, i * 30f) }
    }
    drawLine(Color.Yellow, polar(0f, 0.98f), polar(0f, 0.6f), 5f) // lubber line
    drawLine(Color.Yellow, polar(270f, 0.25f), polar(90f, 0.25f), 5f)
    // This line uses fixed pixel offsets rather than fractions of the radius, so it does not scale
    // with the dial.
    drawLine(Color.Yellow, center + Offset(0f, -20f), center + Offset(0f, 25f), 5f)
}) { SourceBox(s.headingSource, Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp), c.onToggleGpsHeading) }

@Composable
private fun RowScope.Vsi(s: InstrumentState) {
    // ±2,000 fpm spans ±170° around 270°. So +1,000 fpm gives 355°, +2,000 gives 80° and −2,000
    // gives 100°, and climb runs clockwise over the top.
    fun angle(fpm: Double) = 270f + (fpm.coerceIn(-2000.0, 2000.0) / 2000.0 * 170.0).toFloat() // 0 at 9 o'clock
    Dial({
        for (i in -4..4) tick(angle(i * 500.0), if (i % 2 == 0) 0.8f else 0.88f)
        // abs makes the climb and descent labels both read 0, 1, 2.
        for (i in -2..2) label("${kotlin.math.abs(i)}", angle(i * 1000.0))
        needle(angle(s.verticalSpeed), 0.85f)
    }) { DialText("FPM x1000", Modifier.align(Alignment.Center).padding(start = 30.dp, top = 30.dp)) }
}

@Composable
private fun RowScope.Clock(s: InstrumentState) {
    // Calendar uses the device's default time zone. HOUR runs from 0 to 11, so noon and midnight
    // both draw the hour hand at 12 o'clock.
    val cal = Calendar.getInstance().apply { timeInMillis = s.timeMillis }
    val hour = cal.get(Calendar.HOUR); val minute = cal.get(Calendar.MINUTE); val second = cal.get(Calendar.SECOND)
    Dial({
        for (i in 0..59) tick(i * 6f, if (i % 5 == 0) 0.8f else 0.9f)
        for (h in listOf(12, 3, 6, 9)) label("$h", h * 30f)
        // The hour hand moves 30° per hour plus 0.5° per minute, so 3:30 gives 105°.
        needle(hour * 30f + minute * 0.5f, 0.5f, 7f)
        needle(minute * 6f + second * 0.1f, 0.8f, 4f)
        needle(second * 6f, 0.88f, 1.5f, Color.Red)
    }) {
        // The daylight flag picks either the daylight or the standard short zone name for this
        // instant.
        val zone = cal.timeZone.getDisplayName(cal.timeZone.inDaylightTime(Date(s.timeMillis)), TimeZone.SHORT)
        DialText(zone, Modifier.align(Alignment.TopCenter).padding(top = 46.dp).border(1.dp, Color.White).padding(horizontal = 3.dp))
        // AM or PM comes from the same Calendar, while its colour depends only on
        // isNetworkTimeSynced.
        DialText(if (cal.get(Calendar.AM_PM) == Calendar.AM) "AM" else "PM",
            Modifier.align(Alignment.BottomCenter).padding(bottom = 34.dp),
            if (s.isNetworkTimeSynced) Color(0xFF43A047) else Color(0xFFE53935))
    }
}
