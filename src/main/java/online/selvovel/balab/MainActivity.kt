package online.selvovel.balab

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import online.selvovel.balab.ui.HomeScreen
import online.selvovel.balab.ui.LoginScreen

// ---------------------------------------------------------------------------
// Colors
// ---------------------------------------------------------------------------

private val BalabColors = darkColorScheme(
    primary           = Color(0xFF38BDF8),
    onPrimary         = Color(0xFF06283D),
    background        = Color(0xFF0F172A),
    surface           = Color(0xFF111C33),
    onSurface         = Color(0xFFE2E8F0),
)

/** The only activity: the login screen while logged out, the tabbed home screen after. */
class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = BalabColors) {
                val state by vm.state.collectAsState()
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    if (state.loggedIn) HomeScreen(state, vm) else LoginScreen(state, vm)
                }
            }
        }
    }
}
