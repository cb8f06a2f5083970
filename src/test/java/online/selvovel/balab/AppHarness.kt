/*
 * A base for Compose UI tests that runs MainActivity under Robolectric. An outer rule installs the
 * fake Keystore, clears the cached view-model factory and starts a StubBackend before the compose
 * rule launches the activity, and it closes the backend after the activity is gone. The helpers
 * drive the main looper until conditions hold, log in through the real form and find tabs by their
 * role.
 */
package online.selvovel.balab

import android.os.Looper
import java.time.Duration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val KEY = "admin-key-123"

/** MainActivity under Robolectric, with the Keystore and backend stand-ins started before it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    lateinit var backend: StubBackend
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            FakeAndroidKeyStore.install()
            // The view-model factory is a static singleton holding the first test's Application.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            backend = StubBackend(KEY)
        }
        override fun after() = backend.close()
    }).around(compose)

    /**
     * The provider is scoped to the activity, so each read returns the same view model the screens
     * use.
     */
    val vm: MainViewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /**
     * Runs the main looper until [condition] holds: network replies resume there. With [stepMs]
     * its clock moves on that much each round, for the view model's delays.
     */
    fun waitFor(timeoutMs: Long = 10_000, stepMs: Long = 0, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // A step of 0 runs only the tasks already due, while a larger step also moves the
            // looper clock forward, so 1500 lets a 1.5 s delay expire in one round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            compose.waitForIdle()
            if (condition()) return
            // The timeout is checked after the condition, so the condition is always tested at
            // least once.
            check(System.currentTimeMillis() < end) { "timed out" }
            // The real sleep gives background IO threads time to finish and post back to the
            // looper.
            Thread.sleep(20)
        }
    }

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, substring: Boolean = false) = waitFor { shows(text, substring) }

    fun logIn(key: String = KEY) {
        compose.onNodeWithText("Admin API key").performTextInput(key)
        // Replacement rather than input, because the URL field is already filled from
        // state.baseUrl.
        compose.onNodeWithText("Server URL").performTextReplacement(backend.url)
        compose.onNodeWithText("Log in").performClick()
    }

    fun tab(label: String) =
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    fun openTab(label: String) = tab(label).performClick()
}
