/*
 * Entry activity that turns on edge-to-edge drawing and asks for the runtime permissions the
 * device's Android version needs. It then shows the Compose UI inside QazanTheme.
 */
package kz.daltaro.mobile

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val permissions = mutableListOf<String>()
        // BLUETOOTH_CONNECT exists only from API 31, so it is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions += Manifest.permission.BLUETOOTH_CONNECT
        }
        // Posting notifications needs runtime permission from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        // The request is asynchronous, so the UI below is set without waiting for the user's
        // answer.
        if (permissions.isNotEmpty()) requestPermissions(permissions.toTypedArray(), 120)
        setContent { QazanTheme { QazanApp() } }
    }
}
