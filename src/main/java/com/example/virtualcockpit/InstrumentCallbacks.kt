package com.example.virtualcockpit

/**
 * User-tap callbacks for the instrument panels.
 * Each lambda corresponds to one tappable control.
 * Defaults are no-ops (isBetaExpired defaults to false) so callers only supply the handlers they care about.
 */
data class InstrumentCallbacks(
    val onSpeedUnitChange: (Int) -> Unit = {},
    val onStartRecording: () -> Unit    = {},
    val onStopRecording: () -> Unit     = {},
    val onOpenFiles: () -> Unit         = {},
    val onToggleGpsHeading: () -> Unit  = {},
    val onToggleGpsMotion: () -> Unit   = {},

    // Altimeter Kollsman setting
    val onKollsmanWindowTap: () -> Unit      = {},
    val onKollsmanKnobTap: () -> Unit        = {},
    val onKollsmanChange: (Float) -> Unit = {},
    val onKollsmanStd: () -> Unit        = {},
    val onKollsmanUnitToggle: () -> Unit     = {},
    val onKollsmanPopupDismiss: () -> Unit   = {},

    // Menu
    val onMenuTap: () -> Unit           = {},
    val onMenuDismiss: () -> Unit       = {},
    val onInstructionsTap: () -> Unit   = {},
    val onInstructionsDismiss: () -> Unit = {},
    val onTheoryTap: () -> Unit         = {},
    val onTheoryDismiss: () -> Unit     = {},
    val onHelpTap: () -> Unit           = {},
    val onHelpDismiss: () -> Unit       = {},
    val onCalibrateTap: () -> Unit      = {},
    val onCalibrateDismiss: () -> Unit  = {},
    val onCalibrateCal: (offset: Float, elevation: Float) -> Unit = { _, _ -> },

    val onDataTap: () -> Unit = {},
    val onDataDismiss:   () -> Unit = {},
    val onAboutTap: () -> Unit     = {},
    val onAboutDismiss: () -> Unit = {},
    val isBetaExpired: () -> Boolean  = { false },

)
