package online.selvovel.balab.data

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client for INGUS Desktop: goals run in the background on a target ("mac" or "aws"), are
 * polled for their status, and the target's screen can be fetched. All calls authenticate with
 * the API key (`x-api-key`) and block, so callers run them on Dispatchers.IO.
 */
class DesktopApi(
    private val baseUrl: String,
    private val apiKey: String,
) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** POST /api/ingus/desktop/start { "goal", "target" } — returns the request id. */
    fun startGoal(goal: String, target: String): Outcome<String> {
        return try {
            val payload = JSONObject().put("goal", goal).put("target", target).toString()
            val req = Request.Builder()
                .url("$baseUrl/api/ingus/desktop/start")
                .header("x-api-key", apiKey)
                .post(payload.toRequestBody(jsonMedia))
                .build()
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) return Outcome.Err(errorFrom(body, resp.code))
                Outcome.Ok(JSONObject(body).getString("requestId"))
            }
        } catch (e: Exception) {
            Outcome.Err(e.message ?: "Network error")
        }
    }

    /** GET /api/ingus/desktop/status/{requestId}?target= — a missing exitCode stays null. */
    fun status(requestId: String, target: String): Outcome<DesktopStatus> {
        return try {
            http.newCall(get("/api/ingus/desktop/status/$requestId?target=$target")).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) return Outcome.Err(errorFrom(body, resp.code))
                val obj = JSONObject(body)
                Outcome.Ok(
                    DesktopStatus(
                        status = obj.optString("status"),
                        output = obj.optString("output"),
                        exitCode = if (obj.isNull("exitCode")) null else obj.optInt("exitCode"),
                    )
                )
            }
        } catch (e: Exception) {
            Outcome.Err(e.message ?: "Network error")
        }
    }

    /** GET /api/ingus/desktop/screenshot?target= — the image bytes, undecoded. */
    fun screenshot(target: String): Outcome<ByteArray> {
        return try {
            http.newCall(get("/api/ingus/desktop/screenshot?target=$target")).execute().use { resp ->
                if (!resp.isSuccessful) return Outcome.Err(errorFrom(resp.body?.string().orEmpty(), resp.code))
                Outcome.Ok(resp.body?.bytes() ?: ByteArray(0))
            }
        } catch (e: Exception) {
            Outcome.Err(e.message ?: "Network error")
        }
    }

    private fun get(path: String) = Request.Builder()
        .url("$baseUrl$path")
        .header("x-api-key", apiKey)
        .get()
        .build()
}
