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
 * Thin OkHttp wrapper over the admin API. Two calls:
 *  - [listUsers]   — GET  /api/admin/users
 *  - [setChatPaused] — POST /api/admin/users/{email}/chat
 *
 * Results are returned as [Outcome]. Authentication is always the `x-api-key` header.
 */
class Robot33Api(private val baseUrl: String, private val apiKey: String) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** Fetch the full user list. The server may return either a bare JSON array
     *  or an object envelope (`{ "users": [...] }` or a keyed object); we accept
     *  all three shapes. */
    suspend fun listUsers(): Outcome<List<RobotUser>> = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$baseUrl/api/admin/users")
            .header("x-api-key", apiKey)
            .get()
            .build()
        // Network and JSON parse failures both become Err. A null message falls back to "Network
        // error".
        runCatching {
            // The body is read before the status check so the server's error text is available.
            // `use` closes the response.
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) Outcome.Err(httpError(resp.code, body))
                else Outcome.Ok(parseUsers(body))
            }
        }.getOrElse { Outcome.Err(it.message ?: "Network error") }
    }

    /** Set the chat-paused flag for one user. The email is URL-encoded for the
     *  path. Body is the JSON object `{ "paused": bool }`. */
    suspend fun setChatPaused(email: String, paused: Boolean): Outcome<Unit> =
        withContext(Dispatchers.IO) {
            val encoded = URLEncoder.encode(email, "UTF-8")
            val payload = JSONObject().put("paused", paused).toString()
            val req = Request.Builder()
                .url("$baseUrl/api/admin/users/$encoded/chat")
                .header("x-api-key", apiKey)
                .post(payload.toRequestBody(jsonMedia))
                .build()
            runCatching {
                http.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) Outcome.Err(httpError(resp.code, body))
                    else Outcome.Ok(Unit)
                }
            }.getOrElse { Outcome.Err(it.message ?: "Network error") }
        }

    private fun httpError(code: Int, body: String): String {
        // A non-JSON body gives null and a missing "error" gives "". Both drop the suffix, e.g.
        // 500 with {"error":"boom"} gives "HTTP 500: boom".
        val msg = runCatching { JSONObject(body).optString("error") }.getOrNull()
        return when (code) {
            401, 403 -> "Not authorized — check the admin API key."
            else -> "HTTP $code" + if (msg.isNullOrBlank()) "" else ": $msg"
        }
    }

    private fun parseUsers(body: String): List<RobotUser> {
        val trimmed = body.trim()
        val out = mutableListOf<RobotUser>()
        if (trimmed.startsWith("[")) {
            val arr = JSONArray(trimmed)
            for (i in 0 until arr.length()) out += userFrom(arr.getJSONObject(i), null)
        } else {
            val obj = JSONObject(trimmed)
            // When "users" is missing or neither an array nor an object, the whole top-level
            // object is read as a key-to-record map. Any non-object value then throws, which
            // surfaces as Err.
            when (val inner = obj.opt("users")) {
                is JSONArray -> for (i in 0 until inner.length()) out += userFrom(inner.getJSONObject(i), null)
                is JSONObject -> out += keyedToList(inner)
                else -> out += keyedToList(obj)
            }
        }
        // The sort is stable and case-insensitive, so emails differing only in case keep server
        // order. Blank emails come first.
        return out.sortedBy { it.email.lowercase() }
    }

    /** A keyed object whose values are user records (key may be the email). */
    private fun keyedToList(obj: JSONObject): List<RobotUser> =
        obj.keys().asSequence().map { key ->
            userFrom(obj.getJSONObject(key), key)
        }.toList()

    /**
     * A record's own "email" wins over the map key. In array shapes a missing email becomes "".
     */
    private fun userFrom(o: JSONObject, keyEmail: String?): RobotUser = RobotUser(
        email = o.optString("email", keyEmail.orEmpty()),
        subscriptionTier = o.optString("subscriptionTier").takeIf { it.isNotBlank() },
        verified = o.optBoolean("verified", false),
        isAdmin = o.optBoolean("isAdmin", false),
        chatDisabled = o.optBoolean("chatDisabled", false),
        linuxUser = o.optString("linuxUser").takeIf { it.isNotBlank() },
    )
}
