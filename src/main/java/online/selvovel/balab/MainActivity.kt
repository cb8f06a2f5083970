package online.selvovel.balab

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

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
