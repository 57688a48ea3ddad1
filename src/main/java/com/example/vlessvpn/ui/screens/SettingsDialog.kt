package com.example.vlessvpn.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.example.vlessvpn.MainViewModel
import com.example.vlessvpn.utils.CoreUpdater

/** External source URLs (one a line), installed core versions and the update check. */
@Composable
fun SettingsDialog(viewModel: MainViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    var sources by remember { mutableStateOf(viewModel.externalSourceUrls.joinToString("\n")) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Настройки") },
        text = {
            Column {
                OutlinedTextField(value = sources, onValueChange = { sources = it }, label = { Text("Внешние источники (по одному в строке)") })
                Text("Hysteria2: ${CoreUpdater.getInstalledVersion(context, "hysteria").ifEmpty { "bundled" }}")
                Text("Mieru: ${CoreUpdater.getInstalledVersion(context, "mieru").ifEmpty { "bundled" }}")
                TextButton(onClick = { viewModel.checkCoreUpdates() }, content = ComposableSingletonsDashboardScreen.updateButtonText)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                viewModel.externalSourceUrls = sources.lines()
                onClose()
            }) { Text("Сохранить") }
        }
    )
}
