package online.selvovel.balab.data

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

import org.json.JSONObject

/**
 * Client for the Ingus dev bridge.
 * Uses the /api/chat SSE endpoint with the admin API key.
 */
class BridgeApi(private val baseUrl: String, private val apiKey: String) {

    /**
     * Zero disables the read timeout, so a quiet stream is never cut off client-side.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS) // stream can idle between events
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Stream a chat turn. Calls [onToken] for each token, [onDone] when the bridge
     * reports done or the stream closes, or [onError] on a bridge/network failure.
     * Returns the live [EventSource] so the caller can cancel it; returns null if the
     * request could not be built (e.g. malformed server URL), with [onError] already invoked.
     */
    fun streamChat(
        message: String,
        sessionId: String,
        onToken: (String) -> Unit,
        onDone: () -> Unit,
        onError: (String) -> Unit,
    ): EventSource? {
        // Request.Builder.url throws on a malformed base URL. That is reported through onError
        // instead of escaping to the caller.
        val req = try {
            val payload = JSONObject()
                .put("message", message)
                .put("sessionId", sessionId)
                .toString()
            Request.Builder()
                .url("$baseUrl/api/chat")
                .header("x-api-key", apiKey)
                .post(payload.toRequestBody(jsonMedia))
                .build()
        } catch (e: Exception) {
            onError(e.message ?: "Invalid server URL")
            return null
        }

        val listener = object : EventSourceListener() {
            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                try {
                    val obj = JSONObject(data)
                    // The checks run in this order, so an event carrying both "error" and "token"
                    // reports only the error. Events matching none are dropped.
                    when {
                        obj.has("error") -> onError(obj.optString("error", "Bridge error"))
                        obj.optBoolean("done", false) -> onDone()
                        obj.has("token") -> onToken(obj.getString("token"))
                    }
                } catch (e: Throwable) {
                    // A bad event reports an error but does not close the stream, so later events
                    // still arrive.
                    onError(e.message ?: "Parse error")
                }
            }

            // This also fires after a "done" event when the server closes, so onDone can run twice
            // per turn.
            override fun onClosed(eventSource: EventSource) {
                onDone()
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                // The response is null on pure network failures, so the throwable's message is
                // used.
                val msg = when (response?.code) {
                    401 -> "Not authorized — check the admin API key."
                    403 -> "Chat is paused for this account."
                    else -> t?.message ?: "Network error"
                }
                onError(msg)
            }
        }

        // The request starts immediately, and the callbacks run on OkHttp's background threads.
        return EventSources.createFactory(http).newEventSource(req, listener)
    }
}
