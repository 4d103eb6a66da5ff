/*
 * Checks the signed-in Home hub for a manufacturer and for a store: which actions and products
 * each account sees, the notice about a missing screen lock, sign-out clearing the saved session,
 * the list reloading after a Refresh tap and by itself on a timer, and the notice about queued
 * offline actions that the server refused.
 */
package com.garvatec.mobile

import android.content.Context
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    private val noLock = "This phone has no screen lock"

    @Test
    fun makerHomeShowsItsActionsAndProducts() {
        // With secured = false the keyguard reports no device lock, so the no-lock notice has to
        // appear.
        launch(secured = false)
        signIn("maker@garvatec.test", "maker-pass-1")
        waitFor("Work Jacket")
        listOf(
            "Register a product", "Register many products", "Dispatch to a store", "Dispatch many to a store",
            "Look up a product", "Change my password", "Your products", "Denim Overalls", "Registered",
            "Fleece Hoodie", "In store", "Reported stolen", noLock,
        ).forEach { assertTrue(it, shows(it)) }
        assertFalse(shows("Receive stock"))
    }

    @Test
    fun storeHomeShowsStoreActionsAndOnlyItsStockThenSignsOut() {
        // With a secured device a session is saved, which the sign-out below must erase.
        launch(secured = true)
        signIn("harare@garvatec.test", "harare-pass-1")
        waitFor("Rain Poncho")
        listOf(
            "Harare Central", "Receive stock", "Receive many", "Register a sale", "Find a customer's purchase",
            "Look up a product", "Stock and sales", "Safety Boots", "On its way to a store",
        ).forEach { assertTrue(it, shows(it)) }
        // A store sees none of the manufacturer's actions, no items held elsewhere, and no lock
        // notice.
        listOf("Register a product", "Dispatch to a store", "Fleece Hoodie", "Work Jacket", noLock)
            .forEach { assertFalse(it, shows(it)) }
        // Sign out (in the top bar) forgets the session this secured device kept.
        assertNotNull(SavedSession(context).load())
        button("Sign out").performClick()
        waitFor("Know it's the real thing.")
        assertFalse(shows("Harare Central"))
        assertNull(SavedSession(context).load())
    }

    @Test
    fun refreshAndThePollLoadProductsAddedElsewhere() {
        launch()
        signIn("maker@garvatec.test", "maker-pass-1")
        waitFor("Work Jacket")
        val other = ApiClient(server.url).apply { runBlocking { login("maker@garvatec.test", "maker-pass-1") } }
        runBlocking { other.registerProduct("GA-APR-OS", "Shop Apron", null) }
        click("Refresh")
        waitFor("Shop Apron", timeout = 3_000)
        // Without a tap, the list is fetched again every ten seconds.
        runBlocking { other.registerProduct("GA-BLT-OS", "Tool Belt", null) }
        // No tap is made, so only the timed reload can bring the item in; the 15-second wait
        // leaves room past one poll period.
        waitFor("Tool Belt", timeout = 15_000)
    }

    @Test
    fun outboxNoticeShowsUntilDismissed() {
        // A receipt queued offline that the server refuses once it is sent: the item was never dispatched.
        val op = """{"path":"/products/receive","body":"{\"code\":\"PIC-GA7K-2M4P-JKT1-0001-D\"}","code":"PIC-GA7K-2M4P-JKT1-0001-D"}"""
        // The key is "offline_ops_" followed by the store's label, and it holds a JSON array with
        // one queued receipt. It is written before launch, so it is there when the store signs in.
        context.getSharedPreferences("prodid", Context.MODE_PRIVATE).edit()
            .putString("offline_ops_Harare Central", "[$op]").commit()
        launch()
        signIn("harare@garvatec.test", "harare-pass-1")
        // The notice counts the failed actions and quotes the first code together with the
        // server's refusal.
        waitFor("1 waiting action(s) could not be done. First: PIC-GA7K-2M4P-JKT1-0001-D: This item is not on its way to a store.")
        // No queued action went through, so no success notice is shown beside the failure.
        assertFalse(shows("action(s) done without a network"))
        click("Dismiss")
        assertFalse(shows("could not be done"))
        assertFalse(shows("Dismiss"))
    }
}
