/*
 * Root composable. It collects the view model's state and picks the light or dark colour scheme
 * from isDarkTheme. It then passes the model, the state, a settings-open flag and a microphone
 * permission launcher to DorsaviaAppContent. When the state carries an integration connect URL, it
 * also opens that URL with an ACTION_VIEW intent and tells the model to clear it.
 */
package app.dorsavia.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

// The light primary matches the launcher background so the app and its icon share one blue.
private val LightColors = lightColorScheme(
    primary = Color(0xFF1E6EB4),
    secondary = Color(0xFF4A6A8A),
    tertiary = Color(0xFF2E8B7A),
)
private val DarkColors = darkColorScheme(
    primary = Color(0xFF9CCBFF),
    secondary = Color(0xFFB2C8E0),
    tertiary = Color(0xFF86D6C4),
)

@Composable
fun DorsaviaApp(model: NativeViewModel) {
    val uiState = model.state.collectAsState()
    // This uses plain remember, so the flag lives only in this composition and is not saved in the
    // view model.
    val settingsOpen = remember { mutableStateOf(false) }
    // Each grant or denial from the system prompt goes straight to model.onPermissionResult.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        model::onPermissionResult
    )
    val context = LocalContext.current
    val connectUrl = uiState.value.integrationConnectUrl
    // The effect is keyed on the URL, so it runs once for each new value. When the model clears
    // the URL to null, the effect restarts and returns at once.
    LaunchedEffect(connectUrl) {
        if (connectUrl == null) return@LaunchedEffect
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(connectUrl)))
        } catch (_: ActivityNotFoundException) {
            // No browser on the device; the connection simply stays unconnected.
        }
        // Consumed whatever happened, so a recomposition or restart never reopens the page.
        model.consumeIntegrationConnectUrl()
    }
    // The scheme follows the stored theme preference, not the system's dark mode setting.
    MaterialTheme(colorScheme = if (uiState.value.isDarkTheme) DarkColors else LightColors) {
        Surface(Modifier.fillMaxSize()) {
            DorsaviaAppContent(model, uiState, settingsOpen, permissionLauncher)
        }
    }
}
