package online.selvovel.balab.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.selvovel.balab.MainViewModel
import online.selvovel.balab.UiState
import online.selvovel.balab.data.MeetingSummary
import online.selvovel.balab.data.VoiceMemoRecorder

/**
 * 45,000 ms is 45 seconds per segment, so a one-hour meeting is uploaded as about 80 segments
 * (3600 / 45).
 */
private const val SEGMENT_MS = 45_000L

// Recording is continuous: the mic runs for the whole meeting and keeps the screen awake, but is
// cut into SEGMENT_MS segments that are uploaded in the background.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeetingScreen(state: UiState, vm: MainViewModel) {
    val context = LocalContext.current
    val recorder = remember { VoiceMemoRecorder(context) }
    val scope = rememberCoroutineScope()
    val view = LocalView.current

    // Meeting title, entered before starting (saved across config changes), and the meeting
    // location, captured once the location permission is granted.
    var title by rememberSaveable { mutableStateOf("") }
    var isRecording by remember { mutableStateOf(false) }
    var loopJob by remember { mutableStateOf<Job?>(null) }
    // Segment uploads run beside the loop job, not in it, so ending the meeting waits for them.
    val uploads = remember { mutableListOf<Job>() }
    var micError by remember { mutableStateOf<String?>(null) }
    var meetingLocation by remember { mutableStateOf<String?>(null) }

    // Screen stays on while recording; released again when the meeting ends or leaves composition.
    DisposableEffect(isRecording) {
        view.keepScreenOn = isRecording
        // This runs before each change of isRecording as well as on leaving, and the effect body
        // then sets the new value.
        onDispose { view.keepScreenOn = false }
    }
    // The recorder is stopped when the screen leaves composition, so the mic isn't held after
    // navigating away.
    DisposableEffect(Unit) { onDispose { recorder.stop() } }

    // Location is optional; the meeting records without it.
    val locationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) scope.launch { meetingLocation = fetchLocationLabel(context) }
    }

    // Records one segment at a time; after each SEGMENT_MS stop it, start the next, and in the
    // background send the finished file to the server ([MainViewModel.uploadMeetingSegment]).
    // Runs until the loop job is cancelled.
    fun runLoop() {
        loopJob = scope.launch {
            while (isActive) {
                // A failed start ends the loop and the recording flag, and the message is shown on
                // the idle screen, or beside End meeting once the server has opened the meeting.
                if (!recorder.start()) {
                    micError = "Couldn't start recording"
                    isRecording = false
                    return@launch
                }
                // Cancellation of the loop job lands here in most cases, so the segment in
                // progress is left recording; endMeeting stops it and uploads it as the final
                // segment.
                delay(SEGMENT_MS)
                val file = recorder.stop()
                if (file != null) {
                    // The upload runs on IO so the next segment starts right away instead of
                    // waiting for the network.
                    uploads += scope.launch(Dispatchers.IO) { vm.uploadMeetingSegment(file) }
                }
            }
        }
    }

    fun beginMeeting() {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        // This returns without any message when the mic permission is missing, so callers must
        // obtain it first, as the start button and the permission callback do.
        if (!granted) return
        micError = null
        // Clear any location left from the previous meeting so it can't be attached to this one.
        meetingLocation = null
        vm.startMeeting()
        isRecording = true
        runLoop()
        // Ask for location only once we're actually recording. If it's already granted, read it
        // now; otherwise request, then read on grant.
        val locGranted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // The location is looked up alongside the recording and never delays it.
        if (locGranted) scope.launch { meetingLocation = fetchLocationLabel(context) }
        else locationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            beginMeeting()
        } else {
            micError = "Microphone permission denied."
        }
    }

    fun endMeeting() {
        // Cancel before stopping the recorder, so the loop cannot start a fresh segment after the
        // final flush below.
        loopJob?.cancel()
        loopJob = null
        // Clearing the flag switches the label to "Uploading final segment…" and, through the
        // DisposableEffect, lets the screen sleep again.
        isRecording = false
        scope.launch {
            // Flush whatever is still recording as the final segment before finishing the meeting.
            val last = recorder.stop()
            // Uploads still in flight finish first, so no segment is missing from the meeting.
            uploads.joinAll()
            uploads.clear()
            if (last != null) vm.uploadMeetingSegment(last)
            // A blank title is saved as "Meeting". The location is whatever has arrived by now and
            // may still be null if the lookup hasn't finished.
            vm.endMeeting(title.ifBlank { "Meeting" }, meetingLocation)
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Meeting") }) }) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp)) {
            val summary = state.meetingSummary
            // The summary is checked first, so a finished meeting shows its summary even while
            // meetingId is still set.
            when {
                // Finished: show the saved meeting's summary.
                summary != null -> {
                    Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                        Text(summary.title, style = MaterialTheme.typography.titleLarge)
                        Text(
                            summary.startedAt + (summary.location?.let { " · 📍 $it" } ?: ""),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        SelectionContainer { MeetingSummaryBody(summary) }
                    }
                    Button(
                        onClick = { vm.clearMeetingSummary(); title = ""; meetingLocation = null },
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    ) { Text("Record another meeting") }
                }
                // Recording (or winding down): the live indicator + the meeting details as they come.
                state.meetingId != null -> {
                    Text(
                        if (isRecording) "● Recording…" else "Uploading final segment…",
                        style = MaterialTheme.typography.labelLarge,
                        color = if (isRecording) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    )
                    // A recorder that failed to start after the server opened the meeting is shown
                    // here too; End meeting then closes that meeting.
                    micError?.let { Text(it, modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error) }
                    Column(
                        modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                            .padding(top = 12.dp),
                    ) { SelectionContainer { RecordingDetails(state) } }
                    OutlinedButton(
                        onClick = { endMeeting() },
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    ) { Text("End meeting") }
                }
                // Idle: a title field, the start button, and what this screen is for.
                else -> {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = "Records continuously and keeps the screen awake — for documenting a meeting, not a quick message.",
                            modifier = Modifier.padding(bottom = 20.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        OutlinedTextField(
                            value = title,
                            onValueChange = { title = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Meeting title") },
                        )
                        micError?.let { Text(it, modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error) }
                        state.error?.let { Text(it, modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error) }
                    }
                    Button(
                        onClick = {
                            val granted = ContextCompat.checkSelfPermission(
                                context, Manifest.permission.RECORD_AUDIO,
                            ) == PackageManager.PERMISSION_GRANTED
                            if (granted) {
                                beginMeeting()
                            } else {
                                micPermission.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.meetingBusy,
                    ) { Text("Start meeting") }
                }
            }
        }
    }
}

/** Most accurate last-known fix from LocationManager, reverse-geocoded to a short label, or
 * "lat, lng" if no place name is available. Null when there's no permission, no fix, or on error. */
private suspend fun fetchLocationLabel(context: Context): String? = withContext(Dispatchers.IO) {
    try {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // The permission is checked again here because this is also reached from the permission
        // callback, and getLastKnownLocation requires it.
        if (!granted) return@withContext null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Most accurate last-known fix across the enabled providers; providers that throw are skipped.
        val loc = lm.getProviders(true).mapNotNull { provider ->
            try { lm.getLastKnownLocation(provider) } catch (e: SecurityException) { null }
        }.reduceOrNull { best, loc -> if (loc.accuracy < best.accuracy) loc else best }
            ?: return@withContext null

        // Reverse-geocode to a place name; fall back to raw coords if there's no geocoder/data.
        @Suppress("DEPRECATION")
        val address = try {
            // The synchronous getFromLocation blocks, which is why this whole function runs on
            // Dispatchers.IO.
            Geocoder(context, Locale.getDefault())
                .getFromLocation(loc.latitude, loc.longitude, 1)?.firstOrNull()
        } catch (e: Exception) {
            null
        }
        address?.let {
            // distinct drops repeated parts, such as a featureName equal to the locality. If all
            // three are null, the blank result falls back to coordinates.
            listOfNotNull(it.featureName, it.locality, it.adminArea)
                .distinct().joinToString(", ").ifBlank { null }
        } ?: "%.4f, %.4f".format(loc.latitude, loc.longitude)
    } catch (e: Exception) {
        // Any other failure returns null, and the meeting is saved without a location.
        null
    }
}

/** The finished meeting's summary, when the server made one, then its full transcript. */
@Composable
private fun MeetingSummaryBody(summary: MeetingSummary) {
    Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        summary.summary?.let {
            Text("Summary", style = MaterialTheme.typography.titleMedium)
            Text(it)
        }
        Text("Transcript", style = MaterialTheme.typography.titleMedium)
        Text(summary.transcript.ifBlank { "(no speech transcribed)" })
    }
}

/** The live meeting: when it started and the transcript of the segments uploaded so far. */
@Composable
private fun RecordingDetails(state: UiState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Started ${state.meetingStartedAt.orEmpty()}", style = MaterialTheme.typography.bodySmall)
        Text("Transcript", style = MaterialTheme.typography.titleMedium)
        Text(state.meetingTranscript.ifBlank { "The transcript appears here as each segment is uploaded…" })
    }
}
