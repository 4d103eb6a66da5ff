/*
 * Wraps a single Ktor HttpClient on the OkHttp engine to call a JSON API rooted at baseUrl. Public
 * methods trim their text inputs, build request objects and go through post or get into call. That
 * path adds the bearer token, turns transport failures into NetworkException and non-success
 * replies into ApiException. login stores the token that later calls send until logout clears it,
 * so it must run before the authenticated endpoints. verify uses its own request path, sends no
 * token and accepts a 404 body as a valid answer.
 */
package com.garvatec.mobile

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.net.URLEncoder

import kotlinx.coroutines.CancellationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Lean Ktor client for the Pro-ID API — both the public verify endpoint and
 * the dashboard calls.
 */
class ApiClient(var baseUrl: String) {
    /**
     * Written by login and cleared by logout; while it is non-null, every request made through
     * call carries an Authorization header.
     */
    var bearer: String? = null

    /**
     * ignoreUnknownKeys lets replies carry fields the model classes do not declare, and isLenient
     * accepts looser JSON syntax.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val http = HttpClient(OkHttp)

    private suspend fun call(method: HttpMethod, path: String, body: String?): String {
        val response = try {
            http.request(baseUrl.trimEnd('/') + path) {
                this.method = method
                bearer?.let { header("Authorization", "Bearer $it") }
                if (body != null) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation is not reported as an
            // unreachable server.
            throw e
        } catch (e: Exception) {
            throw NetworkException("Can't reach the server at $baseUrl. Check the address and that the server is running.")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            // For a body like {"error":"Wrong password"} that text becomes the message; non-JSON
            // bodies or a missing field give null, so a 401 falls back to "Request failed (401).".
            val msg = runCatching {
                json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content
            }.getOrNull()
            throw ApiException(msg ?: "Request failed (${response.status.value}).")
        }
        return text
    }

    private suspend inline fun <reified Req, reified Res> post(path: String, req: Req): Res {
        val res = call(HttpMethod.Post, path, json.encodeToString(req))
        // A reply that does not match Res throws from decodeFromString, not ApiException.
        return json.decodeFromString<Res>(res)
    }

    private suspend inline fun <reified Res> get(path: String): Res =
        json.decodeFromString<Res>(call(HttpMethod.Get, path, null))

    // ── Dashboard ──
    suspend fun login(email: String, password: String) {
        // The token is stored only after a successful reply; a failed login throws and leaves any
        // previous bearer in place.
        bearer = post<LoginRequest, LoginResponse>("/auth/login", LoginRequest(email.trim(), password)).token
    }

    suspend fun me(): Me = get("/me")
    suspend fun stores(): List<StoreItem> = get("/stores")
    suspend fun products(): List<Product> = get("/products")

    suspend fun changePassword(current: String, newPassword: String) {
        // The reply body is ignored; only success or an exception matters here.
        call(HttpMethod.Post, "/auth/change-password",
            json.encodeToString(ChangePasswordRequest(current, newPassword)))
    }

    /** Posts a raw JSON body to the given path. */
    suspend fun send(path: String, body: String) {
        call(HttpMethod.Post, path, body)
    }

    /** Signs out the user's other devices. */
    suspend fun signOutDevices() {
        // An empty JSON object is sent so the request carries a body and a JSON content type.
        call(HttpMethod.Post, "/users/sign-out-devices", "{}")
    }

    suspend fun logout() {
        // Any failure from the server call is swallowed, so the local token is cleared even when
        // the server cannot be reached.
        runCatching { call(HttpMethod.Post, "/auth/logout", "{}") }
        bearer = null
    }

    // ── Branch operations ──
    suspend fun verify(code: String): VerifyResult {
        val token = code.trim()
        val response = try {
            // The trimmed code is URL-encoded so characters such as slashes stay inside one path
            // segment.
            http.request(baseUrl.trimEnd('/') + "/v1/verify/" +
                URLEncoder.encode(token, "UTF-8")) {
                method = HttpMethod.Get
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw NetworkException("Can't reach the server at $baseUrl. Check your internet and the server address.")
        }
        val text = response.bodyAsText()
        // Map a rate-limit reply to a friendly message instead of a raw error.
        if (response.status == HttpStatusCode.TooManyRequests) throw ApiException("Too many checks. Please wait a minute.")
        // A success or 404 body is decoded; if decoding fails, control falls through to the
        // generic error, so an unparsable 404 yields "Could not check that code (404).".
        if (response.status.isSuccess() || response.status == HttpStatusCode.NotFound) {
            // 404 is a valid "not a Pro-ID code" answer - still JSON.
            runCatching { json.decodeFromString<VerifyResult>(text) }.getOrNull()?.let { return it }
        }
        throw ApiException("Could not check that code (${response.status.value}).")
    }

    suspend fun lookup(code: String): ProductDetail =
        post("/products/lookup", TokenRequest(code.trim()))

    suspend fun receive(code: String): Product =
        post("/products/receive", TokenRequest(code.trim()))

    suspend fun dispatch(code: String, storeId: String): Product =
        post("/products/dispatch", DispatchRequest(code.trim(), storeId))

    suspend fun flag(code: String, reason: String, note: String?): Product =
        post("/products/flag", FlagRequest(code.trim(), reason, note?.trim()?.ifBlank { null }))

    suspend fun unflag(code: String, note: String?): Product =
        post("/products/unflag", UnflagRequest(code.trim(), note?.trim()?.ifBlank { null }))

    /** Resets a locked code (POST /products/reset-locked). */
    suspend fun resetLocked(code: String): HandoverResult =
        post("/products/reset-locked", TokenRequest(code.trim()))

    /** Searches sales by the given query (POST /products/sales-search). */
    suspend fun salesSearch(query: String): List<SaleMatch> =
        post("/products/sales-search", SalesSearchRequest(query.trim()))

    suspend fun sell(
        code: String,
        buyerName: String,
        buyerContact: String?,
        consent: Boolean,
        showFullName: Boolean = false,
    ): Sale =
        post("/products/sell",
            SellRequest(code.trim(), buyerName.trim(), buyerContact?.trim()?.ifBlank { null }, consent, showFullName))

    // ── Offline registration ──

    /** Register items scanned while offline. */
    suspend fun registerOffline(items: List<OfflineItem>): List<OfflineResult> =
        post("/products/offline", OfflineSyncRequest(items))

    suspend fun registerProduct(sku: String, name: String, description: String?): Product =
        post("/products", RegisterProductRequest(
            sku.trim(), name.trim(), description?.trim()?.ifBlank { null }))

    /** Register N units of a SKU (POST /products/bulk). */
    suspend fun registerBulk(
        sku: String,
        name: String,
        description: String?,
        quantity: Int,
    ): List<Product> =
        post("/products/bulk", BulkRequest(listOf(
            BulkLineRequest(sku.trim(), name.trim(), description?.trim()?.ifBlank { null }, quantity))))
}
