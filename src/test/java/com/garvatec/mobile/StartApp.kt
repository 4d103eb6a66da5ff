package com.garvatec.mobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): launches MainActivity under Robolectric the way the system would, with the
 * `server` preference set to `-Dserver=<url>` when one is given, and writes what it shows to
 * target/start.png. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        // -Dserver takes priority over the test server.
        launch(url = System.getProperty("server") ?: server.url)
        waitFor("Know it's the real thing.")
        // The path is relative to the working directory.
        screenshot(File("target/start.png"))
    }
}
