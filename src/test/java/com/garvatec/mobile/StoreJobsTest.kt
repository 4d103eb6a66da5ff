/*
 * Tests of a store user's jobs, signed in as Harare Central: receiving one scanned item or many,
 * registering a sale with its handover code, and finding a sale by buyer name to report it lost.
 * StaffTest supplies sign-in, scanner feeding and direct API lookups. After each job, the result
 * is checked by looking the item up as the maker.
 */
package com.garvatec.mobile

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store's jobs, signed in as Harare Central. */
@RunWith(RobolectricTestRunner::class)
class StoreJobsTest : StaffTest() {
    /**
     * Codes of items in the server's starting data; each test relies on the state these items
     * start in.
     */
    private val boots = "PIC-GA7K-2M4P-BTS3-0003-1"
    private val poncho = "PIC-GA7K-2M4P-PNC4-0004-Z"
    private val jacket = "PIC-GA7K-2M4P-JKT1-0001-D"

    @Test
    fun receivesAScannedItem() {
        signInAs(harare)
        click("Receive stock")
        scan(boots)
        waitFor("Safety Boots is now in your store.")
        // The maker's lookup confirms the state changed on the server and not only on screen.
        assertState(boots, "AT_STORE")
    }

    @Test
    fun receiveShowsTheRefusalForAnotherStoresItem() {
        // The maker first dispatches the jacket to another store, so Harare Central's receive is
        // refused with 403 and the item stays DISPATCHED.
        runBlocking { api(maker).dispatch(jacket, "s-bulawayo") }
        signInAs(harare)
        click("Receive stock")
        scan(jacket)
        waitFor("This item was sent to another store.")
        assertFalse(shows("is now in your store"))
        assertState(jacket, "DISPATCHED")
    }

    @Test
    fun receivesManyAndLetsAFailedTagBeScannedAgain() {
        signInAs(harare)
        click("Receive many")
        click("Start scanning")
        feedScanner(boots)
        waitFor("1 done")
        feedScanner(poncho)
        // The poncho is not DISPATCHED, so the server refuses it.
        waitFor("last: This item is not on its way to a store.")
        feedScanner(poncho)
        // Two copies of the refusal show that the second poncho scan was sent again and not
        // blocked as already scanned.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("This item is not on its way to a store.").fetchSemanticsNodes().size == 2
        }
        assertFalse(shows("Already scanned"))
        feedScanner(boots)
        waitFor("Already scanned: $boots")
        closeScanner()
        // Three attempts are counted (boots once, poncho twice), and only boots succeeded. The
        // repeated boots scan is stopped before it is counted.
        waitFor("1 of 3 done")
        assertTrue(shows("Received: Safety Boots"))
        assertState(boots, "AT_STORE")
    }

    @Test
    fun registersASaleAndGivesAHandoverCode() {
        signInAs(harare)
        click("Register a sale")
        type("Product code", poncho)
        type("Buyer full name *", "Chipo Dube")
        click("Send")
        waitFor("Rain Poncho is now registered to Chipo Dube.")
        // The handover code shown to the clerk: five letters or digits, a dash, and five more.
        val handover = Regex("^[A-Z0-9]{5}-[A-Z0-9]{5}$")
        // Collects every text on screen that contains a dash and checks that one of them is a
        // whole handover code.
        val texts = compose.onAllNodesWithText("-", substring = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
        assertTrue(texts.toString(), texts.any(handover::matches))
        val detail = lookup(maker, poncho)
        assertEquals("SOLD", detail.product.state)
        // The sale added exactly one owner, the buyer.
        assertEquals("Chipo Dube", detail.owners.single().name)

        click("New sale")
        waitFor("Buyer full name *")
        // New sale clears both fields.
        assertEquals("" to "", fieldText("Product code") to fieldText("Buyer full name *"))
    }

    @Test
    fun findsAPurchaseByNameAndReportsItLost() {
        signInAs(harare)
        click("Find a customer's purchase")
        val name = "Customer name (3 or more letters)"
        // The search needs 3 letters after trimming: "Te" has 2, and "  Te  " still trims to 2.
        type(name, "Te")
        enabled("Search", false)
        type(name, "  Te  ")
        enabled("Search", false)
        type(name, "Tendai")
        click("Search")
        waitFor("Tendai Moyo")
        assertTrue(shows("Leather Belt"))
        click("Report lost")
        waitFor("Reported lost. Only the manufacturer can clear it.")
        // Once reported, neither report button is offered again.
        assertFalse(shows("Report stolen") || shows("Report lost"))
        assertEquals("LOST", lookup(maker, "PIC-GA7K-2M4P-BTZ6-0006-Q").product.flag)
    }
}
