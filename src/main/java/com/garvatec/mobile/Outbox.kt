package com.garvatec.mobile

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Keeps actions working when the network is down: registrations queue locally
 * and go up in batches, while dispatch/receive/sell queue too and are sent one
 * at a time, in order, by flush(). Each org has its own queues. flush() only
 * runs with a session and an org.
 */
class Outbox(
    private val api: ApiClient,
    private val prefs: SharedPreferences,
) {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val lock = Mutex()
    private var org: String = ""

    var pending by mutableIntStateOf(0)
        private set

    /** Message for the user after a sync, or null. */
    var notice by mutableStateOf<String?>(null)

    /** Point the outbox at this org's queue. */
    fun use(orgName: String) {
        org = orgName
        recount()
    }

    private fun itemsKey(orgName: String = org) = "offline_items_$orgName"
    private fun opsKey(orgName: String = org) = "offline_ops_$orgName"

    /**
     * Unreadable stored JSON yields an empty list, and the next save overwrites it.
     */
    private fun items(orgName: String = org): List<OfflineItem> = runCatching {
        json.decodeFromString(ListSerializer(OfflineItem.serializer()),
            prefs.getString(itemsKey(orgName), "[]") ?: "[]")
    }.getOrDefault(emptyList())

    private fun ops(orgName: String = org): List<QueuedOp> = runCatching {
        json.decodeFromString(ListSerializer(QueuedOp.serializer()),
            prefs.getString(opsKey(orgName), "[]") ?: "[]")
    }.getOrDefault(emptyList())

    private fun saveItems(list: List<OfflineItem>, orgName: String = org) {
        // commit() writes synchronously so a queued item is on disk before the provisional result
        // is returned.
        prefs.edit().putString(itemsKey(orgName),
            json.encodeToString(ListSerializer(OfflineItem.serializer()), list)).commit()
        recount()
    }

    private fun saveOps(list: List<QueuedOp>, orgName: String = org) {
        prefs.edit().putString(opsKey(orgName),
            json.encodeToString(ListSerializer(QueuedOp.serializer()), list)).commit()
        recount()
    }

    /**
     * Counts both queues for the current org; called after every save and on org change.
     */
    private fun recount() { pending = items().size + ops().size }

    private fun queueOp(path: String, body: String, code: String) =
        saveOps(ops() + QueuedOp(path, body, code))

    /** Register one item. Goes online directly; on a network failure with an org
     *  set it queues locally and returns a provisional product. */
    suspend fun register(sku: String, name: String, description: String?): RegisterOutcome {
        val desc = description?.trim()?.ifBlank { null }
        return try {
            RegisterOutcome(api.registerProduct(sku, name, desc), false)
        } catch (e: NetworkException) {
            // With no org there is no per-org queue to hold the item, so the caller gets the
            // network failure.
            if (org.isEmpty()) throw e
            val code = LocalCodes.productCode()
            saveItems(items() + OfflineItem(code, sku.trim(), name.trim(), desc))
            RegisterOutcome(
                Product(code, sku.trim(), name.trim(), desc, "REGISTERED", ""),
                true,
            )
        }
    }

    /** Register the same model many times in one go; a network
     *  failure queues each copy. */
    suspend fun registerMany(
        sku: String, name: String, description: String?, quantity: Int,
    ): ManyOutcome {
        val desc = description?.trim()?.ifBlank { null }
        return try {
            ManyOutcome(api.registerBulk(sku, name, desc, quantity).map { it.code }, false)
        } catch (e: NetworkException) {
            if (org.isEmpty()) throw e
            // Each copy gets its own local code; quantity 3 queues three items and returns three
            // codes. A quantity of zero queues nothing.
            val queued = List(quantity) {
                OfflineItem(LocalCodes.productCode(), sku.trim(), name.trim(), desc)
            }
            saveItems(items() + queued)
            ManyOutcome(queued.map { it.code }, true)
        }
    }

    /** Offline, the dispatch is queued and null is returned. */
    suspend fun dispatch(code: String, storeId: String): Product? =
        try {
            api.dispatch(code, storeId)
        } catch (e: NetworkException) {
            if (org.isEmpty()) throw e
            queueOp("/products/dispatch",
                json.encodeToString(DispatchRequest.serializer(),
                    DispatchRequest(code.trim(), storeId)), code.trim())
            null
        }

    /** Offline, the receipt is queued and null is returned. */
    suspend fun receive(code: String): Product? =
        try {
            api.receive(code)
        } catch (e: NetworkException) {
            if (org.isEmpty()) throw e
            queueOp("/products/receive",
                json.encodeToString(TokenRequest.serializer(),
                    TokenRequest(code.trim())), code.trim())
            null
        }

    /** Sell an item. Online when possible; offline the sale is queued with a
     *  local handover code and a provisional sale is returned. */
    suspend fun sell(
        code: String, buyer: String, contact: String?,
        consent: Boolean, showFull: Boolean,
    ): SaleOutcome =
        try {
            SaleOutcome(api.sell(code, buyer, contact, consent, showFull), false)
        } catch (e: NetworkException) {
            if (org.isEmpty()) throw e
            // The handover code is generated locally and travels in the queued request, so the
            // buyer can be given the same code before the sale reaches the server.
            val handover = LocalCodes.handover()
            queueOp("/products/sell",
                json.encodeToString(SellRequest.serializer(),
                    SellRequest(code.trim(), buyer.trim(),
                        contact?.trim()?.ifBlank { null }, consent, showFull, handover)),
                code.trim())
            // Only the code is known offline, so the product is built with a generic name and
            // empty fields, status "SOLD".
            SaleOutcome(
                Sale(
                    Product(code.trim(), "", "This item",
                        null, "SOLD", ""),
                    handover,
                ),
                true,
            )
        }

    /** Store list, cached per org for offline use. */
    private fun storesKey(): String = "offline_stores_$org"

    suspend fun stores(): List<StoreItem> =
        try {
            val list = api.stores()
            // apply() here, unlike the queues' commit(): losing a cached store list costs only a
            // refetch.
            prefs.edit()
                .putString(storesKey(), json.encodeToString(ListSerializer(StoreItem.serializer()), list))
                .apply()
            list
        } catch (e: NetworkException) {
            // With no cached list, decoding the empty string fails, getOrNull gives null and the
            // network error is rethrown.
            val cached = runCatching {
                json.decodeFromString(ListSerializer(StoreItem.serializer()),
                    prefs.getString(storesKey(), null).orEmpty())
            }.getOrNull()
            // The cache is used only when the network fails; any other error from api.stores()
            // propagates.
            if (cached != null) cached else throw e
        }

    /**
     * Matched on message text only, so a refusal whose text contains any of these words also stops
     * the run.
     */
    private fun isSignInProblem(e: ApiException): Boolean =
        Regex("sign|session|unauthor|expired", RegexOption.IGNORE_CASE)
            .containsMatchIn(e.message.orEmpty())

    /** A 5xx answer is a server outage, not a refusal, so the action must stay
     *  in the queue. */
    private fun isServerTrouble(e: ApiException): Boolean =
        e.message?.startsWith("Request failed (5") == true

    /** Send the queues in order: registrations in batches of 500, then the
     *  other actions one at a time. A sign-in problem or a server error stops
     *  the run, keeps the rest of the queue and sets a notice; a network
     *  failure stops it quietly. */
    suspend fun flush() {
        // Without a session every send would fail as a sign-in problem, and without an org the
        // keys point at the shared "offline_items_" queue.
        if (api.bearer == null || org.isEmpty()) return
        if (items().isEmpty() && ops().isEmpty()) return
        // tryLock instead of lock: a second flush while one is running returns at once rather than
        // waiting and sending the same queue again.
        if (!lock.tryLock()) return
        // The run keeps to the org it started with: use() can switch the outbox while a send is in
        // flight, and the new org's queue is left for its own run.
        val flushOrg = org
        try {
            val failures = mutableListOf<String>()
            var createdNow = 0
            var opsDone = 0

            var remaining = items()
            while (remaining.isNotEmpty() && org == flushOrg) {
                val batch = remaining.take(500)
                val results = api.registerOffline(batch)
                createdNow += results.count { it.status == "CREATED" }
                // Rejected registrations are reported, not retried; statuses other than CREATED
                // and REJECTED are counted nowhere.
                results.filter { it.status == "REJECTED" }.forEach { r ->
                    failures += "${r.code}: ${r.message ?: "refused"} Make a new tag for it."
                }
                val doneCodes = batch.map { it.code }.toSet()
                // Re-reads the stored list and drops only this batch's codes, so items queued by
                // register() while the batch was in flight survive. Every code in the batch leaves
                // the queue whatever its status, so a rejected item is reported once, not retried.
                remaining = items(flushOrg).filter { it.code !in doneCodes }
                saveItems(remaining, flushOrg)
            }

            var opsRemaining = ops()
            while (opsRemaining.isNotEmpty() && org == flushOrg) {
                val op = opsRemaining.first()
                try {
                    api.send(op.path, op.body)
                    opsDone++
                } catch (e: NetworkException) {
                    // Rethrown so the outer handler ends the run silently with this op still at
                    // the head of the queue; the ApiException branch below must not catch it.
                    throw e
                } catch (e: ApiException) {
                    // Stop here and keep this action queued.
                    if (isSignInProblem(e) || isServerTrouble(e)) throw e
                    failures += "${op.code}: ${e.message ?: "refused"}" +
                        if (op.path == "/products/sell")
                            " (a sale made without a network. The buyer's receipt may not be valid. Check this item.)"
                        else ""
                }
                // Drops the head of the freshly read list rather than using opsRemaining, so ops
                // queued during the send are kept. This line is reached only after success or a
                // plain refusal, since the other failures rethrow first.
                val rest = ops(flushOrg).drop(1)
                saveOps(rest, flushOrg)
                opsRemaining = rest
            }

            notice = when {
                failures.isNotEmpty() ->
                    "${failures.size} waiting action(s) could not be done. First: ${failures.first()}"
                createdNow + opsDone > 0 ->
                    "${createdNow + opsDone} action(s) done without a network have now been sent."
                else -> notice // keep the last message
            }
        } catch (e: NetworkException) {
            // Still offline: everything left stays queued for the next try.
        } catch (e: ApiException) {
            notice = "Waiting items could not be sent: ${e.message}"
        } finally {
            lock.unlock()
        }
    }
}
