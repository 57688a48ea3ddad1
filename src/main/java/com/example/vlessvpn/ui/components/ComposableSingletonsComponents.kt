package com.example.vlessvpn.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable icon content used by the components in Components.kt.
 */
object ComposableSingletonsComponents {

    // Refresh icon for the ping check button
    internal val checkPingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043f\u0438\u043d\u0433",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    // Delete icon for the remove button
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "\u0423\u0434\u0430\u043b\u0438\u0442\u044c",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.error.copy(alpha = 0.8f)
        )
    }
}
