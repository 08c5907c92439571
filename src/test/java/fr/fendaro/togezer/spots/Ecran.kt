package fr.fendaro.togezer.spots

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import stubs.driver.screenTexts

/** Waits for a text that contains [texte]; when it doesn't come, the failure lists what is on screen. */
internal fun AndroidComposeTestRule<*, *>.attendre(texte: String) = try {
    waitUntil(10_000) { onAllNodes(hasText(texte, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) { throw AssertionError("« $texte » absent; à l'écran : ${screenTexts()}", e) }

/** Taps the first text that contains [texte], scrolled into view where it can be. */
internal fun AndroidComposeTestRule<*, *>.toucher(texte: String) {
    attendre(texte)
    onAllNodes(hasText(texte, substring = true), useUnmergedTree = true).onFirst().apply { runCatching { performScrollTo() } }.performClick()
}
