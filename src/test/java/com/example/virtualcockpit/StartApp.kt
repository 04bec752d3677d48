/*
 * Launches MainActivity under Robolectric, lets its main looper run, then prints every text in the
 * Compose semantics tree.
 */
package com.example.virtualcockpit

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The start command (see README), not a test: Robolectric hosts the app, launching MainActivity
 * as Android would, lets it run a moment and prints the texts on its screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Launches nothing itself; it only reads the semantics of the activity built below.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Runs queued main-looper tasks over two simulated seconds so pending recomposition
        // settles before the tree is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        println("MainActivity shows:")
        // Unmerged nodes keep each text separate; flatMap prints a node's several strings one per
        // line.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  $it") }
    }
}
