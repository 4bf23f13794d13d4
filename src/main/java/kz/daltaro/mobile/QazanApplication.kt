/*
 * Supplies WorkManager's configuration through Configuration.Provider, so WorkManager starts with
 * default settings when first requested.
 */
package kz.daltaro.mobile

import android.app.Application
import androidx.work.Configuration

/**
 * Initializes WorkManager on demand, for OfflineStore.scheduleSync.
 */
class QazanApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
