package ai.openclaw.advocate.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Material 3 in the launcher icon's green, dark text on light surfaces. */
@Composable
fun AdvocateTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(primary = Color(0xFF1B5E20), primaryContainer = Color(0xFFC8E6C9)),
    content = content,
)
