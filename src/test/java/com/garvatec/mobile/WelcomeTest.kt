/*
 * Checks the first screen a new user sees and saves a picture of it to
 * target/screenshots/welcome.png, with native graphics mode so that the screenshot has real
 * pixels.
 */
package com.garvatec.mobile

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WelcomeTest : AppTest() {
    @Test
    fun startsOnTheWelcomeScreen() {
        launch()
        waitFor("Know it's the real thing.")
        assertTrue(shows("Check a product"))
        assertTrue(shows("Staff sign in"))
        screenshot(File("target/screenshots/welcome.png"))
    }
}
