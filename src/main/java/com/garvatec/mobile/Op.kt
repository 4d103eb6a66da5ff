package com.garvatec.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One screen operation: [busy] while its block runs, [err] the message of the last failure.
 * Blocks run on the composition's scope, so leaving the screen cancels them.
 */
class Op(private val scope: CoroutineScope) {
    var busy by mutableStateOf(false)
        private set

    /** The last error message, or null; a new run clears it. */
    var err by mutableStateOf<String?>(null)

    fun run(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            err = null
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen stops the block instead of
                // showing the cancellation as an error message.
                throw e
            } catch (e: Exception) {
                err = e.message ?: "Something went wrong."
            } finally {
                // Cleared in finally, so busy drops after success, failure and cancellation alike.
                busy = false
            }
        }
    }
}

/** An [Op] tied to the calling composable's lifetime. */
@Composable
fun rememberOp(): Op {
    val scope = rememberCoroutineScope()
    // Keyed on the scope, so a new scope gets a new Op instead of one bound to a cancelled scope.
    return remember(scope) { Op(scope) }
}

/** Progress while [op] runs, and its last error in the signal colour. */
@Composable
fun Status(op: Op) {
    if (op.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    op.err?.let { Text(it, color = Brand.signal) }
}
