/*
 * Covers the login screen's key checks, the credentials stored after login, sorting and searching
 * the account list, pausing chat across a refresh, and logout. store() opens a fresh KeyStore on
 * the application context, so the asserts read what the app persisted rather than in-memory state.
 */
package online.selvovel.balab

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import online.selvovel.balab.data.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** Start, log in, log out and the Users tab, against the backend stand-in. */
class UsersTest : AppHarness() {
    private fun store() = KeyStore(ApplicationProvider.getApplicationContext())

    @Test
    fun opensOnLoginAndRejectsBadKeys() {
        compose.onNodeWithText("Log in").performClick()
        waitForText("Enter the admin API key.")
        // "kéy" has a non-ASCII character and is rejected with the app still logged out.
        logIn("kéy")
        waitForText("doesn't look like a valid API key", substring = true)
        assertFalse(vm.state.value.loggedIn)
    }

    @Test
    fun loginKeepsCredentialsAndListsSortedAccounts() {
        logIn()
        waitForText("carol@example.org")
        listOf("Users", "Chat", "AI Game", "Desktop", "Meeting").forEach { tab(it).assertExists() }
        // The order ignores case: with a plain sort, "Bob" would come before "admin" because
        // uppercase letters sort first.
        assertEquals(listOf("admin@example.org", "Bob@example.org", "carol@example.org"), vm.state.value.users.map { it.email })
        assertEquals(KEY, store().apiKey)
        assertEquals(backend.url, store().baseUrl)
    }

    @Test
    fun wrongKeyIsNotAuthorized() {
        // A wrong key gets a 401 from the backend, and the app shows it as not authorized.
        logIn("wrong-key")
        waitForText("Not authorized — check the admin API key.")
    }

    @Test
    fun searchNarrowsAndPauseSurvivesRefresh() {
        logIn()
        waitForText("carol@example.org")
        compose.onNodeWithText("Search by email").performTextInput("CAROL")
        waitFor { !shows("admin@example.org") }
        compose.onNodeWithText("Pause").performClick()
        waitForText("Chat paused")
        // The refresh reloads the accounts, and the paused state must come back from the server.
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor { !vm.state.value.loading }
        compose.onNodeWithText("Chat paused").assertExists()
        compose.onNodeWithText("Resume").assertExists()
        // Only one email row is still shown, so the search filter also survived the refresh.
        assertEquals(1, compose.onAllNodesWithText("@example.org", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun logoutReturnsToLoginWithKeyGone() {
        logIn()
        waitForText("carol@example.org")
        compose.onNodeWithContentDescription("Log out").performClick()
        waitForText("Log in")
        // Logout removes the stored API key.
        assertNull(store().apiKey)
    }
}
