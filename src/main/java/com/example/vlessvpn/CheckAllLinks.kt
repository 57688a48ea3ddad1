/*
 * Starts one check per unique link on the given dispatcher and suspends until every check has
 * finished.
 */
package com.example.vlessvpn

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun MainViewModel.checkAllLinks(
    scope: CoroutineScope,
    uniqueLinks: List<String>,
    dispatcher: CoroutineDispatcher,
    semaphore: Semaphore,
    completedCount: AtomicInteger,
    checkedConfigs: MutableList<Pair<String, Long>>,
) {
    // The number of checks running at once is limited by the shared semaphore inside checkLink,
    // not here; awaitAll rethrows the first failure.
    uniqueLinks.map { link ->
        scope.async(dispatcher) { checkLink(semaphore, link, uniqueLinks, completedCount, checkedConfigs) }
    }.awaitAll()
}
