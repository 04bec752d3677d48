/*
 * Composes InstrumentPanel in a Robolectric activity and drives it through the compose rule,
 * checking what each control displays and which callbacks it fires. Every callback appends a tag
 * to calls, so each test compares an exact, ordered list. The content reads state from a Compose
 * state property, so reassigning it mid-test recomposes what is already shown, much as new values
 * pushed from the activity would.
 */
package com.example.virtualcockpit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** The panel and the Kollsman popup, composed past the expiry check with states made here. */
@RunWith(RobolectricTestRunner::class)
class InstrumentPanelTest {
    /**
     * The rule starts no activity itself, because show builds one, but it still finds and drives
     * that composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Order and count matter here: a stray or duplicate callback fails the list comparisons.
     */
    private val calls = mutableListOf<String>()
    private var state by mutableStateOf(InstrumentState())
    /**
     * Kollsman values and calibration offsets are recorded to two decimals, so the assertions
     * compare rounded strings.
     */
    private val callbacks = InstrumentCallbacks(
        onSpeedUnitChange = { calls += "unit $it" }, onStartRecording = { calls += "rec" },
        onStopRecording = { calls += "stop" }, onOpenFiles = { calls += "files" },
        onToggleGpsHeading = { calls += "heading" }, onToggleGpsMotion = { calls += "motion" },
        onKollsmanWindowTap = { calls += "window" }, onKollsmanKnobTap = { calls += "knob" },
        onKollsmanChange = { calls += "kollsman %.2f".format(it) }, onKollsmanStd = { calls += "std" },
        onKollsmanUnitToggle = { calls += "toggle" }, onKollsmanPopupDismiss = { calls += "dismiss" },
        onMenuTap = { calls += "menu" }, onMenuDismiss = { calls += "menu closed" },
        onInstructionsTap = { calls += "instructions" }, onInstructionsDismiss = { calls += "instructions closed" },
        onTheoryTap = { calls += "theory" }, onTheoryDismiss = { calls += "theory closed" },
        onHelpTap = { calls += "help" }, onHelpDismiss = { calls += "help closed" },
        onCalibrateTap = { calls += "calibrate" }, onCalibrateDismiss = { calls += "calibrate closed" },
        onCalibrateCal = { offset, elevation -> calls += "cal %.2f %.0f".format(offset, elevation) },
        onDataTap = { calls += "data" }, onDataDismiss = { calls += "data closed" },
        onAboutTap = { calls += "about" }, onAboutDismiss = { calls += "about closed" },
    )

    private fun show(s: InstrumentState) {
        state = s
        // State is assigned before composing, so the first frame already shows it.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { InstrumentPanel(state, callbacks) }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun leftColumnControlsCallTheirCallbacksAndShowState() {
        show(InstrumentState())
        compose.onNodeWithText("Go").assertIsDisplayed() // GPS disabled
        for (text in listOf("KTS", "MPH", "KPH", "REC", "FILES", "MENU")) click(text)
        // Unit clicks pass the button's index: KTS 0, MPH 1, KPH 2.
        assertEquals(listOf("unit 0", "unit 1", "unit 2", "rec", "files", "menu"), calls)
        state = InstrumentState(isGpsEnabled = true, isRecording = true)
        compose.onNodeWithText("GPS \u2717").assertIsDisplayed()
        click("STOP")
        state = InstrumentState(isGpsEnabled = true, isGpsAvailable = true)
        compose.onNodeWithText("GPS \u2713").assertIsDisplayed()
        assertEquals("stop", calls.last())
    }

    @Test
    fun instrumentsShowTheirStateAndTakeTaps() {
        val afternoon = Calendar.getInstance().apply { set(2026, 5, 1, 13, 5, 0) }.timeInMillis
        show(InstrumentState(speed = 100.0, speedUnit = 2, headingSource = "AUTO", turnRateSource = "GPS",
            timeMillis = afternoon, isNetworkTimeSynced = false))
        // Speed is in knots: 100 × 1.852 is 185.2, shown as 185 under unit 2.
        compose.onNodeWithText("185 KPH").assertIsDisplayed()
        // Hour 13 falls in the afternoon, hence PM.
        compose.onNodeWithText("PM").assertIsDisplayed()
        // The default 1013.25 mb setting is shown as 29.92 inHg in QNH mode.
        click("AUTO"); click("GPS"); click("QNH 29.92 inHg")
        compose.onNodeWithContentDescription("Kollsman knob").performClick()
        assertEquals(listOf("heading", "motion", "window", "knob"), calls)
        state = InstrumentState(altimeterMode = 2, qfePressureMb = 1000f, kollsmanUnit = 1)
        // Mode 2 is QFE and unit 1 is hPa, so the label shows the QFE pressure in hPa.
        compose.onNodeWithText("QFE 1000.0 hPa").assertIsDisplayed()
    }

    @Test
    fun kollsmanPopupSetsFromSettingOrKnownAltitude() {
        // Raw 975 mb plus the 2 mb offset makes 977 mb the corrected reading the popup works from.
        show(InstrumentState(showKollsmanPopup = true, rawPressureMb = 975f, baroOffsetMb = 2f))
        click("SET") // nothing entered
        compose.onNodeWithText("Barometer setting (inHg)").performTextInput("30.00")
        // 30.00 inHg is 1015.92 mb at 33.8639 mb per inHg, and it is the only value sent in this
        // first part.
        click("SET")
        state = state.copy(kollsmanUnit = 1)
        compose.onNodeWithText("Barometer setting (hPa)").performTextInput("x")
        click("SET") // unreadable
        compose.onNodeWithText("Known altitude (ft)").performTextInput("1000")
        click("SET") // the setting field still takes precedence
        // The empty entry, the unreadable one and the altitude entry left behind the unreadable
        // setting all send nothing.
        assertEquals(listOf("kollsman 1015.92"), calls)
        calls.clear()
        state = state.copy(altimeterMode = 2) // QFE: a new popup that opens at altitude 0
        compose.waitForIdle()
        for (text in listOf("SET", "STD", "inHg / hPa", "CLOSE")) click(text)
        // In QFE mode the altimeter is set to read 0 ft, so the value sent is the corrected 977 mb
        // itself.
        assertEquals(listOf("kollsman 977.00", "std", "toggle", "dismiss"), calls)
        calls.clear()
        state = state.copy(altimeterMode = 1)
        compose.onNodeWithText("Known altitude (ft)").performTextInput("1000")
        click("SET") // 977 mb read as 1,000 ft
        // No setting is typed this time, so the known altitude decides the value sent.
        assertEquals(listOf("kollsman 1013.09"), calls)
    }

    @Test
    fun kollsmanPopupInGpsModeIsReadOnly() {
        show(InstrumentState(showKollsmanPopup = true, altimeterMode = 0, gpsAltitude = 5500.0, baroAltitude = 5430.0))
        compose.onNodeWithText("GPS altitude: 5500 ft").assertIsDisplayed()
        // The error is GPS minus barometric altitude: 5500 − 5430 = +70 ft.
        compose.onNodeWithText("GPS error: +70 ft").assertIsDisplayed()
        compose.onNodeWithText("SET").assertDoesNotExist()
    }

    @Test
    fun menuItemsCallTheirCallbacksAndEachPageOpensAndCloses() {
        show(InstrumentState(showMenuPopup = true))
        val items = listOf("INSTRUCTIONS", "THEORY", "HELP", "CALIBRATE", "DATA", "ABOUT")
        for (text in items + "CLOSE") click(text)
        // Each item's callback tag is its label in lower case, which lets the expected list be
        // built from items.
        assertEquals(items.map { it.lowercase() } + "menu closed", calls)
        calls.clear()
        val pages = listOf(
            InstrumentState(showInstructionsPage = true) to "Mounting",
            InstrumentState(showTheoryPage = true) to "The Basic 6-Pack",
            InstrumentState(showHelpPage = true) to "Airspeed Indicator (top left)",
            InstrumentState(showCalibratePage = true) to "Reference elevation: not set",
            InstrumentState(showDataPage = true, gpsAccuracyM = 4.5f) to "GPS accuracy (m): 4.5",
            InstrumentState(showAboutPage = true, appVersion = "2.2.16", betaExpiryDate = "April 30, 2026")
                to "Beta expires April 30, 2026",
        )
        // Each page is opened by replacing the whole state, and its CLOSE must fire that page's
        // own dismiss callback.
        for ((page, text) in pages) {
            state = page
            compose.onNodeWithText(text).assertExists()
            click("CLOSE")
        }
        assertEquals(items.map { it.lowercase() + " closed" }, calls)
    }

    @Test
    fun calibrateComputesTheOffsetOnEnterAndSendsItOnCal() {
        show(InstrumentState(showCalibratePage = true, rawPressureMb = 975f, refElevationFt = 5430f))
        compose.onNodeWithText("Reference elevation: 5430 ft").assertExists()
        // Both buttons with an empty field must do nothing, as the final one-entry list confirms.
        click("ENTER"); click("CAL") // nothing entered: nothing computed or sent
        compose.onNodeWithText("Known field elevation (ft)").performTextInput("1000")
        click("ENTER")
        // The offset comes from the raw 975 mb and the 1000 ft entry, and CAL then sends it
        // together with that elevation.
        compose.onNodeWithText("Computed offset: +2.15 mb").assertExists()
        click("CAL")
        assertEquals(listOf("cal 2.15 1000"), calls)
    }
}
