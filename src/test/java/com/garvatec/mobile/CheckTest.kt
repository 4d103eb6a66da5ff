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
        // The Check button starts out disabled because the code field is empty.
        button("Check").assertIsNotEnabled()
        type("Product code", "PIC-GA7K-2M4P-JKT1-0001-D")
        click("Check")
        waitFor("Authentic")
        assertTrue(shows("Work Jacket"))
        assertTrue(shows("Garvatec Apparel"))
        // A scanned code is checked at once.
        click("Scan")
        // No Check tap follows: the code taken from the scanner dialog starts the check by itself.
        type("Code read by the scanner", "PIC-0000-0000-0000-0000-0")
        click("Use code")
        waitFor("We don't recognise this code")
        assertFalse(shows("Authentic"))
    }

    @Test
    fun showsAReportTheOwnersAndTheNetworkMessage() {
        launch()
        click("Check a product")
        type("Product code", "PIC-GA7K-2M4P-WTC7-0007-V")
        click("Check")
        waitFor("Reported stolen. Do not buy this item.")
        type("Product code", "PIC-GA7K-2M4P-SCF9-0009-D")
        click("Check")
        waitFor("Passed to a new owner 1 time.")
        assertTrue(shows("Owner: R*** C***"))
        // A report from the previous code no longer shows once a clean code has been checked.
        assertFalse(shows("Reported"))
        server.stop()
        click("Check")
        waitFor("Can't reach the server")
    }
}
