package com.garvatec.mobile

import androidx.compose.ui.test.assertIsNotEnabled
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckTest : AppTest() {
    @Test
    fun checksAGenuineAndAnUnknownCode() {
        launch()
        click("Check a product")
        button("Check").assertIsNotEnabled()
        type("Product code", "PIC-GA7K-2M4P-JKT1-0001-D")
        click("Check")
        waitFor("Authentic")
        assertTrue(shows("Work Jacket"))
        assertTrue(shows("Garvatec Apparel"))
        type("Product code", "PIC-0000-0000-0000-0000-0")
        click("Check")
        waitFor("We don't recognise this code")
        assertFalse(shows("Authentic"))
    }
}
