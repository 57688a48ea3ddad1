/*
 * Renders one row of the external server list: it reads the link and ping at the given index,
 * marks the row selected when the link matches the current link, and passes remembered actions to
 * ServerCard.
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

class ExternalServerItemContent(
    private val items: List<Pair<String, Long>>,
    private val viewModel: MainViewModel,
    private val activity: Activity,
    private val vlessLink: State<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the list lookup throws.
        val (link, ping) = items[index]
        val display = FormatterUtils.getDisplayLabel(link)
        // Both sides are trimmed, so a link with extra leading or trailing spaces still counts as
        // selected.
        val selected = link.trim() == vlessLink.value.trim()

        // Keyed on its inputs, so the same action object is kept across recompositions until one
        // of these changes.
        val onClick: () -> Unit = remember(viewModel, link, activity) {
            ExternalSelectAndConnectAction(viewModel, link, activity)
        }

        val onTest: () -> Unit = remember(viewModel, link) {
            ExternalCheckPingAction(viewModel, link)
        }

        // This row never shows a loading state and offers no delete action.
        ServerCard(
            title = display,
            link = link,
            selected = selected,
            ping = ping,
            isLoading = false,
            onClick = onClick,
            onDelete = null,
            onTest = onTest
        )

        // Adds an 8 dp gap below each card.
        Spacer(modifier = Modifier.height(8.dp))
    }
}
