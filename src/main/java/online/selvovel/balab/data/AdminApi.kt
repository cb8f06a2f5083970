/*
 * Wraps two admin HTTP calls, listing users and pausing one user's chat, as suspend functions that
 * return Outcome instead of throwing. Each call sends the x-api-key header, runs blocking on
 * Dispatchers.IO through the shared client, and maps a non-2xx status to a message via httpError.
 * A user list is parsed by parseUsers, which builds each IngusUser with userFrom; any exception
 * ends as Outcome.Err.
 */
package online.selvovel.balab.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the Ingus Web admin endpoints.
 * Authenticates with the admin API key (x-api-key). Suspend funcs run on
 * Dispatchers.IO and don't throw — they return [Outcome].
 */
class AdminApi(private val baseUrl: String, private val apiKey: String) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** GET /api/admin/users — tolerant of array / object-with-list / object-map shapes. */
    suspend fun listUsers(): Outcome<List<IngusUser>> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/api/admin/users")
                .header("x-api-key", apiKey)
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // return@withContext leaves the whole block early; the body is read first so
                // httpError can use it.
                if (!resp.isSuccessful) return@withContext Outcome.Err(httpError(resp.code, body))
                Outcome.Ok(parseUsers(body))
            }
        } catch (e: Throwable) {
            // Exceptions from parsing land here too, so a malformed body reads as an error
            // message, not a crash.
            Outcome.Err(e.message ?: "Network error")
        }
    }

    /** POST /api/admin/users/:mail/chat { "paused": bool } — pause/unpause one account. */
    suspend fun setChatPaused(email: String, paused: Boolean): Outcome<Unit> = withContext(Dispatchers.IO) {
        try {
            // The email is a path segment, so it must be encoded.
            val encoded = URLEncoder.encode(email, "UTF-8")
            val payload = JSONObject().put("paused", paused).toString()
            val req = Request.Builder()
                .url("$baseUrl/api/admin/users/$encoded/chat")
                .header("x-api-key", apiKey)
                .post(payload.toRequestBody(jsonMedia))
                .build()
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) Outcome.Err(httpError(resp.code, body)) else Outcome.Ok(Unit)
            }
        } catch (e: Throwable) {
            Outcome.Err(e.message ?: "Network error")
        }
    }

    private fun httpError(code: Int, body: String): String {
        // runCatching turns a non-JSON or empty body into null; JSON without "error" gives "".
        val msg = runCatching { JSONObject(body).optString("error") }.getOrNull()
        // Example: 500 with {"error":"boom"} gives "HTTP 500: boom"; 404 with an HTML body gives
        // "HTTP 404"; 401 and 403 ignore the body.
        return when (code) {
            401, 403 -> "Not authorized — check the admin API key."
            else -> "HTTP $code" + if (msg.isNullOrBlank()) "" else ": $msg"
        }
    }

    private fun parseUsers(body: String): List<IngusUser> {
        val trimmed = body.trim()
        // A leading "[" selects the bare-array shape; otherwise the body must be a JSON object or
        // JSONObject throws.
        val list = if (trimmed.startsWith("[")) {
            JSONArray(trimmed).let { arr -> (0 until arr.length()).map { userFrom(arr.getJSONObject(it)) } }
        } else {
            val obj = JSONObject(trimmed)
            // With no "users" array or object, the top-level object is read as an email-keyed map,
            // so each of its values must be an object.
            when (val users = obj.opt("users")) {
                is JSONArray -> (0 until users.length()).map { userFrom(users.getJSONObject(it)) }
                is JSONObject -> users.keys().asSequence().map { k -> userFrom(users.getJSONObject(k), k) }.toList()
                else -> obj.keys().asSequence().map { k -> userFrom(obj.getJSONObject(k), k) }.toList()
            }
        }
        // Lowercasing makes the order case-insensitive, e.g. "bob@x" before "Carol@x".
        return list.sortedBy { it.email.lowercase() }
    }

    /**
     * keyEmail is used only when "email" is absent; blank tier or linuxUser become null, and
     * missing flags default to false.
     */
    private fun userFrom(o: JSONObject, keyEmail: String? = null) = IngusUser(
        email = o.optString("email", keyEmail ?: ""),
        subscriptionTier = o.optString("subscriptionTier").takeIf { it.isNotBlank() },
        verified = o.optBoolean("verified", false),
        isAdmin = o.optBoolean("isAdmin", false),
        chatDisabled = o.optBoolean("chatDisabled", false),
        linuxUser = o.optString("linuxUser").takeIf { it.isNotBlank() },
    )
}
