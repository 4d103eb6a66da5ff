package com.garvatec.mobile

import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Triggers an outbox flush the moment the device reports network again.
 *
 *  The suspend flush is launched on the given scope rather than run on the
 *  callback's thread. */
class OutboxCallback(
    private val scope: CoroutineScope,
    private val outbox: Outbox,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // A new coroutine is started on every reconnect, so two flushes can overlap when the
        // network flaps.
        scope.launch { outbox.flush() }
    }
}
