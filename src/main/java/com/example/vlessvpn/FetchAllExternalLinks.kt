/*
 * Fetches every external source URL in parallel on the IO dispatcher, then appends the parsed
 * links to allLinks in source order.
 */
package com.example.vlessvpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun MainViewModel.fetchAllExternalLinks(scope: CoroutineScope, allLinks: MutableList<String>) {
    val fetchJobs = externalSourceUrls.map { url ->
        scope.async(Dispatchers.IO) { fetchAndParseLinks(url) }
    }
    fetchJobs.awaitAll().forEach { links -> allLinks.addAll(links) }
}
