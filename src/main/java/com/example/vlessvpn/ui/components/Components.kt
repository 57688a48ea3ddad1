/*
 * Draws one server entry as a tappable card, used by both server lists on the dashboard. The
 * card's color and a check icon show the selection. A ping line appears only once a result exists.
 * While a check runs, a small spinner takes the place of the ping button. The delete button
 * appears only when a delete callback is given.
 */
package com.example.vlessvpn.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One server: name, link, ping (null: not checked, negative: no answer), selected mark, ping and delete buttons. */
@Composable
fun ServerCard(
    title: String,
    link: String,
    selected: Boolean,
    ping: Long?,
    isLoading: Boolean,
    onClick: () -> Unit,
    onDelete: (() -> Unit)?,
    onTest: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = if (selected) colors.primaryContainer else colors.surfaceVariant)
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (selected) Icon(Icons.Default.CheckCircle, "\u0412\u044b\u0431\u0440\u0430\u043d", tint = colors.primary)
            // weight(1f) gives the text column whatever space the icons leave, so long titles and
            // links end in an ellipsis instead of pushing the buttons off the card.
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(link, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = colors.onSurfaceVariant)
                // A non-negative ping shows its milliseconds in the primary color, a negative one
                // shows error-colored text, and null shows neither line.
                if (ping != null && ping >= 0) Text("$ping \u043c\u0441", fontSize = 12.sp, color = colors.primary)
                if (ping != null && ping < 0) Text("\u041d\u0435\u0442 \u043e\u0442\u0432\u0435\u0442\u0430", fontSize = 12.sp, color = colors.error)
            }
            // While loading, the spinner replaces the ping button, so no second check can be
            // started from this card.
            if (isLoading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else IconButton(onClick = onTest, content = ComposableSingletonsComponents.checkPingIcon)
            // External servers pass null here, so their cards have no delete button.
            if (onDelete != null) IconButton(onClick = onDelete, content = ComposableSingletonsComponents.deleteIcon)
        }
    }
}
