/*
 * Tests of how a sign-in survives restarts and backgrounding. `launch(secured)` decides whether
 * the device counts as having a screen lock. On a secured device the session is stored in
 * SavedSession, and a cold start or a return from the background opens the lock screen. The lock
 * is answered by catching the device-credential intent the app starts and feeding a result back
 * through Robolectric's activity shadow. On an unsecured device nothing is stored. Signing out
 * from the lock, or a token the server refuses, clears the saved session.
 */
package com.garvatec.mobile

import android.app.Activity
import android.app.KeyguardManager
import androidx.lifecycle.Lifecycle
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ProdIdServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class SessionTest : AppTest() {
    private fun signInMaker(secured: Boolean) {
        launch(secured)
        signIn("maker@garvatec.test", "maker-pass-1")
        waitFor("Garvatec Apparel")
    }

    /**
     * Closing the scenario first makes the next launch a cold start that has to read the saved
     * session.
     */
    private fun relaunch(secured: Boolean) {
        scenario.close()
        launch(secured)
    }

    /** Answers the device-credential prompt the app started last with [result]. */
    private fun answerUnlock(result: Int) {
        compose.waitForIdle()
        val shadow = shadowOf(activity())
        // Drains every activity started for a result. The last one is the newest prompt, because a
        // cancelled earlier prompt may still be in the queue.
        val prompts = generateSequence { shadow.nextStartedActivityForResult }.toList()
        assertFalse("no unlock prompt was started", prompts.isEmpty())
        val started = prompts.last()
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, started.intent.action)
        // Delivers the result to the activity as the system would when the credential screen
        // closes.
        scenario.onActivity { shadowOf(it).receiveResult(started.intent, result, null) }
        compose.waitForIdle()
    }

    @Test
    fun restartOpensBehindTheLockAndUnlocks() {
        signInMaker(secured = true)
        relaunch(secured = true)
        waitFor("ProdID-Check is locked")
        assertFalse(shows("Garvatec Apparel"))
        // A cancelled prompt leaves the app locked.
        answerUnlock(Activity.RESULT_CANCELED)
        assertFalse(shows("Garvatec Apparel"))
        // After a cancel, the Unlock button has to start a new prompt.
        click("Unlock")
        answerUnlock(Activity.RESULT_OK)
        waitFor("Garvatec Apparel")
        waitFor("Work Jacket")
    }

    @Test
    fun backgroundLocksAndSignOutFromTheLockForgetsTheSession() {
        signInMaker(secured = true)
        // Going to CREATED and back to RESUMED imitates leaving the app and coming back, which
        // locks it again.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("ProdID-Check is locked")
        click("Sign out")
        waitFor("Know it's the real thing.")
        // Signing out from the lock deletes the saved session, so the next cold start opens on the
        // welcome screen.
        assertNull(SavedSession(context).load())
        relaunch(secured = true)
        waitFor("Know it's the real thing.")
        assertFalse(shows("ProdID-Check is locked"))
    }

    @Test
    fun signOutFromTheLockWhileTheSessionCheckRunsStaysSignedOut() {
        signInMaker(secured = true)
        // The next launch runs its startup session check against the held server below.
        scenario.close()
        // Holds the start's session check until the user has signed out, then answers it from the stand-in.
        val release = CountDownLatch(1)
        val answered = CountDownLatch(1)
        // Holds the request until release opens, then repeats it against the real test server with
        // the same Authorization header and returns that body with status 200.
        val held = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                release.await()
                val real = URL(server.url + ex.requestURI).openConnection() as HttpURLConnection
                real.setRequestProperty("Authorization", ex.requestHeaders.getFirst("Authorization"))
                val body = real.inputStream.readBytes()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
                answered.countDown()
            }
            // A thread per request keeps a held request from blocking the server.
            executor = Executors.newCachedThreadPool()
            start()
        }
        launch(secured = true, url = "http://127.0.0.1:${held.address.port}")
        waitFor("ProdID-Check is locked")
        click("Sign out")
        waitFor("Know it's the real thing.")
        // Lets the late answer arrive only after the user has signed out. The sleep and the
        // background round trip give the app the chance to wrongly restore the session and lock
        // again.
        release.countDown()
        answered.await()
        Thread.sleep(500)
        compose.waitForIdle()
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        held.stop(0)
        assertFalse(shows("ProdID-Check is locked"))
        assertNull(SavedSession(context).load())
    }

    /**
     * With no screen lock, the session lives only in memory: nothing is saved, returning from the
     * background does not lock, and a cold start shows the welcome screen.
     */
    @Test
    fun unsecuredDeviceKeepsNothing() {
        signInMaker(secured = false)
        assertNull(SavedSession(context).load())
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertFalse(shows("ProdID-Check is locked"))
        relaunch(secured = false)
        waitFor("Know it's the real thing.")
        assertFalse(shows("Garvatec Apparel"))
    }

    @Test
    fun refusedSavedTokenSendsToSignIn() {
        signInMaker(secured = true)
        scenario.close()
        // A fresh server on the same address knows no tokens.
        val port = URI(server.url).port
        server.stop()
        server = ProdIdServer(port = port)
        launch(secured = true)
        // The refused saved token goes straight to sign-in, not to the lock screen.
        waitFor("Use the account your manufacturer or store was set up with.")
        assertFalse(shows("ProdID-Check is locked"))
        assertNull(SavedSession(context).load())
    }
}
