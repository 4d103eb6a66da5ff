package com.garvatec.mobile

import android.app.Activity
import android.app.KeyguardManager
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ProdIdServer
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class SessionTest : AppTest() {
    private fun signInMaker(secured: Boolean) {
        launch(secured)
        signIn("maker@garvatec.test", "maker-pass-1")
        waitFor("Garvatec Apparel")
    }

    private fun relaunch(secured: Boolean) {
        scenario.close()
        launch(secured)
    }

    /** Answers the device-credential prompt the app started last with [result]. */
    private fun answerUnlock(result: Int) {
        compose.waitForIdle()
        val shadow = shadowOf(activity())
        val prompts = generateSequence { shadow.nextStartedActivityForResult }.toList()
        assertFalse("no unlock prompt was started", prompts.isEmpty())
        val started = prompts.last()
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, started.intent.action)
        scenario.onActivity { shadowOf(it).receiveResult(started.intent, result, null) }
        compose.waitForIdle()
    }

    @Test
    fun restartOpensBehindTheLockAndUnlocks() {
        signInMaker(secured = true)
        relaunch(secured = true)
        waitFor("ProdID-Check is locked")
        assertFalse(shows("Garvatec Apparel"))
        answerUnlock(Activity.RESULT_CANCELED)
        assertFalse(shows("Garvatec Apparel"))
        click("Unlock")
        answerUnlock(Activity.RESULT_OK)
        waitFor("Garvatec Apparel")
        waitFor("Work Jacket")
    }

    @Test
    fun backgroundLocksAndSignOutFromTheLockForgetsTheSession() {
        signInMaker(secured = true)
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("ProdID-Check is locked")
        click("Sign out")
        waitFor("Know it's the real thing.")
        assertNull(SavedSession(context).load())
        relaunch(secured = true)
        waitFor("Know it's the real thing.")
        assertFalse(shows("ProdID-Check is locked"))
    }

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
        waitFor("Use the account your manufacturer or store was set up with.")
        assertFalse(shows("ProdID-Check is locked"))
        assertNull(SavedSession(context).load())
    }
}
