// Stand-in (stubs/): the backend server that the app calls, in-process on 127.0.0.1.
package online.selvovel.balab

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.sin
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the backend that the app calls (admin, chat, Ingus, desktop and meeting APIs):
 * an in-process HTTP server on 127.0.0.1, in memory, with the same `x-api-key` check.
 * Data is kept for real: accounts seeded from stubs/users.json and their chat pauses, meetings
 * with their segments, desktop requests with goal, target and state. The AI, speech and remote
 * computer are plain stand-ins made from the request: echoed chat tokens and replies, transcript
 * lines from the audio's size, a generated WAV as reply audio and a generated PNG per target.
 */
class StubBackend(
    private val apiKey: String,
    port: Int = 0,
    usersFile: File = File("stubs/users.json"),
) : Dispatcher() {
    private class Goal(val goal: String, val target: String) { var polls = 0 }

    val server = MockWebServer()
    private val ids = AtomicInteger()
    private val users = LinkedHashMap<String, JSONObject>()
    private val meetings = HashMap<String, MutableList<String>>()
    private val goals = HashMap<String, Goal>()
    val url: String

    init {
        val seed = JSONArray(usersFile.readText())
        for (i in 0 until seed.length()) seed.getJSONObject(i).let { users[it.getString("email")] = it }
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        url = "http://127.0.0.1:${server.port}"
    }

    fun close() = server.shutdown()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val u = request.requestUrl!!
        val path = u.encodedPath
        if (path.startsWith("/api/ingus/audio/")) {
            return if (u.queryParameter("key") == apiKey) MockResponse().setHeader("Content-Type", "audio/wav")
                .setBody(Buffer().write(wav())) else error(401, "Unauthorized")
        }
        if (request.getHeader("x-api-key") != apiKey) return error(401, "Unauthorized")
        val size = request.bodySize
        val body = request.body.readUtf8()
        val pause = Regex("/api/admin/users/([^/]+)/chat").matchEntire(path)
        val status = Regex("/api/ingus/desktop/status/([^/]+)").matchEntire(path)
        return when {
            request.method == "GET" && path == "/api/admin/users" -> json(JSONObject().put("users", JSONArray(users.values)))
            request.method == "POST" && pause != null -> {
                val user = users[URLDecoder.decode(pause.groupValues[1], "UTF-8")] ?: return error(404, "No such account")
                json(user.put("chatDisabled", JSONObject(body).getBoolean("paused")))
            }
            path == "/api/chat" -> {
                val words = "You said: ${JSONObject(body).getString("message")}".split(" ")
                val events = words.mapIndexed { i, w -> JSONObject().put("token", if (i == 0) w else " $w") } +
                    JSONObject().put("done", true)
                MockResponse().setHeader("Content-Type", "text/event-stream")
                    .setBody(events.joinToString("") { "data: $it\n\n" })
            }
            path == "/api/ingus/talk" -> ingusReply(JSONObject(body).getString("message"), null)
            path == "/api/ingus/talk/audio" -> "Voice memo of $size bytes".let { ingusReply(it, it) }
            path == "/api/ingus/desktop/start" -> {
                val o = JSONObject(body)
                val id = "req-${ids.incrementAndGet()}"
                goals[id] = Goal(o.getString("goal"), o.getString("target"))
                json(JSONObject().put("requestId", id))
            }
            status != null -> {
                val g = goals[status.groupValues[1]] ?: return error(404, "No such request")
                g.polls += 1
                if (g.polls == 1) json(JSONObject().put("status", "running").put("output", "Working on \"${g.goal}\"…"))
                else json(JSONObject().put("status", "done").put("output", "Done on ${g.target}: ${g.goal}").put("exitCode", 0))
            }
            path == "/api/ingus/desktop/screenshot" ->
                MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png(u.queryParameter("target"))))
            path == "/api/ingus/meeting/start" -> {
                val id = "meeting-${ids.incrementAndGet()}"
                meetings[id] = mutableListOf()
                json(JSONObject().put("meetingId", id).put("startedAt", Instant.now().toString()))
            }
            path == "/api/ingus/meeting/segment" -> {
                val segments = meetings[request.getHeader("X-Meeting-Id")] ?: return error(404, "No such meeting")
                val line = "Segment ${segments.size + 1}: $size bytes of audio."
                segments += line
                json(JSONObject().put("text", line))
            }
            path == "/api/ingus/meeting/end" -> {
                val o = JSONObject(body)
                val segments = meetings.remove(o.getString("meetingId")) ?: return error(404, "No such meeting")
                json(
                    JSONObject().put("id", o.getString("meetingId")).put("title", o.getString("title"))
                        .put("transcript", segments.joinToString(" "))
                        .put("summary", "A meeting of ${segments.size} recorded segment(s).")
                        .put("startedAt", o.getString("startedAt")).put("endedAt", Instant.now().toString())
                        .put("location", o.getString("location"))
                )
            }
            else -> error(404, "Not found")
        }
    }

    private fun ingusReply(heard: String, transcript: String?) = json(
        JSONObject().put("reply", "Ingus heard: $heard")
            .put("audioUrl", "/api/ingus/audio/${ids.incrementAndGet()}.wav")
            .put("transcript", transcript)
    )

    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun error(code: Int, message: String) = json(JSONObject().put("error", message)).setResponseCode(code)

    /** A quarter second of a 440 Hz tone, 8 kHz mono 16-bit PCM. */
    private fun wav(): ByteArray {
        val samples = 2000
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) b.putShort((8000 * sin(2 * Math.PI * 440 * i / 8000)).toInt().toShort())
        return b.array()
    }

    /** A solid frame per target: AWS orange, anything else (the Mac) grey. */
    private fun png(target: String?): ByteArray {
        val img = BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = if (target == "aws") Color(0xFF9900) else Color(0x9E9E9E)
            fillRect(0, 0, 160, 100)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
