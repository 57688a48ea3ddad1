/*
 * Holds fixed Compose UI fragments (dialog titles, button labels, tab captions, icons and
 * empty-list placeholders) as vals of one object, so each lambda is created once and the same
 * instance is reused on every recomposition. None takes parameters or keeps state; they read only
 * MaterialTheme colors and drawable resources, so they can be used in any order. The receiver type
 * decides where each fits: RowScope lambdas suit Material3 button content slots, LazyItemScope
 * lambdas suit lazy list items, and plain ones suit title, label, tab or icon slots.
 */
package com.example.vlessvpn.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.vlessvpn.R

// Shared composable lambdas used by the dashboard screen
internal object ComposableSingletonsDashboardScreen {
  internal val updateDialogTitle: @Composable () -> Unit = { 
    Text(text = "Доступно обновление")
  }
  /**
   * The RowScope receiver lets this be passed directly as the content of a button, whose content
   * lambda runs inside a Row.
   */
  internal val downloadButtonText: @Composable RowScope.() -> Unit = { 
    Text(text = "Скачать")
  }
  internal val laterButtonText: @Composable RowScope.() -> Unit = { 
    Text(text = "Позже")
  }
  internal val importDialogTitle: @Composable () -> Unit = { 
    Text(text = "Импорт подписки")
  }
  internal val subscriptionUrlLabel: @Composable () -> Unit = { 
    Text(text = "URL подписки")
  }
  internal val importButtonText: @Composable RowScope.() -> Unit = { 
    Text(text = "Импорт")
  }
  internal val cancelButtonText: @Composable RowScope.() -> Unit = { 
    Text(text = "Отмена")
  }
  /**
   * The tint is read from MaterialTheme when the lambda is composed, so it follows the current
   * theme even though the lambda itself is created only once.
   */
  internal val settingsIcon: @Composable () -> Unit = { 
    Icon(
      imageVector = Icons.Default.Settings,
      contentDescription = "Настройки",
      modifier = Modifier.size(28.dp),
      tint = MaterialTheme.colorScheme
      .secondary
    )
  }
  /**
   * This uses a drawable from the app's resources through painterResource rather than an
   * ImageVector from the icons library, so it depends on R.drawable.ic_paste being present in the
   * build.
   */
  internal val pasteIcon: @Composable RowScope.() -> Unit = { 
    Icon(
      painter = painterResource(id = R.drawable.ic_paste),
      contentDescription = "Вставить из буфера",
      modifier = Modifier.size(24.dp)
    )
  }
  internal val qrCodeIcon: @Composable RowScope.() -> Unit = { 
    Icon(
      painter = painterResource(id = R.drawable.ic_qr_code),
      contentDescription = "Сканировать QR-код",
      modifier = Modifier.size(24.dp)
    )
  }
  /**
   * The three tab captions share 14.sp bold styling, so a change to one should usually be mirrored
   * in the other two.
   */
  internal val serversTabText: @Composable () -> Unit = { 
    Text(
      text = "Серверы",
      fontSize = 14.sp,
      fontWeight = FontWeight.Bold
    )
  }
  internal val externalTabText: @Composable () -> Unit = { 
    Text(
      text = "Внешние",
      fontSize = 14.sp,
      fontWeight = FontWeight.Bold
    )
  }
  internal val logsTabText: @Composable () -> Unit = { 
    Text(
      text = "Логи",
      fontSize = 14.sp,
      fontWeight = FontWeight.Bold
    )
  }
  /**
   * This and refreshListsIcon use the same Refresh glyph at 20.dp; only the content description
   * differs.
   */
  internal val checkAllPingsIcon: @Composable () -> Unit = { 
    Icon(
      imageVector = Icons.Default.Refresh,
      contentDescription = "Проверить все пинги",
      modifier = Modifier.size(20.dp),
      tint = MaterialTheme.colorScheme
      .secondary
    )
  }
  internal val importIcon: @Composable () -> Unit = { 
    Icon(
      imageVector = Icons.Default.Add,
      contentDescription = "Импорт подписки",
      modifier = Modifier.size(24.dp),
      tint = MaterialTheme.colorScheme
      .secondary
    )
  }
  /**
   * The fixed 150.dp height keeps the placeholder from collapsing to the text height, so the
   * message stays centered in a visible area when the list has no servers.
   */
  internal val emptyServerList: @Composable LazyItemScope.() -> Unit = { 
    Box(modifier = Modifier.fillMaxWidth().height(150.dp), contentAlignment = Alignment.Center) {
      Text(
        text = "Список серверов пуст",
        color = MaterialTheme.colorScheme
        .onSurfaceVariant,
        fontSize = 14.sp
      )
    }
  }
  internal val refreshListsIcon: @Composable () -> Unit = { 
    Icon(
      imageVector = Icons.Default.Refresh,
      contentDescription = "Обновить списки",
      modifier = Modifier.size(20.dp),
      tint = MaterialTheme.colorScheme
      .secondary
    )
  }
  internal val copyButtonText: @Composable RowScope.() -> Unit = { 
    Text(text = "Скопировать")
  }
  internal val shareButtonText: @Composable RowScope.() -> Unit = { 
    Text(text = "Поделиться")
  }
  /**
   * This mirrors emptyServerList but uses 12.sp text, so the two placeholders are not identical in
   * size.
   */
  internal val emptyLogs: @Composable LazyItemScope.() -> Unit = { 
    Box(modifier = Modifier.fillMaxWidth().height(150.dp), contentAlignment = Alignment.Center) {
      Text(
        text = "Логи отсутствуют",
        color = MaterialTheme.colorScheme
        .onSurfaceVariant,
        fontSize = 12.sp
      )
    }
  }
  /**
   * Unlike the other button labels, this one sets 12.sp, which suits a smaller button.
   */
  internal val updateButtonText: @Composable RowScope.() -> Unit = { 
    Text(
      text = "Обновить",
      fontSize = 12.sp
    )
  }
}
