/*
 * Tests of the sign-in screens against the test server. They cover a maker landing on Home, form
 * checks, an unreachable address and changing the server URL. They also cover a temporary password
 * that has to be replaced before anything else, and changing one's own password while signing out
 * other devices. Where the app's screen is not enough, results are checked with a separate
 * ApiClient: a successful login proves a new password was stored.
 */
package com.garvatec.mobile

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {
    @Test
    fun makerSignsInToHome() {
        launch()
        signIn("maker@garvatec.test", "maker-pass-1")
        waitFor("Garvatec Apparel")
        assertTrue(shows("Manufacturer"))
        assertTrue(shows("Register a product"))
        assertTrue(shows("Dispatch to a store"))
    }

    @Test
    fun signInFormRefusesBadInputAndTakesAnotherServer() {
        // Port 1 on localhost accepts no connections, so the first attempt fails as unreachable.
        launch(url = "http://127.0.0.1:1")
        click("Staff sign in")
        type("Email", "maker@garvatec.test")
        // Sign in stays disabled until both email and password are filled.
        button("Sign in").assertIsNotEnabled()
        type("Password", "maker-pass-1")
        button("Sign in").assertIsEnabled()
        click("Sign in")
        waitFor("Can't reach the server at http://127.0.0.1:1")
        // The server label opens the URL field; the address typed there is used and saved.
        click("Server: http://127.0.0.1:1  ·  Change")
        // The surrounding spaces are trimmed: the saved value checked below equals `server.url`
        // exactly.
        type("Server URL", " ${server.url} ")
        // A reachable server with a wrong password gives the server's own refusal message.
        type("Password", "wrong-pass")
        click("Sign in")
        waitFor("Wrong email or password.")
        // The new address is saved once it has been used, even though that sign-in failed.
        val saved = context.getSharedPreferences("prodid", Context.MODE_PRIVATE).getString("server", null)
        assertEquals(server.url, saved)
        type("Password", "maker-pass-1")
        click("Sign in")
        waitFor("Garvatec Apparel")
    }

    @Test
    fun temporaryPasswordMustBeChangedFirst() {
        launch()
        // This account's temporary password forces the change screen before the store's tools
        // appear.
        signIn("newstaff@garvatec.test", "temp-pass-1")
        waitFor("Choose your own password")
        assertTrue(!shows("Receive stock"))
        type("Temporary password", "temp-pass-1")
        type("New password", "my-own-pass-1")
        // The two new passwords differ, which the app catches before anything is sent.
        type("New password again", "my-own-pass-2")
        click("Save password and continue")
        waitFor("The two new passwords don't match.")
        type("New password again", "my-own-pass-1")
        click("Save password and continue")
        waitFor("Harare Central")
        assertTrue(shows("Receive stock"))
        // Logging in with the new password throws if the change was not stored.
        runBlocking { ApiClient(server.url).login("newstaff@garvatec.test", "my-own-pass-1") }
    }

    @Test
    fun changeMyPasswordAndSignOutOtherDevices() {
        launch()
        signIn("maker@garvatec.test", "maker-pass-1")
        waitFor("Garvatec Apparel")
        val other = ApiClient(server.url)
        // A second session for the same user; `me()` succeeding shows its token is live before the
        // sign-out.
        runBlocking { other.login("maker@garvatec.test", "maker-pass-1"); other.me() }
        click("Change my password")
        waitFor("Current password")
        // A wrong current password is refused with the server's message.
        type("Current password", "not-my-pass")
        // 13 characters, above the 10-character minimum the server checks.
        type("New password", "fresh-pass-12")
        type("New password again", "fresh-pass-12")
        click("Change password")
        waitFor("The current password is not correct.")
        click("Sign out my other devices")
        waitFor("Signed out on all your other devices.")
        // The other device's token is revoked, so its next call fails with ApiException.
        assertThrows(ApiException::class.java) { runBlocking { other.me() } }
        // This device stays signed in and can still change its password.
        type("Current password", "maker-pass-1")
        click("Change password")
        waitFor("Password changed.")
        runBlocking { ApiClient(server.url).login("maker@garvatec.test", "fresh-pass-12") }
    }
}
