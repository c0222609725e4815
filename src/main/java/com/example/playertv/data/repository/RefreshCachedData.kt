package com.example.playertv.data.repository

/**
 * Reloads a source through the given loader and stores the result under cacheKey, stamped with the
 * source's updatedAt. List results are also written to the disk cache.
 */
private suspend fun IptvContentRepository.refreshCachedData(
    loader: suspend (SavedIptvSource) -> Any?,
    source: SavedIptvSource,
    cacheKey: String,
) {
    val freshData = try {
        loader(source)
    } catch (e: Exception) {
        // If the load fails, the function returns without touching any cache.
        return
    }
    try {
        saveCachedData(cacheKey, source.updatedAt, freshData)
        if (freshData is List<*>) {
            @Suppress("UNCHECKED_CAST")
            writeDiskCacheItems(cacheKey, freshData as List<Any>)
        }
    } catch (e: Exception) {
        // Background refresh failures leave the existing cache untouched
    }
}
