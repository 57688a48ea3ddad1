/*
 * Hosts the dashboard UI and passes on the VPN consent result. When the system consent screen
 * opened by MainViewModel.connect returns with VPN_REQUEST and RESULT_OK, the view model starts
 * the service; a refusal does nothing.
 */
package com.example.vlessvpn

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.vlessvpn.ui.screens.DashboardScreen

class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity by viewModels(), so one instance lives through configuration changes
     * and is the one the dashboard receives.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) { DashboardScreen(viewModel, this) }
            }
        }
    }

    @Deprecated("VpnService.prepare hands back an Intent for startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == MainViewModel.VPN_REQUEST && resultCode == RESULT_OK) viewModel.startVpn()
    }
}
