/*
 * Tests that work done while the server can't be reached is queued by Outbox and sent later. Each
 * test signs in, stops the test server so that calls fail, and queues registrations, dispatches or
 * receives. It then restarts the server, or points an ApiClient at a small local HttpServer that
 * answers a fixed status, and calls flush. The queue is stored in the "outbox-test" preferences,
 * so a second Outbox built on the same file sees what the first one queued. `use(org)` picks which
 * organisation's queue `pending` and flush work on.
 */
package com.garvatec.mobile

import android.net.ConnectivityManager
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class OutboxTest : AppTest() {
    /**
     * Item code shared by the dispatch and receive cases; the maker's receive of it is refused
     * once it reaches the server.
     */
    private val boots = "PIC-GA7K-2M4P-BTS3-0003-1"

    @Test
    fun queuesWorkWithoutANetworkAndSendsItWhenTheNetworkIsBack() {
        launch()
        signIn("maker@garvatec.test", "maker-pass-1")
        waitFor("Your products")
        // With the server down, the app's calls fail, so the steps below take the offline path.
        server.stop()
        click("Register a product")
        type("SKU", "GA-TEE-S")
        type("Product name", "Field Tee")
        click("Generate ID code")
        waitFor("No network. This code was made on the phone")
        click("Done")
        click("Register many products")
        type("SKU", "GA-TEE-M")
        type("Name", "Field Tee")
        type("Quantity", "2")
        click("Register")
        waitFor("2 codes made for Field Tee")
        click("Done")
        // Three queued actions: one single registration plus a batch with quantity 2.
        waitFor("3 action(s) done without a network")

        server = server.restart()
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Robolectric keeps the app's registered network callbacks on the shadow
        // ConnectivityManager; calling onAvailable on each imitates the network coming back, which
        // starts the send.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitFor("3 action(s) done without a network have now been sent.")
        // Checks the result from the server's side with a separate client, not from the app's
        // screen.
        val maker = runBlocking { ApiClient(server.url).apply { login("maker@garvatec.test", "maker-pass-1") }.products() }
        // 1 + 2 = 3 products named Field Tee; fewer would mean part of the queue was lost.
        assertEquals(3, maker.count { it.name == "Field Tee" })
    }

    /**
     * Signs in a direct client and builds an Outbox on the shared test preferences, with the
     * maker's organisation selected.
     */
    private fun makerOutbox(): Outbox {
        val api = ApiClient(server.url)
        runBlocking { api.login("maker@garvatec.test", "maker-pass-1") }
        return Outbox(api, context.getSharedPreferences("outbox-test", 0)).apply { use("Garvatec Apparel") }
    }

    @Test
    fun flushSendsRegistrationsInBatchesOf500AndReportsARefusalOnce() = runBlocking {
        val outbox = makerOutbox()
        server.stop()
        outbox.registerMany("GA-SOCK", "Sock", null, 500)
        outbox.register("GA-SOCK", "Sock", null)
        // Only a store may receive: the server refuses this one when it is sent.
        assertEquals(null, outbox.receive(boots))
        server = server.restart()
        outbox.flush()
        // Pending is 0 even though one action was refused, so a refused action is dropped and not
        // kept for a retry.
        assertEquals(0, outbox.pending)
        // The notice counts the refusals and quotes the first one by item code, followed by the
        // server's message.
        assertTrue(outbox.notice!!, outbox.notice!!.startsWith("1 waiting action(s) could not be done. First: $boots: Only store staff"))
        val api = ApiClient(server.url).apply { login("maker@garvatec.test", "maker-pass-1") }
        // Every registration arrived: 500 + 1 = 501.
        assertEquals(501, api.products().count { it.name == "Sock" })
    }

    @Test
    fun aSignInProblemOrAServerErrorStopsTheRunAndKeepsTheQueue() = runBlocking {
        val outbox = makerOutbox()
        server.stop()
        outbox.dispatch(boots, "s-harare")
        outbox.dispatch("PIC-GA7K-2M4P-JKT1-0001-D", "s-harare")
        server = server.restart()
        // The server knows no token "revoked", so every call gets a 401 whose message ends in
        // "Please sign in again."
        val api = ApiClient(server.url).apply { bearer = "revoked" }
        // Built on the same preferences, this Outbox sees the two dispatches queued above.
        val revoked = Outbox(api, context.getSharedPreferences("outbox-test", 0)).apply { use("Garvatec Apparel") }
        revoked.flush()
        // Both dispatches stay queued after the 401.
        assertEquals(2, revoked.pending)
        assertTrue(revoked.notice!!, revoked.notice!!.endsWith("Please sign in again."))

        val troubled = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every request gets a 503 with no body.
            createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
            start()
        }
        // baseUrl can be changed, so the same client and queue now meet a server error in place of
        // a sign-in problem.
        api.baseUrl = "http://127.0.0.1:${troubled.address.port}"
        revoked.flush()
        troubled.stop(0)
        assertEquals(2, revoked.pending)
        assertEquals("Waiting items could not be sent: Request failed (503).", revoked.notice)
    }

    /** A server that counts each request and holds it until [release] opens, then answers [status] with no body. */
    private fun heldServer(requests: AtomicInteger, release: CountDownLatch, status: Int) =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") {
                requests.incrementAndGet()
                release.await()
                it.sendResponseHeaders(status, -1)
                it.close()
            }
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }

    @Test
    fun aSecondFlushWhileOneRunsReturnsAtOnce() = runBlocking {
        val outbox = makerOutbox()
        server.stop()
        outbox.dispatch(boots, "s-harare")
        val requests = AtomicInteger()
        val release = CountDownLatch(1)
        val slow = heldServer(requests, release, 503)
        val api = ApiClient("http://127.0.0.1:${slow.address.port}").apply { bearer = "token" }
        val outboxOnSlow = Outbox(api, context.getSharedPreferences("outbox-test", 0)).apply { use("Garvatec Apparel") }
        // The first flush runs on an IO thread so that it can stay blocked on the held request
        // while this thread goes on.
        val first = launch(Dispatchers.IO) { outboxOnSlow.flush() }
        // Waits until the first flush's request has reached the server, so that a send is surely
        // in progress.
        while (requests.get() == 0) Thread.sleep(10)
        // This second flush must return without sending. If it queued behind the first one, it
        // would never return, because release has not opened yet.
        outboxOnSlow.flush()
        // Still one request, so the second flush sent nothing.
        assertEquals(1, requests.get())
        release.countDown()
        first.join()
        slow.stop(0)
        // The held request was answered with 503, so the dispatch stays queued.
        assertEquals(1, outboxOnSlow.pending)
    }

    @Test
    fun aSwitchOfOrgDuringASendLeavesTheNewOrgsQueueAlone() = runBlocking {
        val outbox = makerOutbox()
        server.stop()
        // One queued action per organisation: a dispatch for the maker and a receive for Harare
        // Central.
        outbox.dispatch(boots, "s-harare")
        outbox.use("Harare Central")
        outbox.receive(boots)
        val requests = AtomicInteger()
        val release = CountDownLatch(1)
        val held = heldServer(requests, release, 200)
        val api = ApiClient("http://127.0.0.1:${held.address.port}").apply { bearer = "token" }
        val switching = Outbox(api, context.getSharedPreferences("outbox-test", 0)).apply { use("Garvatec Apparel") }
        val first = launch(Dispatchers.IO) { switching.flush() }
        while (requests.get() == 0) Thread.sleep(10)
        // Switches organisation while the maker's dispatch is held at the server.
        switching.use("Harare Central")
        release.countDown()
        first.join()
        held.stop(0)
        // Harare Central still has its receive: 1 pending.
        assertEquals(1, switching.pending)
        switching.use("Garvatec Apparel")
        // The maker's dispatch was answered with 200 and removed from the maker's queue.
        assertEquals(0, switching.pending)
    }
}
