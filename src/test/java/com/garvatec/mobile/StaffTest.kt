package com.garvatec.mobile

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import kotlin.math.abs

/** Staff jobs: signing in, the scanner panel, and the server as another user sees it. */
abstract class StaffTest : AppTest() {
    /**
     * Email to password pairs.
     */
    val maker = "maker@garvatec.test" to "maker-pass-1"
    val harare = "harare@garvatec.test" to "harare-pass-1"

    /** Starts the app, signs in and waits for the Home hub. */
    fun signInAs(account: Pair<String, String>) {
        launch()
        signIn(account.first, account.second)
        // This text marks the Home hub that the tests wait for after sign-in.
        waitFor("Look up a product")
    }

    /** A direct client of the server, signed in as [account]. */
    fun api(account: Pair<String, String>) = ApiClient(server.url).also { runBlocking { it.login(account.first, account.second) } }

    /** Feeds one code to the open scanner panel. */
    fun feedScanner(code: String) {
        // The panel is a dialog with no scrolling parent, so no performScrollTo here.
        compose.onNode(hasText("Code read by the scanner") and hasSetTextAction()).performTextReplacement(code)
        button("Use code").performClick()
        compose.waitForIdle()
    }

    fun closeScanner() {
        button("Close").performClick()
        compose.waitForIdle()
    }

    /** Opens the scanner of the code field and reads [code]. */
    fun scan(code: String) {
        click("Scan")
        feedScanner(code)
    }

    fun waitGone(text: String) = compose.waitUntil(10_000) { !shows(text) }

    fun enabled(label: String, yes: Boolean) {
        if (yes) button(label).assertIsEnabled() else button(label).assertIsNotEnabled()
    }

    /** The text now in the field with this label. */
    fun fieldText(label: String): String =
        compose.onNode(hasText(label) and hasSetTextAction()).fetchSemanticsNode()
            .config[SemanticsProperties.EditableText].text

    /** Selects the radio button on the same line as [label]. */
    fun pickRadio(label: String) {
        waitFor(label)
        // Vertical centre of the label, scrolled into view first.
        val y = compose.onNodeWithText(label).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        val radios = compose.onAllNodes(isSelectable())
        // A selectable node within 24 px of that centre counts as being on the label's line.
        val i = radios.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - y) < 24f }
        radios[i].performClick()
        compose.waitForIdle()
    }

    fun lookup(account: Pair<String, String>, code: String) = runBlocking { api(account).lookup(code) }

    /**
     * Reads the state as the maker, since lookup is allowed only within the item's manufacturer
     * family.
     */
    fun assertState(code: String, state: String) = assertEquals(state, lookup(maker, code).product.state)
}
