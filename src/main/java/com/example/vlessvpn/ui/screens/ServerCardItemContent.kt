/*
 * Builds the row content for a lazy list of saved server configs. It takes the config at the
 * index, reads its ping result and loading flag from the state maps, and checks whether it matches
 * the current link. It then passes these values and three remembered callbacks to ServerCard.
 */
package com.example.vlessvpn.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.vlessvpn.MainViewModel
import com.example.vlessvpn.ui.components.ServerCard
import com.example.vlessvpn.utils.FormatterUtils

// Renders one saved server config as a card followed by a spacer.
class ServerCardItemContent(
    private val items: List<String>,
    private val viewModel: MainViewModel,
    private val activity: Activity?,
    private val pingResults: State<Map<String, Long>>,
    private val pingLoading: State<Map<String, Boolean>>,
    private val vlessLink: State<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val config = items.get(index)
        // Null when no ping result is stored for this config.
        val ping = pingResults.value.get(config)
        // A missing entry counts as not loading, just as false does.
        val isLoading = pingLoading.value.get(config) == true
        val name = FormatterUtils.getDisplayLabel(config)
        // Both sides are trimmed, so surrounding whitespace cannot prevent a match.
        val isSelected = config.trim() == vlessLink.value.trim()
        // Keyed on its inputs, so the same callback object is kept across recompositions until one
        // of them changes.
        val onSelected = remember(viewModel, config, activity) {
            SelectAndConnectAction(viewModel, config, activity)
        }
        val onDelete = remember(viewModel, config) {
            DeleteConfigAction(viewModel, config)
        }
        val onCheckPing = remember(viewModel, config) {
            CheckPingAction(viewModel, config)
        }
        ServerCard(
            name,
            config,
            isSelected,
            ping,
            isLoading,
            onSelected,
            onDelete,
            onCheckPing
        )
        Spacer(Modifier.height(8.dp))
    }
}
