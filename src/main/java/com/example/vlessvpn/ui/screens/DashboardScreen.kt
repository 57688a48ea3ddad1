/*
 * Builds the main screen. It has a top row with settings, import and connect/disconnect, a row
 * with paste and QR scan, and three tabs for saved servers, servers from external lists and the
 * log. All data is collected from MainViewModel flows and every button calls back into the view
 * model; only the open tab, the dialog flags and the import URL are kept here. The list rows are
 * drawn by separate item-content classes that receive the data and the view model, and each list
 * uses key and content-type lookups. Three dialogs sit outside the column: subscription import,
 * settings, and core updates, which appears whenever the view model has pending updates.
 */
package com.example.vlessvpn.ui.screens

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.vlessvpn.MainViewModel
import com.example.vlessvpn.ui.screens.ComposableSingletonsDashboardScreen as L
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

@Composable
fun DashboardScreen(viewModel: MainViewModel, activity: Activity) {
    val savedConfigs by viewModel.savedConfigs.collectAsState()
    // These three stay State objects rather than delegated values and are handed to the item
    // content classes, which read .value when each card draws.
    val vlessLink = viewModel.vlessLink.collectAsState()
    val pingResults = viewModel.pingResults.collectAsState()
    val pingLoading = viewModel.pingLoading.collectAsState()
    val externalConfigs by viewModel.externalConfigs.collectAsState()
    val externalStatus by viewModel.externalStatusText.collectAsState()
    val logs by viewModel.logs.collectAsState()
    val connected by viewModel.isConnected.collectAsState()
    val coreUpdates by viewModel.coreUpdates.collectAsState()
    // rememberSaveable keeps the open tab across configuration changes, while the dialog flags use
    // plain remember and reset.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var showImport by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    // A cancelled scan yields null contents, which addLinks handles as text with no links.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { viewModel.addLinks(it.contents) }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { showSettings = true }, content = L.settingsIcon)
            IconButton(onClick = { showImport = true }, content = L.importIcon)
            Spacer(Modifier.weight(1f))
            // One button toggles on the service's running flag.
            Button(onClick = { if (connected) viewModel.disconnect() else viewModel.connect(activity) }) {
                Text(if (connected) "Отключить" else "Подключить")
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            WordButton("Вставить", L.pasteIcon) { viewModel.pasteFromClipboard() }
            WordButton("QR-код", L.qrCodeIcon) {
                // Limits the scanner to QR codes and turns off the beep.
                scanLauncher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setBeepEnabled(false))
            }
        }
        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = L.serversTabText)
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = L.externalTabText)
            Tab(selected = tab == 2, onClick = { tab = 2 }, text = L.logsTabText)
        }
        when (tab) {
            0 -> {
                IconButton(onClick = { viewModel.checkAllPings() }, content = L.checkAllPingsIcon)
                val content = ServerCardItemContent(savedConfigs, viewModel, activity, pingResults, pingLoading, vlessLink)
                LazyColumn(Modifier.fillMaxSize()) {
                    // The placeholder is an extra item shown only while the item range below is
                    // empty.
                    if (savedConfigs.isEmpty()) item(content = L.emptyServerList)
                    // items expects a key function returning Any; the cast lets this lookup,
                    // declared to return Any?, be passed.
                    @Suppress("UNCHECKED_CAST")
                    items(
                        savedConfigs.size,
                        ServerItemKeyLookup(NullItemKey, savedConfigs) as (Int) -> Any,
                        ServerItemContentTypeLookup(NullItemContentType, savedConfigs)
                    ) { content(this, it) }
                }
            }
            1 -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { viewModel.refreshExternalLists() }, content = L.refreshListsIcon)
                    Text(externalStatus)
                }
                // External cards show the ping measured by the list check and have no delete
                // action.
                val content = ExternalServerItemContent(externalConfigs, viewModel, activity, vlessLink)
                LazyColumn(Modifier.fillMaxSize()) {
                    @Suppress("UNCHECKED_CAST")
                    items(
                        externalConfigs.size,
                        ExternalItemKeyLookup(NullItemKey, externalConfigs) as (Int) -> Any,
                        ExternalItemContentTypeLookup(NullItemContentType, externalConfigs)
                    ) { content(this, it) }
                }
            }
            else -> {
                // The whole log is joined once per composition, and both the copy and share
                // buttons use that text.
                val text = logs.joinToString("\n")
                Row {
                    TextButton(onClick = {
                        activity.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("logs", text))
                    }, content = L.copyButtonText)
                    // createChooser with a null title lets the user pick which app receives the
                    // log text.
                    TextButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                        activity.startActivity(Intent.createChooser(send, null))
                    }, content = L.shareButtonText)
                }
                val content = MonospaceItemContent(logs)
                LazyColumn(Modifier.fillMaxSize()) {
                    // As on the servers tab, a placeholder shows only when there are no lines.
                    if (logs.isEmpty()) item(content = L.emptyLogs)
                    @Suppress("UNCHECKED_CAST")
                    items(logs.size, LogItemKeyLookup(NullItemKey, logs) as (Int) -> Any, LogItemContentTypeLookup(NullLogItemContentType, logs)) {
                        content(this, it)
                    }
                }
            }
        }
    }

    if (showImport) {
        // Remembered inside the if, so the field starts empty each time the dialog opens.
        var url by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showImport = false },
            title = L.importDialogTitle,
            text = { OutlinedTextField(value = url, onValueChange = { url = it }, label = L.subscriptionUrlLabel) },
            confirmButton = {
                TextButton(onClick = {
                    if (url.isNotBlank()) {
                        // Blank input leaves the dialog open. A non-blank URL starts the import
                        // and closes the dialog without waiting for the download.
                        viewModel.importSubscription(url)
                        showImport = false
                    }
                }, content = L.importButtonText)
            },
            dismissButton = { TextButton(onClick = { showImport = false }, content = L.cancelButtonText) }
        )
    }

    // The dialog closes itself through this callback.
    if (showSettings) SettingsDialog(viewModel) { showSettings = false }

    // Stays visible while the list is non-empty. Both downloadUpdates and dismissUpdates clear it
    // in the view model, which closes the dialog.
    if (coreUpdates.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissUpdates() },
            title = L.updateDialogTitle,
            text = { Column { coreUpdates.forEach { Text("${it.name}: ${it.currentVersion} → ${it.latestVersion}") } } },
            confirmButton = { TextButton(onClick = { viewModel.downloadUpdates() }, content = L.downloadButtonText) },
            dismissButton = { TextButton(onClick = { viewModel.dismissUpdates() }, content = L.laterButtonText) }
        )
    }
}

@Composable
private fun WordButton(word: String, icon: @Composable RowScope.() -> Unit, onClick: () -> Unit) {
    // An outlined button with the icon before the word, spaced from the next button by the end
    // padding.
    OutlinedButton(onClick = onClick, modifier = Modifier.padding(end = 8.dp)) {
        icon()
        Text(word, Modifier.padding(start = 6.dp))
    }
}
