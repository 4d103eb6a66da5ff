package stubs

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit

/** Shared JSON settings: unknown keys are ignored, nulls are left out of replies. */
internal val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

/** Current time as an ISO-8601 UTC string with whole seconds, e.g. "2026-12-12T19:40:00Z". */
internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

// State: the layout of seed.json, and the live, mutable state of one server once loaded.

/** Everything the server knows; read from seed.json, then changed in memory only. */
@Serializable
internal class Db(
    val manufacturers: List<Maker>,
    val stores: List<Shop>,
    val users: List<User>,
    val products: MutableList<Item>,
)

/** A manufacturer. */
@Serializable
internal class Maker(val id: String, val name: String)

/** A store that belongs to one manufacturer. */
@Serializable
internal class Shop(val id: String, val name: String, val manufacturerId: String)

/** A person who can log in; [orgId] is a manufacturer id for MANUFACTURER users, a store id for STORE users. */
@Serializable
internal class User(
    val id: String,
    val email: String,
    var password: String,
    val kind: String,
    val role: String,
    val orgId: String,
    var mustChange: Boolean = false,
)

/**
 * One product as stored. [storeId] is the store it was sent to, is held by or was sold by.
 * [handoverCode] and [showFullName] come from its sale.
 */
@Serializable
internal class Item(
    val code: String,
    val manufacturerId: String,
    val sku: String,
    val name: String,
    val description: String? = null,
    var state: String = "REGISTERED",
    val createdAt: String,
    var storeId: String? = null,
    var soldAt: String? = null,
    var flag: String? = null,
    var flagSource: String? = null,
    var flaggedAt: String? = null,
    var flagNote: String? = null,
    var handoverCode: String? = null,
    var showFullName: Boolean = false,
    val owners: MutableList<Owner> = mutableListOf(),
    val history: MutableList<HistoryEvent> = mutableListOf(),
)

/** An owner of a sold product; [to] is null for the current owner. Stored and sent as is. */
@Serializable
internal data class Owner(
    val name: String,
    val contact: String? = null,
    val via: String,
    val from: String,
    var to: String? = null,
)

/** One entry of a product's history. Stored and sent as is. */
@Serializable
internal data class HistoryEvent(
    val type: String,
    val from: String? = null,
    val to: String,
    val store: String? = null,
    val at: String,
)

// Reply shapes (what the app's ApiClient reads).

@Serializable
internal data class Me(val kind: String, val role: String, val mustChange: Boolean, val userId: String, val org: String)

@Serializable
internal data class Product(
    val code: String,
    val sku: String,
    val name: String,
    val description: String? = null,
    val state: String,
    val createdAt: String,
    val soldAt: String? = null,
    val flag: String? = null,
    val flagSource: String? = null,
    val flaggedAt: String? = null,
    val flagNote: String? = null,
)

@Serializable
internal data class StoreItem(val storeId: String, val label: String)

@Serializable
internal data class Sale(val product: Product, val handoverCode: String)

@Serializable
internal data class SaleMatch(
    val code: String,
    val name: String,
    val sku: String,
    val buyerName: String,
    val soldAt: String? = null,
    val flag: String? = null,
)

@Serializable
internal data class ProductDetail(
    val product: Product,
    val store: String? = null,
    val owners: List<Owner>,
    val history: List<HistoryEvent>,
    val imageUrls: List<String> = emptyList(),
)

@Serializable
internal data class VerifyResult(
    val genuine: Boolean,
    val code: String? = null,
    val name: String? = null,
    val sku: String? = null,
    val manufacturer: String? = null,
    val status: String? = null,
    val statusDetail: String? = null,
    val store: String? = null,
    val owner: String? = null,
    val flag: String? = null,
    val transferCount: Int = 0,
)

@Serializable
internal data class OfflineResult(val code: String, val status: String, val message: String? = null)

// Request bodies. Fields default to empty so that a missing field gets a clear 400 from the rules.

@Serializable
internal data class LoginReq(val email: String = "", val password: String = "")

@Serializable
internal data class ChangePasswordReq(val current: String = "", val newPassword: String = "")

@Serializable
internal data class NewProductReq(val sku: String = "", val name: String = "", val description: String? = null)

@Serializable
internal data class BulkLine(val sku: String = "", val name: String = "", val description: String? = null, val quantity: Int = 0)

@Serializable
internal data class BulkReq(val lines: List<BulkLine> = emptyList())

@Serializable
internal data class OfflineItem(val code: String = "", val sku: String = "", val name: String = "", val description: String? = null)

@Serializable
internal data class OfflineReq(val items: List<OfflineItem> = emptyList())

/** Body of the one-product actions: dispatch, receive, flag, unflag, reset-locked, lookup. */
@Serializable
internal data class CodeReq(val code: String = "", val storeId: String? = null, val flag: String? = null, val note: String? = null)

@Serializable
internal data class SellReq(
    val code: String = "",
    val buyerName: String = "",
    val buyerContact: String? = null,
    val consent: Boolean = false,
    val showFullName: Boolean = false,
    val handoverCode: String? = null,
)

@Serializable
internal data class SearchReq(val query: String = "")

// Codes: made here and validated here, the same way the app makes them offline.

/** Product codes ("PIC-XXXX-XXXX-XXXX-XXXX-C") and handover codes ("XXXXX-XXXXX"). */
internal object Codes {
    /** 32 symbols, no I, L, O or U. */
    const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    private val random = SecureRandom()
    private val productPattern = Regex("PIC-([$ALPHABET]{4})-([$ALPHABET]{4})-([$ALPHABET]{4})-([$ALPHABET]{4})-([$ALPHABET])")
    private val handoverPattern = Regex("[$ALPHABET]{5}-[$ALPHABET]{5}")

    private fun randomChars(n: Int): String = String(CharArray(n) { ALPHABET[random.nextInt(ALPHABET.length)] })

    /** Check character: weighted sum of symbol positions (weight = index + 1), modulo 32. */
    fun checkChar(body: String): Char =
        ALPHABET[body.withIndex().sumOf { (i, c) -> ALPHABET.indexOf(c) * (i + 1) } % ALPHABET.length]

    fun newProductCode(): String {
        val body = randomChars(16)
        return "PIC-" + body.chunked(4).joinToString("-") + "-" + checkChar(body)
    }

    fun isValidProductCode(code: String): Boolean {
        val groups = productPattern.matchEntire(code)?.groupValues ?: return false
        return checkChar(groups.subList(1, 5).joinToString("")) == groups[5].single()
    }

    fun newHandoverCode(): String = randomChars(10).let { it.take(5) + "-" + it.drop(5) }

    fun isValidHandoverCode(code: String): Boolean = handoverPattern.matches(code)
}
