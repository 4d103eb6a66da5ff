package com.garvatec.mobile

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Looking a product up, its owners and history, and the reports on it. */
@RunWith(RobolectricTestRunner::class)
class LookupTest : StaffTest() {
    private val scarf = "PIC-GA7K-2M4P-SCF9-0009-D"
    private val belt = "PIC-GA7K-2M4P-BTZ6-0006-Q"
    private val coat = "PIC-GA7K-2M4P-WTC7-0007-V"
    private val cap = "PIC-GA7K-2M4P-CAP8-0008-N"

    /**
     * Types the code and then taps Look up; the button only accepts a non-blank code.
     */
    private fun lookUp(code: String) {
        type("Product code", code)
        click("Look up")
    }

    private fun openLookup(account: Pair<String, String>) {
        signInAs(account)
        click("Look up a product")
    }

    @Test
    fun showsASoldProductWithOwnersAndHistory() {
        openLookup(maker)
        lookUp(scarf)
        waitFor("Silk Scarf")
        assertTrue(shows("Store: Harare Central"))
        assertTrue(shows("Current owner: Rudo Chikwanha (received 2026-11-05 09:00)"))
        assertTrue(shows("Previous owner: Farai Ncube (bought 2026-08-10 13:00)"))
        assertTrue(shows("History"))
        for (event in listOf("Registered at the factory", "Dispatched to a store", "Received into the store", "Sold", "Ownership passed on")) {
            assertTrue(event, shows(event))
        }
    }

    @Test
    fun makerReportsStolenThenClearsIt() {
        openLookup(maker)
        lookUp(belt)
        waitFor("Leather Belt")
        click("Report stolen")
        waitFor("Reported stolen by the manufacturer")
        assertFalse(shows("Report lost"))
        // The flag is read back from the server, not only from the screen.
        assertEquals("STOLEN", lookup(maker, belt).product.flag)
        click("Clear report")
        waitFor("Report cleared")
        assertFalse(shows("Reported stolen by"))
        // Once the report is cleared, the report actions are offered again.
        assertTrue(shows("Report lost"))
        assertNull(lookup(maker, belt).product.flag)
    }

    @Test
    fun storeSeesAReportButCannotClearIt() {
        openLookup(harare)
        lookUp(coat)
        waitFor("Reported stolen by the owner. Note: Taken from a car in Avondale.")
        // A store account gets neither the clear action nor either report action on a reported
        // item.
        assertFalse(shows("Clear report"))
        assertFalse(shows("Report stolen") || shows("Report lost"))
    }

    @Test
    fun lockedItemIsResetWithANewHandoverCode() {
        openLookup(maker)
        lookUp(cap)
        waitFor("Locked after 5 wrong handover codes.")
        // A lock is shown as its own message about wrong handover codes, not as a report, and none
        // of the report actions are offered.
        assertFalse(shows("Reported locked"))
        assertFalse(shows("Clear report") || shows("Report stolen"))
        click("Reset and make a new code")
        // The code must stay on screen once the refreshed item is no longer locked.
        waitGone("Locked after 5 wrong handover codes.")
        // The new code has to appear soon after the lock message goes away, hence the short wait.
        waitFor("New handover code: ", timeout = 2_000)
        val note = compose.onNodeWithText("New handover code: ", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single().text
        // The note must start with two groups of five capital letters or digits joined by a
        // hyphen, followed by a full stop and a space.
        assertTrue(note, Regex("^New handover code: [A-Z0-9]{5}-[A-Z0-9]{5}\\. ").containsMatchIn(note))
        assertNull(lookup(maker, cap).product.flag)
    }

    @Test
    fun blankOrUnknownCodesFindNothing() {
        openLookup(harare)
        // Look up stays disabled both when the field is empty and when it holds only spaces.
        enabled("Look up", false)
        type("Product code", "   ")
        enabled("Look up", false)
        lookUp("PIC-0000-0000-0000-0000-0")
        waitFor("No product with that code.")
        assertFalse(shows("History"))
    }

}
