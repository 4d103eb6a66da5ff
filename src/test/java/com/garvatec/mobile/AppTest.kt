package com.garvatec.mobile

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import stubs.FakeAndroidKeyStore
import stubs.ProdIdServer
import java.io.File

/** What the job tests share: a fresh server stand-in, MainActivity started against it, and a user's taps. */
abstract class AppTest {
    /**
     * Created before the rule that takes it; stopServer closes it once the test ends.
     */
    private val dispatcher = MainThreadTestDispatcher()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(dispatcher)
    lateinit var server: ProdIdServer
    lateinit var scenario: ActivityScenario<MainActivity>
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        // Installed before any launch so the app has a keystore to use under Robolectric.
        FakeAndroidKeyStore.install()
        server = ProdIdServer()
    }

    @After
    fun stopServer() {
        // A test that never launched has no scenario; closing only an initialised one keeps this
        // from throwing.
        if (::scenario.isInitialized) scenario.close()
        server.stop()
        // Work that was resumed off the main thread before the close finishes in this test, not the next.
        shadowOf(Looper.getMainLooper()).idle()
        // Set last, after the idle above, so anything resumed later is dropped rather than run in
        // the next test.
        dispatcher.closed = true
    }

    /** Starts the app as the launcher would, with the `server` preference pointing at the stand-in. */
    fun launch(secured: Boolean = false, url: String = server.url) {
        // Set before launch so the app sees the chosen lock state from its first screen.
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(secured)
        // commit(), not apply(): the server url is written before the activity can read it.
        context.getSharedPreferences("prodid", Context.MODE_PRIVATE).edit().putString("server", url).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun activity(): Activity {
        lateinit var a: Activity
        // onActivity runs the block on the main thread before returning, so the lateinit is set
        // when read.
        scenario.onActivity { a = it }
        return a
    }

    /**
     * A substring match, so a longer line containing the text also passes. The wait fails after
     * the timeout, which is ten seconds by default.
     */
    fun waitFor(text: String, timeout: Long = 10_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Looks once without waiting, so it suits asserting that something is absent after a waitFor.
     */
    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun button(label: String): SemanticsNodeInteraction = compose.onNode(hasText(label) and hasClickAction())

    fun click(label: String) {
        // The button may appear only after a network reply, so this waits up to ten seconds for
        // it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        reach(hasText(label) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    /** The node, scrolled into view where it sits in a scrolling page (a dialog does not scroll). */
    private fun reach(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // performScrollTo fails on a node with no scrollable ancestor, so only a node inside a
        // scrolling page is scrolled.
        val scrolls = compose.onAllNodes(matcher and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()
        return compose.onNode(matcher).also { if (scrolls) it.performScrollTo() }
    }

    /** Types into the field with this label. */
    fun type(label: String, value: String) {
        // The whole field is replaced, so typing into a filled field does not append.
        reach(hasText(label) and hasSetTextAction()).performTextReplacement(value)
    }

    fun signIn(email: String, password: String) {
        click("Staff sign in")
        type("Email", email)
        type("Password", password)
        click("Sign in")
    }

    /** Draws the window into a PNG (Robolectric's native graphics) and returns the picture. */
    fun screenshot(file: File): Bitmap {
        compose.waitForIdle()
        val root = activity().window.decorView.rootView
        // The bitmap takes the root's size, so the window must already be laid out; the
        // waitForIdle above ensures this.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        scenario.onActivity { root.draw(Canvas(bitmap)) }
        // mkdirs returns false when the folder already exists, and that result is ignored.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }
}
