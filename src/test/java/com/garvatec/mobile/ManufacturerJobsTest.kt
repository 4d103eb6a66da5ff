package com.garvatec.mobile

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The manufacturer's jobs, signed in as maker. */
@RunWith(RobolectricTestRunner::class)
class ManufacturerJobsTest : StaffTest() {
    private val jacket = "PIC-GA7K-2M4P-JKT1-0001-D"
    private val overalls = "PIC-GA7K-2M4P-VRA2-0002-W"
    private val boots = "PIC-GA7K-2M4P-BTS3-0003-1"

    @Test
    fun registersAProductAndShowsItsCodeAndQr() {
        signInAs(maker)
        click("Register a product")
        type("SKU", "GA-TEE-S-WHT")
        // An SKU alone is not enough, and a name of only spaces still leaves the button disabled.
        enabled("Generate ID code", false)
        type("Product name", "   ")
        enabled("Generate ID code", false)
        type("Product name", "Cotton Tee")
        click("Generate ID code")
        waitFor("Register another")
        // The generated code is not known in advance, so it is read from the QR image's content
        // description, which is "QR code for " followed by the code.
        val qr = compose.onNode(hasContentDescription("QR code for ", substring = true)).fetchSemanticsNode()
        val code = qr.config[SemanticsProperties.ContentDescription].single().removePrefix("QR code for ")
        assertTrue(shows(code))
        assertTrue(shows("Cotton Tee"))
        val saved = lookup(maker, code).product
        // Comparing pairs reports both name and state in a single failure.
        assertEquals("Cotton Tee" to "REGISTERED", saved.name to saved.state)

        click("Register another")
        waitFor("Generate ID code")
        // Register another returns to the form with both fields empty and the button disabled
        // again.
        assertEquals("" to "", fieldText("SKU") to fieldText("Product name"))
        enabled("Generate ID code", false)
    }

    @Test
    fun registersManyAndSharesTheList() {
        signInAs(maker)
        click("Register many products")
        type("SKU", "GA-SOCK-M")
        type("Name", "Work Socks")
        type("Quantity", "3")
        click("Register")
        waitFor("3 codes made for Work Socks")
        click("Share the list")

        // Share the list starts a chooser that wraps the real send intent; the CSV is in that
        // inner intent's text.
        val chooser = shadowOf(activity()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val lines = send.getStringExtra(Intent.EXTRA_TEXT)!!.lines()
        // A header row comes first, then one row per code; each verify link is built from the
        // server URL, so code X gives url/verify.html?code=X.
        assertEquals("code,sku,name,verify_link", lines.first())
        assertEquals(3, lines.drop(1).size)
        lines.drop(1).forEach { line ->
            val code = line.substringBefore(',')
            assertEquals("$code,GA-SOCK-M,Work Socks,${server.url}/verify.html?code=$code", line)
            assertTrue(shows(code))
            assertEquals("Work Socks", lookup(maker, code).product.name)
        }
    }

    @Test
    fun registerManyTakesOnlyOneTo500Items() {
        signInAs(maker)
        click("Register many products")
        type("SKU", "GA-SOCK-M")
        type("Name", "Work Socks")
        // Only whole numbers from 1 to 500 enable Register: zero, 501, an empty field and "2x" all
        // disable it.
        for ((qty, ok) in listOf("0" to false, "501" to false, "" to false, "2x" to false, "500" to true, "1" to true)) {
            type("Quantity", qty)
            // The form is left to settle after each change, so the enabled state is checked only
            // after it has been worked out again.
            compose.waitForIdle()
            enabled("Register", ok)
        }
        // A blank name disables Register even with a valid quantity of 1 still in the field.
        type("Name", " ")
        enabled("Register", false)
    }

    @Test
    fun dispatchesToTheChosenStore() {
        signInAs(maker)
        click("Dispatch to a store")
        // The single dispatch screen picks the store with a radio button; the many screen below
        // picks it by tapping its label.
        pickRadio("Bulawayo Store")
        type("Product code", jacket)
        click("Dispatch")
        waitFor("Work Jacket is now on its way to the store.")
        val detail = lookup(maker, jacket)
        assertEquals("DISPATCHED" to "Bulawayo Store", detail.product.state to detail.store)
        // The code field is emptied after a successful dispatch, ready for the next tag.
        assertEquals("", fieldText("Product code"))
    }

    @Test
    fun dispatchShowsTheServersRefusal() {
        signInAs(maker)
        click("Dispatch to a store")
        waitFor("Harare Central")
        type("Product code", boots)
        click("Dispatch")
        // The boots are already past the manufacturer, so the server refuses, and its message is
        // shown as sent.
        waitFor("Only an item that is still with the manufacturer can be dispatched.")
        assertFalse(shows("is now on its way"))
    }

    @Test
    fun dispatchesManyOneTagAfterAnother() {
        signInAs(maker)
        click("Dispatch many to a store")
        click("Bulawayo Store")
        click("Start scanning")
        feedScanner(jacket)
        feedScanner(overalls)
        waitFor("2 done")
        // The same code in lower case counts as a repeat and is reported in upper case, so it is
        // not dispatched twice.
        feedScanner(jacket.lowercase())
        waitFor("Already scanned: $jacket")
        closeScanner()
        // Closing the scanner shows the totals: two done out of two tried, with the repeat not
        // counted.
        waitFor("2 of 2 done")
        // Each successful item gets one log line naming the store.
        assertEquals(2, compose.onAllNodesWithText("Sent to Bulawayo Store").fetchSemanticsNodes().size)
        assertEquals("Bulawayo Store", lookup(maker, jacket).store)
        assertEquals("Bulawayo Store", lookup(maker, overalls).store)
    }

}
