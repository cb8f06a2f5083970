package online.selvovel.balab.data

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client for talking to Ingus by text or voice memo. All calls authenticate with the
 * API key (`x-api-key`) and block, so callers run them on Dispatchers.IO.
 */
class IngusApi(
    private val baseUrl: String,
    private val apiKey: String,
) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** POST /api/ingus/talk { "message", "sessionId" }. */
    fun sendMessage(text: String, sessionId: String): Outcome<IngusReply> {
        val payload = JSONObject().put("message", text).put("sessionId", sessionId).toString()
        return post("/api/ingus/talk", sessionId, payload.toRequestBody(jsonMedia))
    }

    /** POST /api/ingus/talk/audio with the recorded memo as the body; the reply carries its transcript. */
    fun sendVoiceMemo(file: File, sessionId: String): Outcome<IngusReply> =
        post("/api/ingus/talk/audio", sessionId, file.asRequestBody("audio/m4a".toMediaType()))

    private fun post(path: String, sessionId: String, body: RequestBody): Outcome<IngusReply> {
        return try {
            val req = Request.Builder()
                .url("$baseUrl$path")
                .header("x-api-key", apiKey)
                .header("X-Session-Id", sessionId)
                .post(body)
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) return Outcome.Err(errorFrom(text, resp.code))
                // A blank audioUrl or transcript becomes null.
                val obj = JSONObject(text)
                Outcome.Ok(
                    IngusReply(
                        reply = obj.optString("reply"),
                        audioUrl = obj.optString("audioUrl").takeIf { it.isNotBlank() },
                        transcript = obj.optString("transcript").takeIf { it.isNotBlank() },
                    )
                )
            }
        } catch (e: Exception) {
            Outcome.Err(e.message ?: "Network error")
        }
    }
}
