package app.dorsavia.android

import android.app.Application
import androidx.work.Configuration

/**
 * No manifest merge brings WorkManager's start-up provider, so WorkManager initialises itself on
 * first use from this configuration.
 */
class DorsaviaApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
