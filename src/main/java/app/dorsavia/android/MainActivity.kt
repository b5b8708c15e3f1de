/*
 * Hosts the Compose UI around one view model and passes the data string of launch and re-delivered
 * intents to its integration callback handler. It also rechecks microphone permission on every
 * resume.
 */
package app.dorsavia.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    private val model by lazy { NativeViewModel(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model.handleIntegrationCallback(intent?.dataString)
        setContent {
            DorsaviaApp(model)
        }
    }

    override fun onResume() {
        super.onResume()
        model.refreshMicPermission()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one and not the launch
        // intent.
        setIntent(intent)
        model.handleIntegrationCallback(intent.dataString)
    }
}
