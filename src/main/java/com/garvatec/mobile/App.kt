package com.garvatec.mobile

import android.app.KeyguardManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.KeyboardType
import android.content.SharedPreferences
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Keyboard options for password fields. */
val passwordKeyboard = KeyboardOptions(keyboardType = KeyboardType.Password)

/** The whole app: a tiny screen switch around [ApiClient] calls.
 *
 *  A saved session is restored only on a secured device, and only when it
 *  does not still demand a password change. It is probed once with
 *  [ApiClient.me]: an API error drops the user back to the login screen,
 *  offline keeps them signed in. A restored session opens behind the
 *  device-credential lock. */
@Composable
fun App(client: ApiClient, preferences: SharedPreferences) {
    val ctx = LocalContext.current
    val session = remember { SavedSession(ctx) }
    val km = remember { ctx.getSystemService(KeyguardManager::class.java) }
    // A missing keyguard service counts as unsecured, the same as a device with no screen lock.
    val secured = km != null && km.isDeviceSecure
    // Unsecured device: nothing to guard with, so no session is ever kept.
    val resumed = remember {
        if (!secured) {
            // This also drops a session that was saved while the device still had a screen lock.
            session.clear()
            null
        } else session.load()?.takeIf { !it.second.mustChange }?.also { (bearer, _) ->
            client.bearer = bearer
        }
    }
    // Only a restored session starts locked; a fresh login in this run is trusted until the app
    // goes to the background.
    var locked by remember { mutableStateOf(resumed != null) }
    // When the app last went to the background.
    var backgroundedAt by remember { mutableStateOf(0L) }
    // A saved session that still demands a password change is never resumed, so that user starts
    // at Welcome and signs in again.
    var screen by remember { mutableStateOf(if (resumed != null) Screen.HOME else Screen.WELCOME) }
    var me by remember { mutableStateOf(resumed?.second) }
    val scope = rememberCoroutineScope()
    val outbox = remember { Outbox(client, preferences) }

    // Validate the resumed token once. An API error forces a relogin; a
    // network error means offline, and offline sessions stay signed in.
    // On success the session is saved again with the fresh account.
    LaunchedEffect(Unit) {
        // A fresh start or an unsecured device has nothing to validate.
        if (resumed == null) return@LaunchedEffect
        try {
            // This call carries the bearer that was set when the session was restored above.
            val fresh = client.me()
            // The bearer can be cleared by logout while me() is in flight; the account is taken
            // and the session saved again only if a token is still set.
            client.bearer?.let { token ->
                me = fresh
                keep(secured, session, token, fresh)
            }
        } catch (_: NetworkException) {
            // Offline at open: keep the session as remembered.
        } catch (e: CancellationException) {
            // Cancellation has to be caught before ApiException in case it is one of its subtypes,
            // and it must be rethrown.
            throw e // never swallow structured-concurrency cancellation
        } catch (_: ApiException) {
            // API error: scrub the session and go to the login screen.
            session.clear()
            // The bearer is cleared together with the saved session, so no later call sends the
            // rejected token.
            client.bearer = null
            me = null
            screen = Screen.LOGIN
        }
    }

    // Run the outbox whenever connectivity returns, so queued rows sync even
    // while the periodic loop below is mid-sleep.
    DisposableEffect(Unit) {
        // If there is no connectivity service, the callback is never registered, and the null
        // manager is still passed on for dispose.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val callback = OutboxCallback(scope, outbox)
        try {
            // The registration is wrapped in try because the call can throw, for example when the
            // callback limit is reached. The flush loop then covers sync while logged in.
            cm?.registerDefaultNetworkCallback(callback)
        } catch (_: Throwable) {
            // Registration failed — the periodic flush loop below covers it
            // while logged in.
        }
        // Unregistering is also attempted after a failed registration; this runs only on dispose.
        NetworkCallbackDisposable(this, cm, callback)
    }

    // While logged in: flush the offline queue now and every 20s, under the
    // account's org.
    LaunchedEffect(me) {
        // Setting me to null cancels this effect, so the flush loop stops on logout and on a
        // forced relogin.
        val current = me ?: return@LaunchedEffect
        // The outbox is switched to the account's org before the first flush, so queued rows are
        // sent under the right org.
        outbox.use(current.org)
        // The first flush runs at once. After that the loop only ends when the effect is cancelled
        // by a change of me or by leaving composition.
        while (true) {
            outbox.flush()
            delay(20_000)
        }
    }

    // App switching is part of the lock policy: record the time the app goes
    // to the background, and lock a signed-in session on return.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The lifecycle observer is registered once per owner, so it reads me through this updated
    // state; capturing me directly would keep the value from the first composition.
    val currentMe by rememberUpdatedState(me)
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // elapsedRealtime is not affected by changes to the wall clock. Here it is only
                // checked against 0, to tell whether the app has been stopped at least once in
                // this run.
                Lifecycle.Event.ON_STOP -> backgroundedAt = SystemClock.elapsedRealtime()
                // The device lock is checked again on return, so removing the screen lock while
                // away skips locking.
                Lifecycle.Event.ON_START ->
                    if (backgroundedAt != 0L && currentMe != null && km?.isDeviceSecure == true) {
                        locked = true
                    }
                else -> {}
            }
        }
        // Adding the observer replays ON_START on a started lifecycle. backgroundedAt is still 0
        // at that point, so registering never locks.
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    // Locked over everything: the dimmed app behind, the system prompt on top.
    if (locked && me != null) {
        // LockScreen is shown only with an account. A sign-out from the lock page sets locked to
        // false as well, so the lock cannot linger over Welcome.
        LockScreen(
            keyguard = km,
            onUnlocked = { locked = false },
            onSignOut = {
                // "Not you?" — scrub everything and open at welcome.
                session.clear()
                client.bearer = null
                me = null
                screen = Screen.WELCOME
                locked = false
                scope.launch { session.discardKey() }
            },
        )
        // This early return keeps the BackHandler and every screen out of composition while
        // locked.
        return // nothing else is shown while locked
    }

    // Hardware back: Login and Check return to Welcome, every other page to
    // the Home hub. Welcome, Home and the forced ChangePassword step keep the
    // system default.
    BackHandler(
        enabled = screen !in listOf(Screen.WELCOME, Screen.HOME, Screen.CHANGE_PASSWORD),
    ) {
        // Login and Check are reached from Welcome; every other enabled screen is reached from
        // Home.
        screen = if (screen == Screen.LOGIN || screen == Screen.CHECK) Screen.WELCOME else Screen.HOME
    }

    when (screen) {
        Screen.WELCOME -> WelcomeScreen(onCheck = { screen = Screen.CHECK }, onSignIn = { screen = Screen.LOGIN })
        Screen.CHECK -> CheckScreen(client, onBack = { screen = Screen.WELCOME })
        // A session saved with mustChange set is dropped again on the next start, so an unfinished
        // forced change means signing in again.
        Screen.LOGIN -> LoginScreen(
            client, preferences,
            onSignedIn = {
                me = it
                client.bearer?.let { token -> keep(secured, session, token, it) }
                screen = if (it.mustChange) Screen.CHANGE_PASSWORD else Screen.HOME
            },
        )

        // The BackHandler is disabled here and onBack does nothing, so the only way off this
        // screen is onDone.
        Screen.CHANGE_PASSWORD -> ChangePasswordScreen(
            client, forced = true,
            onBack = { /* forced step: nowhere to go back to */ },
            onDone = {
                // The password is changed: clear the flag and save the session
                // again, so a restart does not demand the change once more.
                me = me?.copy(mustChange = false)
                me?.let { client.bearer?.let { token -> keep(secured, session, token, it) } }
                screen = Screen.HOME
            },
        )

        // The self-service change-password page: unlike the forced wizard
        // above, back returns Home.
        Screen.ACCOUNT -> ChangePasswordScreen(
            client, forced = false,
            onBack = { screen = Screen.HOME },
            onDone = { screen = Screen.HOME },
        )

        // Home is entered only after me is set. Both sign-out paths clear me and leave Home in the
        // same handler.
        Screen.HOME -> HomeScreen(
            client, outbox, me!!, noScreenLock = !secured,
            onNav = { screen = it },
            onSignOut = {
                session.clear()
                client.bearer = null
                me = null
                screen = Screen.WELCOME
                scope.launch { session.discardKey() }
            },
        )

        Screen.RECEIVE -> ReceiveScreen(outbox, onBack = { screen = Screen.HOME })
        Screen.SELL -> SellScreen(outbox, onBack = { screen = Screen.HOME })
        Screen.REGISTER -> RegisterScreen(client, outbox, onBack = { screen = Screen.HOME })
        Screen.DISPATCH -> DispatchScreen(outbox, onBack = { screen = Screen.HOME })
        Screen.REGISTER_MANY -> RegisterManyScreen(client, outbox, onBack = { screen = Screen.HOME })
        Screen.DISPATCH_MANY -> ScanManyScreen(outbox, dispatching = true, onBack = { screen = Screen.HOME })
        Screen.RECEIVE_MANY -> ScanManyScreen(outbox, dispatching = false, onBack = { screen = Screen.HOME })
        // Lookup is reached only from Home, where me is non-null.
        Screen.LOOKUP -> LookupScreen(client, me!!, onBack = { screen = Screen.HOME })
        Screen.CUSTOMERS -> CustomersScreen(client, onBack = { screen = Screen.HOME })
        // The other values belong to the older App overload in SignInScreens.kt.
        else -> {}
    }
}

/** Saves the session only on a device with a screen lock: an unsecured device keeps nothing. */
private fun keep(secured: Boolean, session: SavedSession, token: String, me: Me) {
    // The unsecured case is checked again at every save, not only at startup.
    if (secured) session.save(token, me)
}
