/*
 * Holds the whole screen's state as one immutable value. It is grouped into login and user list,
 * chat, Ingus, desktop and meeting sections. Each conversation section pairs its own message list
 * with its own sending flag, so one can be busy while the others are not.
 */
package online.selvovel.balab

import android.graphics.Bitmap

import online.selvovel.balab.data.ChatMessage
import online.selvovel.balab.data.IngusUser
import online.selvovel.balab.data.KeyStore
import online.selvovel.balab.data.MeetingSummary

/**
 * Every field has a default, so UiState() starts logged out, not loading, with no error, empty
 * lists, desktopTarget "mac" and no meeting. Since all fields are val, a changed state is built
 * with copy().
 */
data class UiState(
    val loggedIn: Boolean = false,
    val baseUrl: String = KeyStore.DEFAULT_BASE_URL,
    val users: List<IngusUser> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val pendingEmails: Set<String> = emptySet(),
    val query: String = "",
    // Chat state
    val chatMessages: List<ChatMessage> = emptyList(),
    val chatSending: Boolean = false,
    // Ingus state
    val ingusMessages: List<ChatMessage> = emptyList(),
    val ingusSending: Boolean = false,
    // Desktop state
    val desktopMessages: List<ChatMessage> = emptyList(),
    val desktopSending: Boolean = false,
    val desktopTarget: String = "mac",
    val desktopScreenshot: Bitmap? = null,
    val desktopWatching: Boolean = false,
    // Meeting state
    val meetingId: String? = null,
    val meetingStartedAt: String? = null,
    val meetingTranscript: String = "",
    val meetingSummary: MeetingSummary? = null,
    val meetingBusy: Boolean = false
)
