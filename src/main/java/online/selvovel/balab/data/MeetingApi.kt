/*
 * Runs a server-side meeting through three blocking HTTP calls that share one OkHttp client and
 * the `x-api-key` header. `start` returns the meeting id, `sendSegment` uploads one audio file
 * tagged with that id and returns its text, and `end` posts the same id with metadata and returns
 * the summary. Each call turns a non-2xx response into `Outcome.Err` via `errorFrom`, and any
 * thrown exception into `Outcome.Err` too. Callers therefore never see a throw, but each call
 * blocks its thread.
 */
package online.selvovel.balab.data

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The server's `error` text for a failed call; also used by [IngusApi] and [DesktopApi]. */
internal fun errorFrom(body: String, code: Int): String {
    // `runCatching` absorbs a non-JSON body, and a missing key gives "", so an empty 502 response
    // becomes "HTTP 502".
    val msg = runCatching { JSONObject(body).optString("error") }.getOrNull()
    return if (!msg.isNullOrBlank()) msg else "HTTP $code"
}

/**
 * Client for Ingus's meeting-notes pipeline. All calls authenticate with the
 * API key (`x-api-key`).
 */
class MeetingApi(
    private val baseUrl: String,
    private val apiKey: String,
) {
    /**
     * Reads may wait up to 90 seconds; a timeout throws and is caught into `Outcome.Err`.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    fun start(): Outcome<MeetingStart> {
        return try {
            val req = Request.Builder()
                .url("$baseUrl/api/ingus/meeting/start")
                .header("x-api-key", apiKey)
                .post("{}".toRequestBody(jsonMedia))
                .build()
            // `use` closes the response, and because it is inline, the `return` inside it returns
            // from `start` itself.
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) return Outcome.Err(errorFrom(body, resp.code))
                // `getString` throws if `meetingId` is absent, which the catch turns into `Err`; a
                // missing `startedAt` becomes "".
                val obj = JSONObject(body)
                Outcome.Ok(
                    MeetingStart(
                        meetingId = obj.getString("meetingId"),
                        startedAt = obj.optString("startedAt"),
                    )
                )
            }
        } catch (e: Exception) {
            // Exceptions without a message fall back to a fixed text.
            Outcome.Err(e.message ?: "Network error")
        }
    }

    fun sendSegment(meetingId: String, file: File): Outcome<MeetingSegmentResult> {
        return try {
            val req = Request.Builder()
                .url("$baseUrl/api/ingus/meeting/segment")
                .header("x-api-key", apiKey)
                .header("X-Meeting-Id", meetingId)
                .post(file.asRequestBody("audio/m4a".toMediaType()))
                .build()
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) return Outcome.Err(errorFrom(body, resp.code))
                // A response without `text` yields an empty string, not an error.
                Outcome.Ok(MeetingSegmentResult(JSONObject(body).optString("text")))
            }
        } catch (e: Exception) {
            Outcome.Err(e.message ?: "Network error")
        }
    }

    fun end(
        meetingId: String,
        title: String,
        startedAt: String,
        location: String?,
    ): Outcome<MeetingSummary> {
        return try {
            val payload = JSONObject()
                .put("meetingId", meetingId)
                .put("title", title)
                .put("startedAt", startedAt)
                .put("location", location ?: "")
                .toString()
            val req = Request.Builder()
                .url("$baseUrl/api/ingus/meeting/end")
                .header("x-api-key", apiKey)
                .post(payload.toRequestBody(jsonMedia))
                .build()
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) return Outcome.Err(errorFrom(body, resp.code))
                // A blank `summary` or `location` maps to null, while other missing fields become
                // "".
                val obj = JSONObject(body)
                Outcome.Ok(
                    MeetingSummary(
                        id = obj.optString("id"),
                        title = obj.optString("title"),
                        transcript = obj.optString("transcript"),
                        summary = obj.optString("summary").takeIf { it.isNotBlank() },
                        startedAt = obj.optString("startedAt"),
                        endedAt = obj.optString("endedAt"),
                        location = obj.optString("location").takeIf { it.isNotBlank() },
                    )
                )
            }
        } catch (e: Exception) {
            Outcome.Err(e.message ?: "Network error")
        }
    }
}
