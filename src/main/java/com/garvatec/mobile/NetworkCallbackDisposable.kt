/*
 * Compose cleanup result that unregisters the outbox network callback when its effect is disposed.
 */
package com.garvatec.mobile

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Unregisters the network callback when the effect leaves the composition. */
internal class NetworkCallbackDisposable(
    private val scope: DisposableEffectScope,
    private val manager: ConnectivityManager?,
    private val callback: OutboxCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // Failures from unregistering, such as a callback that was never registered, are
        // swallowed, and a null manager does nothing.
        runCatching { manager?.unregisterNetworkCallback(callback) }
    }
}
