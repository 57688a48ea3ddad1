/*
 * Builds the row content for a lazy list of log lines. Each call takes the line at the given index
 * and draws it at full width in small monospace text, on a faintly tinted background with tight
 * padding.
 */
package com.example.vlessvpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Renders one log line of the list in a monospace font.
class MonospaceItemContent(
    private val items: List<String>
) {
    /**
     * The scope argument is not used; only the index decides what is drawn.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items.get throws for an index outside 0 until items.size.
        val line = items.get(index)
        Text(
            text = line,
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.2f)
                )
                .padding(horizontal = 12.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
