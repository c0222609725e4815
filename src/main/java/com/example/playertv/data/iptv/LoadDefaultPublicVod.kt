package com.example.playertv.data.iptv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads public VOD movies and series from the bundled asset playlists, cached in memory after the first load.
 */
suspend fun loadPublicVodDefaults(context: Context): Pair<List<SourcedIptvItem>, List<SourcedIptvItem>> =
    withContext(Dispatchers.IO) {
        // Once the cache holds a pair, it is returned as is and no asset is read again until that
        // field is set back to null.
        FreeTvRepository.cachedPublicVodMemory?.let { return@withContext it }

        // Both lists gather entries from every source in list order, before duplicates are removed
        // further down.
        val movies = ArrayList<SourcedIptvItem>()
        val series = ArrayList<SourcedIptvItem>()

        // Bundled asset playlists
        val movieSources = listOf(
            "TVPlaylists/countries/VOD MOVIES (EN).m3u",
            "TVPlaylists/categories/Movies.m3u",
            "TVPlaylists/countries/VOD ITALY.m3u"
        )

        val seriesSources = listOf(
            "TVPlaylists/categories/Series.m3u"
        )

        // Each movie asset is handled on its own: an exception on one path drops only that asset
        // and keeps items already added from earlier ones.
        for (assetPath in movieSources) {
            try {
                // The nested use calls close both the reader and the stream even when reading
                // throws.
                val data = context.assets.open(assetPath).use { inputStream ->
                    inputStream.bufferedReader().use { it.readText() }
                }
                val playlist = FreeTvPlaylist(
                    id = "public_vod",
                    name = "Public VOD",
                    icon = "🎬",
                    url = "local://$assetPath",
                    section = "movies"
                )
                val items = FreeTvRepository.parseChannels(data, playlist)
                // The id counts on across assets, so no two movies share one. A missing
                // categoryName or groupTitle falls back to "Movies", and the name loses either
                // suffix before trimming, so "Heat Ⓢ" becomes "Heat".
                items.forEach { item ->
                    movies.add(SourcedIptvItem(
                        sourceId = 0L,
                        item = IptvItem(
                            id = "pub_m_${movies.size}",
                            name = item.name.removeSuffix(" Ⓢ").removeSuffix(" Ⓖ").trim(),
                            streamUrl = item.url,
                            logo = item.logo,
                            categoryName = item.categoryName ?: "Movies",
                            groupTitle = item.groupTitle ?: "Movies",
                            contentType = IptvContentType.MOVIE,
                            posterUrl = item.logo,
                            backdropUrl = item.logo,
                            plot = "Featured high definition streaming title on Nova Stream.",
                            releaseYear = 2026,
                            rating = 8.5
                        )
                    ))
                }
            } catch (_: Exception) {
                // Missing or unreadable playlists are skipped
            }
        }

        // Series assets take the same read, parse and wrap path, but names are only trimmed, with
        // no suffixes removed.
        for (assetPath in seriesSources) {
            try {
                val data = context.assets.open(assetPath).use { inputStream ->
                    inputStream.bufferedReader().use { it.readText() }
                }
                val playlist = FreeTvPlaylist(
                    id = "public_series",
                    name = "Public Series",
                    icon = "📺",
                    url = "local://$assetPath",
                    section = "series"
                )
                val items = FreeTvRepository.parseChannels(data, playlist)
                items.forEachIndexed { index, item ->
                    series.add(SourcedIptvItem(
                        sourceId = 0L,
                        item = IptvItem(
                            id = "pub_s_$index",
                            name = item.name.trim(),
                            streamUrl = item.url,
                            logo = item.logo,
                            categoryName = item.categoryName ?: "Series",
                            groupTitle = item.groupTitle ?: "Series",
                            contentType = IptvContentType.SERIES,
                            posterUrl = item.logo,
                            backdropUrl = item.logo,
                            plot = "Featured TV series title available on Nova Stream.",
                            releaseYear = 2026,
                            rating = 8.8
                        )
                    ))
                }
            } catch (_: Exception) {
                // Missing or unreadable playlists are skipped
            }
        }

        // distinctBy keeps the first item for each exact, case-sensitive name, so an earlier
        // source wins. If "Heat" appears in the first and second movie playlists, the first one's
        // url and id survive.
        val distinctMovies = movies.distinctBy { it.item.name }
        val distinctSeries = series.distinctBy { it.item.name }

        val result = distinctMovies to distinctSeries
        // The pair is cached only after both lists are built, and an empty pair is cached too if
        // every asset failed.
        FreeTvRepository.cachedPublicVodMemory = result
        result
    }
