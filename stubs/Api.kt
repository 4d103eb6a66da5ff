/*
 * Answers the app's HTTP requests from data held in memory, for the tests. `handle` runs under a
 * lock on the Api object. It serves verify and login without a token; every other route needs a
 * Bearer token found in the in-memory session map, or it fails with 401. Routes check the caller's
 * role and the item's state, change Db records, and return JSON. Refusals are thrown as ApiError
 * with a status and a message.
 */
package stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import java.net.URLDecoder
import java.util.UUID

/** A refused request: becomes `{"error": message}` with [status]. */
internal class ApiError(val status: Int, message: String) : Exception(message)

/** What a request gets back: an HTTP status and a JSON body. */
internal class Reply(val status: Int, val body: JsonElement)

/** The message for a missing, unknown or revoked token (the app reads it as "sign in again"). */
internal const val SESSION_ENDED = "Your session has ended. Please sign in again."

/** One authenticated request: who sent it, with which token, and its raw body. */
internal class Call(val user: User, val token: String, val body: String) {
    /** The body read as [T]; an empty body counts as `{}`. */
    inline fun <reified T> read(): T = json.decodeFromString(body.ifBlank { "{}" })
}

private val OK = JsonObject(mapOf("ok" to JsonPrimitive(true)))

private inline fun <reified T> out(value: T): JsonElement = json.encodeToJsonElement(value)

/**
 * The product-ID rules, free of HTTP. Every request runs under one lock,
 * so concurrent requests see and leave a consistent state.
 */
internal class Api(private val db: Db) {
    /** Live session tokens → user id. */
    private val sessions = HashMap<String, String>()

    /** Authenticated endpoints, keyed by "METHOD /path". */
    private val routes: Map<String, (Call) -> JsonElement> = mapOf(
        "GET /me" to ::me,
        "POST /auth/change-password" to ::changePassword,
        "POST /auth/logout" to ::logout,
        "POST /users/sign-out-devices" to ::signOutDevices,
        "GET /stores" to ::stores,
        "GET /products" to ::listProducts,
        "POST /products" to ::createProduct,
        "POST /products/bulk" to ::createBulk,
        "POST /products/offline" to ::createOffline,
        "POST /products/dispatch" to ::dispatch,
        "POST /products/receive" to ::receive,
        "POST /products/sell" to ::sell,
        "POST /products/sales-search" to ::salesSearch,
        "POST /products/flag" to ::flag,
        "POST /products/unflag" to ::unflag,
        "POST /products/reset-locked" to ::resetLocked,
        "POST /products/lookup" to ::lookup,
    )

    /** Answers one request; throws [ApiError] for refusals. */
    fun handle(method: String, rawPath: String, authorization: String?, body: String): Reply = synchronized(this) {
        val path = rawPath.trimEnd('/').ifEmpty { "/" }
        if (method == "GET" && path.startsWith("/v1/verify/")) return verify(path.removePrefix("/v1/verify/"))
        if (method == "POST" && path == "/auth/login") return Reply(200, login(body))
        val route = routes["$method $path"] ?: throw ApiError(404, "Not found.")
        val token = authorization?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        val user = token?.let { sessions[it] }?.let { id -> db.users.firstOrNull { it.id == id } }
            ?: throw ApiError(401, SESSION_ENDED)
        Reply(200, route(Call(user, token, body)))
    }

    // ----- lookups and small helpers -----

    private fun shop(id: String?): Shop? = db.stores.firstOrNull { it.id == id }
    private fun makerName(id: String): String = db.manufacturers.first { it.id == id }.name
    private fun storeName(id: String?): String? = shop(id)?.name

    /** The caller's manufacturer id if it is a manufacturer user, else null. */
    private val Call.makerId: String? get() = user.orgId.takeIf { user.kind == "MANUFACTURER" }

    /** The caller's store id if it is a store user, else null. */
    private val Call.storeId: String? get() = user.orgId.takeIf { user.kind == "STORE" }

    /** The manufacturer the caller works for or with. */
    private val Call.familyId: String get() = makerId ?: shop(user.orgId)!!.manufacturerId

    private fun norm(code: String): String = code.trim().uppercase()

    private fun item(code: String): Item =
        db.products.firstOrNull { it.code == norm(code) } ?: throw ApiError(404, "No product with that code.")

    private fun Call.requireMaker(what: String): String = makerId ?: throw ApiError(403, "Only the manufacturer can $what.")

    private fun Call.requireStore(what: String): String = storeId ?: throw ApiError(403, "Only store staff can $what.")

    private fun Call.requireOwnMaker(item: Item) {
        if (makerId != item.manufacturerId) throw ApiError(403, "This item belongs to another manufacturer.")
    }

    /** Refuses anything that would move or sell a reported (frozen) item. */
    private fun requireNotFlagged(item: Item) {
        val why = when (item.flag ?: return) {
            "LOCKED" -> "locked"
            else -> "reported ${item.flag!!.lowercase()}"
        }
        throw ApiError(400, "This item is $why, so it cannot be moved or sold.")
    }

    private fun Item.record(type: String, from: String?, store: String? = null) {
        history += HistoryEvent(type = type, from = from, to = state, store = store, at = now())
    }

    private fun Item.toProduct() = Product(code, sku, name, description, state, createdAt, soldAt, flag, flagSource, flaggedAt, flagNote)

    private fun newItem(makerId: String, sku: String, name: String, description: String?, code: String): Item {
        val item = Item(code, makerId, sku.trim(), name.trim(), description?.trim()?.ifEmpty { null }, createdAt = now())
        item.record("REGISTERED", from = null)
        db.products += item
        return item
    }

    private fun freshCode(): String = generateSequence { Codes.newProductCode() }.first { c -> db.products.none { it.code == c } }

    // ----- public: login and verify -----

    private fun login(body: String): JsonElement {
        val req = json.decodeFromString<LoginReq>(body.ifBlank { "{}" })
        val user = db.users.firstOrNull { it.email.equals(req.email.trim(), ignoreCase = true) && it.password == req.password }
            ?: throw ApiError(401, "Wrong email or password.")
        val token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
        sessions[token] = user.id
        return JsonObject(mapOf("token" to JsonPrimitive(token)))
    }

    private fun verify(rawCode: String): Reply {
        val code = norm(URLDecoder.decode(rawCode, Charsets.UTF_8))
        val item = db.products.firstOrNull { it.code == code }
            ?: return Reply(404, JsonObject(mapOf("genuine" to JsonPrimitive(false))))
        val store = storeName(item.storeId)
        val detail = when (item.state) {
            "REGISTERED" -> "Registered by ${makerName(item.manufacturerId)}"
            "DISPATCHED" -> "On its way to $store"
            "AT_STORE" -> "In stock at $store"
            else -> "Sold by $store"
        }
        val owner = item.owners.lastOrNull { it.to == null }?.name
        return Reply(
            200,
            out(
                VerifyResult(
                    genuine = true,
                    code = item.code,
                    name = item.name,
                    sku = item.sku,
                    manufacturer = makerName(item.manufacturerId),
                    status = item.state,
                    statusDetail = detail,
                    store = store,
                    owner = owner?.let { if (item.showFullName) it else mask(it) },
                    flag = item.flag?.takeIf { it == "STOLEN" || it == "LOST" },
                    transferCount = item.owners.count { it.via == "TRANSFER" },
                ),
            ),
        )
    }

    /** "John Hove" → "J*** H***". */
    private fun mask(name: String): String = name.trim().split(Regex("\\s+")).joinToString(" ") { it.take(1) + "***" }

    // ----- account -----

    private fun me(c: Call): JsonElement {
        val org = c.makerId?.let(::makerName) ?: storeName(c.user.orgId)!!
        return out(Me(c.user.kind, c.user.role, c.user.mustChange, c.user.id, org))
    }

    private fun changePassword(c: Call): JsonElement {
        val req = c.read<ChangePasswordReq>()
        if (req.current != c.user.password) throw ApiError(400, "The current password is not correct.")
        if (req.newPassword.length < 10) throw ApiError(400, "The new password must be at least 10 characters.")
        c.user.password = req.newPassword
        c.user.mustChange = false
        return signOutDevices(c)
    }

    /** Revokes every token of the caller except the one in use. */
    private fun signOutDevices(c: Call): JsonElement {
        sessions.entries.removeIf { it.value == c.user.id && it.key != c.token }
        return OK
    }

    private fun logout(c: Call): JsonElement {
        sessions.remove(c.token)
        return OK
    }

    private fun stores(c: Call): JsonElement {
        val list = db.stores.filter { if (c.makerId != null) it.manufacturerId == c.makerId else it.id == c.storeId }
        return out(list.map { StoreItem(it.id, it.name) })
    }

    // ----- products -----

    private fun listProducts(c: Call): JsonElement {
        val mine = db.products.filter { if (c.makerId != null) it.manufacturerId == c.makerId else it.storeId == c.storeId }
        return out(mine.asReversed().sortedByDescending { it.createdAt }.map { it.toProduct() })
    }

    private fun createProduct(c: Call): JsonElement {
        val makerId = c.requireMaker("register items")
        val req = c.read<NewProductReq>()
        if (req.sku.isBlank() || req.name.isBlank()) throw ApiError(400, "Name and SKU are required.")
        return out(newItem(makerId, req.sku, req.name, req.description, freshCode()).toProduct())
    }

    private fun createBulk(c: Call): JsonElement {
        val makerId = c.requireMaker("register items")
        val lines = c.read<BulkReq>().lines
        if (lines.any { it.sku.isBlank() || it.name.isBlank() }) throw ApiError(400, "Every line needs a name and a SKU.")
        if (lines.any { it.quantity < 1 }) throw ApiError(400, "Every line needs a quantity of at least 1.")
        val total = lines.sumOf { it.quantity.toLong() }
        if (total !in 1..500) throw ApiError(400, "A batch must have between 1 and 500 items in total.")
        val made = lines.flatMap { line -> List(line.quantity) { newItem(makerId, line.sku, line.name, line.description, freshCode()) } }
        return out(made.map { it.toProduct() })
    }

    private fun createOffline(c: Call): JsonElement {
        val makerId = c.requireMaker("register items")
        val items = c.read<OfflineReq>().items
        if (items.size !in 1..500) throw ApiError(400, "A batch must have between 1 and 500 items in total.")
        val results = items.map { req ->
            val code = norm(req.code)
            when {
                !Codes.isValidProductCode(code) -> OfflineResult(code, "REJECTED", "The code is not valid.")
                db.products.any { it.code == code } -> OfflineResult(code, "REJECTED", "This code is already in use.")
                req.sku.isBlank() || req.name.isBlank() -> OfflineResult(code, "REJECTED", "Name and SKU are required.")
                else -> newItem(makerId, req.sku, req.name, req.description, code).let { OfflineResult(code, "CREATED") }
            }
        }
        return out(results)
    }

    private fun dispatch(c: Call): JsonElement {
        val makerId = c.requireMaker("dispatch items")
        val req = c.read<CodeReq>()
        val item = item(req.code)
        c.requireOwnMaker(item)
        val store = shop(req.storeId)?.takeIf { it.manufacturerId == makerId }
            ?: throw ApiError(400, "That store is not one of your stores.")
        requireNotFlagged(item)
        if (item.state != "REGISTERED") throw ApiError(400, "Only an item that is still with the manufacturer can be dispatched.")
        item.state = "DISPATCHED"
        item.storeId = store.id
        item.record("DISPATCHED", from = "REGISTERED", store = store.name)
        return out(item.toProduct())
    }

    private fun receive(c: Call): JsonElement {
        val storeId = c.requireStore("receive items")
        val item = item(c.read<CodeReq>().code)
        requireNotFlagged(item)
        if (item.state != "DISPATCHED") throw ApiError(400, "This item is not on its way to a store.")
        if (item.storeId != storeId) throw ApiError(403, "This item was sent to another store.")
        item.state = "AT_STORE"
        item.record("RECEIVED", from = "DISPATCHED", store = storeName(storeId))
        return out(item.toProduct())
    }

    private fun sell(c: Call): JsonElement {
        val storeId = c.requireStore("sell items")
        val req = c.read<SellReq>()
        val item = item(req.code)
        requireNotFlagged(item)
        if (item.state != "AT_STORE") throw ApiError(400, "This item is not in stock at a store.")
        if (item.storeId != storeId) throw ApiError(403, "This item is held by another store.")
        if (req.buyerName.isBlank()) throw ApiError(400, "Enter the buyer's name.")
        val handover = req.handoverCode?.let(::norm)?.ifEmpty { null } ?: Codes.newHandoverCode()
        if (!Codes.isValidHandoverCode(handover)) throw ApiError(400, "The handover code is not valid.")
        val at = now()
        item.state = "SOLD"
        item.soldAt = at
        item.handoverCode = handover
        item.showFullName = req.showFullName
        item.owners += Owner(req.buyerName.trim(), req.buyerContact?.trim()?.ifEmpty { null }, "SALE", at)
        item.record("SOLD", from = "AT_STORE", store = storeName(storeId))
        return out(Sale(item.toProduct(), handover))
    }

    private fun salesSearch(c: Call): JsonElement {
        val storeId = c.requireStore("search sales")
        val query = c.read<SearchReq>().query.trim()
        if (query.length < 3) throw ApiError(400, "Type at least 3 letters to search.")
        val matches = db.products.filter { it.state == "SOLD" && it.storeId == storeId }.mapNotNull { item ->
            val buyer = item.owners.firstOrNull { it.via == "SALE" }?.name ?: return@mapNotNull null
            if (!buyer.contains(query, ignoreCase = true)) return@mapNotNull null
            SaleMatch(item.code, item.name, item.sku, buyer, item.soldAt, item.flag)
        }
        return out(matches.sortedByDescending { it.soldAt })
    }

    // ----- reports (flags) -----

    private fun flag(c: Call): JsonElement {
        val req = c.read<CodeReq>()
        val item = item(req.code)
        val kind = req.flag?.trim()?.uppercase()
        if (kind != "STOLEN" && kind != "LOST") throw ApiError(400, "Choose STOLEN or LOST.")
        val source = when {
            c.makerId == item.manufacturerId -> "MANUFACTURER"
            c.storeId != null && c.storeId == item.storeId && item.state in setOf("AT_STORE", "SOLD") -> "STORE"
            else -> throw ApiError(403, "You cannot report this item.")
        }
        if (item.flag != null) throw ApiError(400, "This item is already reported.")
        item.flag = kind
        item.flagSource = source
        item.flaggedAt = now()
        item.flagNote = req.note?.trim()?.ifEmpty { null }
        item.record("FLAGGED", from = item.state)
        return out(item.toProduct())
    }

    private fun unflag(c: Call): JsonElement {
        c.requireMaker("clear a report")
        val req = c.read<CodeReq>()
        val item = item(req.code)
        c.requireOwnMaker(item)
        when (item.flag) {
            null -> throw ApiError(400, "This item is not reported.")
            "LOCKED" -> throw ApiError(400, "This item is locked; reissue its handover code instead.")
        }
        clearFlag(item)
        item.record("UNFLAGGED", from = item.state)
        return out(item.toProduct())
    }

    private fun resetLocked(c: Call): JsonElement {
        val item = item(c.read<CodeReq>().code)
        val allowed = c.makerId == item.manufacturerId || (c.storeId != null && c.storeId == item.storeId && item.state == "SOLD")
        if (!allowed) throw ApiError(403, "Only the manufacturer or the store that sold it can do this.")
        if (item.flag != "LOCKED") throw ApiError(400, "This item is not locked.")
        item.handoverCode = Codes.newHandoverCode()
        clearFlag(item)
        item.record("CODE_REISSUED", from = item.state)
        return JsonObject(mapOf("handoverCode" to JsonPrimitive(item.handoverCode)))
    }

    private fun clearFlag(item: Item) {
        item.flag = null
        item.flagSource = null
        item.flaggedAt = null
        item.flagNote = null
    }

    private fun lookup(c: Call): JsonElement {
        val item = item(c.read<CodeReq>().code)
        if (c.familyId != item.manufacturerId) throw ApiError(403, "This item belongs to another manufacturer.")
        return out(ProductDetail(item.toProduct(), storeName(item.storeId), item.owners, item.history))
    }
}
