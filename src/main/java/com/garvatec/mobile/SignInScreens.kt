package com.garvatec.mobile

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import kotlinx.coroutines.CancellationException

@Composable
fun App(client: ApiClient, session: SavedSession, prefs: SharedPreferences) {
    // Restore a saved session if we have one; otherwise start at the login screen.
    val screen = remember { mutableStateOf(client.bearer?.let { Screen.RESTORING } ?: Screen.SIGN_IN) }
    // Null means signed out. The lock check and the HOME screen both rely on this being set.
    val me = remember { mutableStateOf<Me?>(null) }
    // Session timeout: while locked we overlay a keyguard that requires the device's own
    // credential (fingerprint/face/PIN) to come back.
    val locked = remember { mutableStateOf(false) }
    // Zero means no stop has been seen yet in this composition.
    val stoppedAt = remember { mutableStateOf(0L) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Cast with as?, so a missing service gives null instead of a crash; every use checks for
    // null.
    val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    // The observer is registered once per lifecycle owner, so it reads the profile through this
    // updated state rather than capturing the first, null value.
    val currentMe = rememberUpdatedState(me.value)
    val showSetup = remember {
        // Asked only once, only with no saved token, and only if staying signed in is not already
        // on.
        mutableStateOf(!session.setupPrompted && client.bearer == null && !session.staySignedIn)
    }
    // Read once per composition; after the setup dialog changes the setting, a later recomposition
    // picks up the new value for keep.
    val staySignedIn = session.staySignedIn

    // Persist the session token whenever the user opted to stay signed in.
    fun keep(token: String, profile: Me) {
        // With staying signed in off, the token lives only in the client for this run and is not
        // written to the saved session.
        if (staySignedIn) session.save(token, profile)
    }

    // Launch the device credential prompt (screen lock). Returns when the user authenticates.
    val keyguardLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) locked.value = false
    }

    fun promptDeviceCredential() {
        // With no keyguard service, or no secure lock, the Unlock button does nothing; the
        // password route is the only way out.
        val km = keyguard ?: return
        // Checked first, because without a secure lock there is no device credential to confirm.
        if (km.isDeviceSecure) {
            @Suppress("DEPRECATION")
            keyguardLauncher.launch(km.createConfirmDeviceCredentialIntent(
                "GarvaTec locked", "Unlock with your screen lock to continue"))
        }
    }

    // ── Session timeout: lock after 30s in background ──────────────────────
    // We record the time we left, and lock when we come back (ON_START) after the threshold,
    // provided the device has a secure screen lock.
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Keyed on the owner, so the observer moves with a new owner and is removed when this leaves
    // composition.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stoppedAt.value = System.currentTimeMillis()
            // Only locks if someone is signed in and a stop was recorded; stoppedAt stays 0 until
            // the first ON_STOP, so a cold start never locks.
            if (event == Lifecycle.Event.ON_START && currentMe.value != null && stoppedAt.value != 0L) {
                // Strictly more than 30 seconds: 30,000 ms away does not lock, 30,001 ms does.
                // Without a secure screen lock the app never locks, since there would be no way
                // back.
                if (System.currentTimeMillis() - stoppedAt.value > 30_000L && keyguard != null && keyguard.isDeviceSecure) {
                    locked.value = true
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // One-time "Use fingerprint / device unlock to stay signed in?" prompt.
    if (showSetup.value) {
        // Dismissing counts as answered: setupPrompted becomes true while staySignedIn stays as it
        // was.
        AlertDialog(
            onDismissRequest = { showSetup.value = false; session.setupPrompted = true },
            title = { Text("Stay signed in?") },
            text = { Text("Use your fingerprint or device unlock to get back in quickly without re-entering your password, and to avoid signing in again each time you switch apps. Your password is still required on a new device.") },
            confirmButton = { TextButton(onClick = { session.setupPrompted = true; session.staySignedIn = true; showSetup.value = false }) { Text("Enable") } },
            dismissButton = { TextButton(onClick = { session.setupPrompted = true; session.staySignedIn = false; showSetup.value = false }) { Text("Not now") } },
        )
    }

    // Device-unlock screen shown while the app is locked by the inactivity timeout.
    if (locked.value) {
        // No title and no Back button in the bar; only Unlock or password sign-in leaves this
        // page.
        Page(null, null, null) {
            Column(
                Modifier.widthIn(max = 540.dp).padding(top = 32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Heading("Locked")
                Hint("You were signed out after 30 seconds away. Unlock with your screen lock to continue.")
                Primary("Unlock") { promptDeviceCredential() }
                // Falling back to password sign-in drops the saved session and the profile, so the
                // lock cannot come back for this user until they sign in again.
                Secondary("Sign in with password") { session.clear(); me.value = null; locked.value = false; screen.value = Screen.SIGN_IN }
            }
        }
        // While locked, nothing below runs, including the startup check and the current screen, so
        // no app content shows under the lock page.
        return
    }

    // ── Startup: validate any saved session against /me before showing the app. ──
    LaunchedEffect(Unit) {
        // The early return on the lock page takes this effect out of composition, so it runs again
        // after each unlock. This check keeps it from reloading the profile then.
        if (screen.value == Screen.RESTORING) {
            runApi {
                val profile = client.me()
                me.value = profile
                // Don't persist a temporary password forever; refresh the saved snapshot.
                if (session.staySignedIn && !profile.mustChange) session.update(profile)
                screen.value = if (profile.mustChange) Screen.CHANGE_PASSWORD else Screen.HOME
            }.onFailure {
                // Any failure, a network error included, drops the saved session and sends the
                // user to sign in.
                session.clear()
                me.value = null
                screen.value = Screen.SIGN_IN
                pushMessage(context, "Please sign in again")
            }
        }
    }

    fun signOut() {
        session.clear()
        me.value = null
        // Local state is cleared before the coroutine starts, so the screen leaves immediately and
        // a failed logout still leaves this device signed out. The bearer is cleared only after
        // the logout, which must carry it to the server.
        scope.launch {
            runApi { client.logout() }        // revoke the token server-side (best-effort)
            // Cleared even when the logout call failed, so this client stops sending the old token
            // either way.
            client.bearer = null
            pushMessage(context, "Signed out")
        }
        screen.value = Screen.SIGN_IN
    }

    when (screen.value) {
        Screen.RESTORING -> Page(null, null) { Hint("Checking your session…") }
        Screen.SIGN_IN -> LoginScreen(client, prefs) { signedIn ->
            me.value = signedIn
            // Remember the session only once no temporary password is in use.
            if (!signedIn.mustChange) client.bearer?.let { keep(it, signedIn) }
            screen.value = if (signedIn.mustChange) Screen.CHANGE_PASSWORD else Screen.HOME
        }
        // The callback re-reads the profile; on failure it still moves to HOME so the user is
        // never kept on this screen.
        Screen.FORCE_CHANGE -> ChangePasswordScreen(api = client, forced = true, onBack = {}) {
            // The server already cleared must_change; refresh the principal so nothing traps here.
            scope.launch {
                runApi { client.me() }.onSuccess { refreshed ->
                    me.value = refreshed
                    screen.value = Screen.HOME
                }.onFailure { screen.value = Screen.HOME }
            }
        }
        // The outbox is remembered inside this branch. Leaving HOME drops it, and a new one is
        // built on return.
        Screen.HOME -> HomeScreen(
            client = client,
            outbox = remember { Outbox(client, prefs) },
            me = me.value!!,
            noScreenLock = keyguard?.isDeviceSecure != true,
            onSignOut = { signOut() },
            onNav = { screen.value = it },
        )
        // With a temporary password in use, the screen runs as a forced change, which hides Back.
        Screen.CHANGE_PASSWORD -> ChangePasswordScreen(
            api = client,
            forced = me.value?.mustChange == true,
            onBack = { screen.value = Screen.HOME },
            onDone = {
                scope.launch {
                    // A failed refresh leaves the old profile in place. The move to HOME below
                    // does not wait for this call.
                    runApi { client.me() }.onSuccess { refreshed ->
                        me.value = refreshed
                        // The snapshot is refreshed only once mustChange has cleared, in line with
                        // the restore path.
                        if (session.staySignedIn && !refreshed.mustChange) session.update(refreshed)
                    }
                }
                pushMessage(context, "Password updated")
                screen.value = Screen.HOME
            },
        )
        else -> {}
    }
}

/** Runs an API call, giving its outcome as a [Result]; cancellation still propagates. */
private suspend fun <T> runApi(block: suspend () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        // Rethrown so cancellation ends the coroutine instead of turning into a failed Result.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

/** Shows a short message at the bottom of the screen. */
private fun pushMessage(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

// Trims an ISO-8601 timestamp to "yyyy-MM-dd HH:mm".
internal fun shortTime(iso: String): String = iso.take(16).replace('T', ' ')

@Composable
internal fun Good(text: String) {
    Text(text, color = Brand.ok, fontWeight = FontWeight.SemiBold)
}

// ── Sign-in ────────────────────────────────────────────────────────────────────

@Composable
internal fun LoginScreen(api: ApiClient, prefs: SharedPreferences, onSignedIn: (Me) -> Unit) {
    val server = remember { mutableStateOf(api.baseUrl) }
    val showServer = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val op = rememberOp()

    Page(null, null) {
        Heading("Sign in")
        Hint("Use the account your manufacturer or store was set up with.")

        Sheet {
            LoginFields(op, api, prefs, onSignedIn, email, password, server)
            Hint("Your password is sent to the server you set, over HTTPS.")
        }
        // Optional server URL, revealed on request.
        if (showServer.value) {
            Field(server.value, { server.value = it }, "Server URL", Modifier.fillMaxWidth())
        } else {
            // Tapping the label reveals the URL field. Nothing here hides it again for the life of
            // this screen.
            Row(
                Modifier.clickable { showServer.value = true },
            ) { ServerLabel(server) }
        }
    }
}

// ── Change password / forced change ────────────────────────────────────────────

@Composable
internal fun ChangePasswordScreen(api: ApiClient, forced: Boolean, onBack: () -> Unit, onDone: () -> Unit) {
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val again = remember { mutableStateOf("") }
    val saved = remember { mutableStateOf(false) }
    val otherDone = remember { mutableStateOf(false) }
    // Separate from op, so the other-devices sheet shows its own progress and errors apart from
    // the password form.
    val other = rememberOp()
    val op = rememberOp()

    // During a forced change there is no Back, so the user cannot skip setting a new password.
    Page(
        title = if (forced) null else "Change password",
        onBack = if (forced) null else onBack,
    ) {
        Heading(if (forced) "Choose your own password" else "Change my password")
        Hint(if (forced) "You signed in with a temporary password. Set a new one to continue. Use at least 10 characters." else "Use at least 10 characters. Signing in on other devices is ended when you change it.")

        Sheet {
            ChangePasswordContent(forced, op, api, onDone, current, saved, next, again)
        }
        // Signing out other devices is hidden during a forced change, when the only step allowed
        // is setting a new password.
        if (!forced) {
            Sheet {
                ChangePasswordOtherDevices(other, api, otherDone)
            }
        }
    }
}
