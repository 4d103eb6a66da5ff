@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.garvatec.mobile

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.YieldContext
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * The compose rule's dispatcher for the app's effects, confined to the main thread as on a phone: a
 * coroutine resumed on a network thread goes on on the main looper, so no frame runs off the main
 * thread. On the main thread it runs at once, as the rule's own unconfined dispatcher does; delays
 * follow the rule's clock. (TestDispatcher's constructor is internal, hence the suppression.)
 */
class MainThreadTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    /**
     * Every posted block goes to the main looper through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Set when the test ends: a late resume of the closed activity's work is dropped, not run in the next test. */
    var closed = false

    /**
     * Off the main thread a resume is posted to the main looper; on the main thread the block runs
     * in place.
     */
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // A yield() on the main thread goes on at once, as with the rule's unconfined dispatcher.
        context[YieldContext]?.let { it.dispatcherWasUnconfined = true; return }
        // After close, blocks are dropped rather than posted, so nothing reaches the next test's
        // looper.
        if (!closed) main.post(block)
    }
}
