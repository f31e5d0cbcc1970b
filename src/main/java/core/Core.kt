package core

import android.content.Context
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.flow.MutableStateFlow
import org.kodein.di.DI
import profiles.Profile

val injection: DI get() = di.injection

class AppConfig(context: Context) {
    // The app's own versionCode, as its manifest gives it.
    val current: Long = PackageInfoCompat.getLongVersionCode(
        context.packageManager.getPackageInfo(context.packageName, 0)
    )

    // Where the update description is fetched; the environment variable NEXTV_UPDATE_URL
    // overrides it.
    var updateUrl: String = System.getenv("NEXTV_UPDATE_URL") ?: "http://localhost:8765/update.json"
}

class AppStateManager {
    var isInForeground = false
        private set

    fun pause() {
        isInForeground = false
    }

    fun resume() {
        isInForeground = true
    }
}

object AppStore {
    val currentProfile = MutableStateFlow<Profile?>(null)
}

object Logger {
    fun log(message: String) {
        Log.d("NexTv", message)
    }
}
