package com.garvatec.mobile

import android.app.Activity
import android.app.KeyguardManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

// Asks the device for its own screen lock before revealing the app. If the device
// has no screen lock (or no keyguard service) we accept that and continue.
@Composable
internal fun LockScreen(keyguard: KeyguardManager?, onUnlocked: () -> Unit, onSignOut: () -> Unit) {
    // Any result other than RESULT_OK, such as a cancel, leaves the lock page up so the user can
    // retry or sign out.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) onUnlocked()
    }
    fun askDeviceUnlock() {
        // The system prompt shows this title and description above the device's own unlock method.
        val intent = keyguard?.createConfirmDeviceCredentialIntent("ProdID-Check", "Unlock to continue")
        // A null intent means no keyguard service or no secure lock set; unlocking straight away
        // keeps such devices from being shut out for good.
        if (intent == null) onUnlocked() else launcher.launch(intent)
    }
    // Keyed on Unit, so the prompt opens once on entry, not on every recomposition.
    LaunchedEffect(Unit) { askDeviceUnlock() }
    // This page stays underneath while the system prompt is open, and it is what the user sees
    // after a cancel.
    Page(null, null) {
        Heading("ProdID-Check is locked")
        Hint("Use your phone's screen lock to open it. Work saved without a network is kept and will still be sent.")
        // Opens the prompt again after a cancel. If there is no keyguard or no secure lock, it
        // unlocks at once.
        Primary("Unlock") { askDeviceUnlock() }
        // Signing out here does not need the device credential.
        Secondary("Sign out") { onSignOut() }
    }
}
