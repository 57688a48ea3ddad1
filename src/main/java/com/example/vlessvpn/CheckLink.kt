/*
 * Checks one link while holding a semaphore permit, updates the progress text and records
 * reachable links with their ping.
 */
package com.example.vlessvpn

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun MainViewModel.checkLink(
    semaphore: Semaphore,
    link: String,
    uniqueLinks: List<String>,
    completedCount: AtomicInteger,
    checkedConfigs: MutableList<Pair<String, Long>>,
) {
    semaphore.withPermit {
        val hostPort = parseHostPort(link)
        // A link whose host and port can't be parsed gets -1, so it still counts toward progress
        // but is never recorded.
        val ping = if (hostPort == null) -1L else {
            val (host, port) = hostPort
            runFullPing(link, host, port.toInt())
        }
        // The atomic increment keeps the count exact when checks finish at the same time; for
        // example, the third of ten to finish shows 3/10.
        val c = completedCount.incrementAndGet()
        _externalStatusText.value = "Проверка серверов ($c/${uniqueLinks.size})..."
        if (ping >= 0) {
            // The lock is needed because concurrent checks add to a plain MutableList.
            synchronized(checkedConfigs) {
                checkedConfigs.add(link to ping)
            }
        }
    }
}
