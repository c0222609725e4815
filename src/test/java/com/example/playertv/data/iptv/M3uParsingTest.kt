/*
 * The M3U rules of IptvService.parseM3u that the LIVE page rests on: #EXTINF attributes (quoted,
 * single-quoted, unquoted), the name after the first unquoted comma, group-title and #EXTGRP groups,
 * a leading byte order mark, and the live / movie / series classification.
 */
package com.example.playertv.data.iptv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class M3uParsingTest {
    /**
     * Four entries: the first has a comma inside the quoted group-title, so the name is read after
     * the later, unquoted comma. The second has only a single-quoted logo, with an #EXTGRP line
     * between its #EXTINF and its URL. The third carries year and genre attributes, and the
     * fourth's name ends in S02E05.
     */
    private val playlist = "\uFEFF#EXTM3U\n" +
        "#EXTINF:-1 tvg-id=\"news.fr\" tvg-name=\"News FR\" tvg-logo=\"http://img/news.png\" group-title=\"News, France\" tvg-country=FR,News One\n" +
        "http://host/live/u/p/1.ts\n" +
        "#EXTINF:-1 tvg-logo='http://img/s.png',Sport 2\n" +
        "#EXTGRP:Sports\n" +
        "http://host/live/u/p/2.m3u8\n" +
        "#EXTINF:-1 group-title=\"Movies\" year=\"2019\" genre=\"Drama, Crime\",A Film\n" +
        "http://host/movie/u/p/3.mp4\n" +
        "#EXTINF:-1 group-title=\"Shows\",My Show S02E05\n" +
        "http://host/series/u/p/4.mkv\n"

    @Test
    fun attributesGroupsAndKindsAreParsed() {
        // byteInputStream encodes the text as UTF-8, so the leading byte order mark reaches
        // parseM3u as bytes ahead of #EXTM3U.
        val items = IptvService().parseM3u(playlist.byteInputStream())
        assertEquals(4, items.size)

        val news = items[0]
        assertEquals("news.fr", news.id)
        assertEquals("News One", news.name)
        assertEquals("http://host/live/u/p/1.ts", news.streamUrl)
        assertEquals("http://img/news.png", news.logo)
        // The comma inside the quotes stays part of the value and does not start the name.
        assertEquals("News, France", news.groupTitle)
        assertEquals("News, France", news.categoryName)
        assertEquals("news.fr", news.tvgId)
        assertEquals("News FR", news.tvgName)
        // The unquoted tvg-country value stops at the comma that begins the name, giving "FR"
        // rather than "FR,News One".
        assertEquals("FR", news.country)
        assertEquals(IptvContentType.LIVE, news.contentType)

        val sport = items[1]
        assertEquals("Sport 2", sport.name)
        assertEquals("http://img/s.png", sport.logo)
        // With no group-title attribute, the #EXTGRP line gives the group.
        assertEquals("Sports", sport.groupTitle)
        assertEquals(IptvContentType.LIVE, sport.contentType)
        // No tvg-id attribute leaves tvgId null, not empty.
        assertNull(sport.tvgId)

        val film = items[2]
        // The entries differ both in their URL path (live, movie, series) and in their group, so
        // this test does not tell which of the two decides the kind.
        assertEquals(IptvContentType.MOVIE, film.contentType)
        assertEquals(2019, film.releaseYear)
        // "Drama, Crime" is split at the comma and each part is trimmed.
        assertEquals(listOf("Drama", "Crime"), film.genres)
        // Matches the suffix of the stream URL ending in .mp4.
        assertEquals("mp4", film.containerExtension)

        val episode = items[3]
        assertEquals(IptvContentType.SERIES, episode.contentType)
        // "My Show S02E05" yields series name "My Show", season 2 and episode 5, with the leading
        // zeros dropped.
        assertEquals("My Show", episode.seriesName)
        assertEquals(2, episode.seasonNumber)
        assertEquals(5, episode.episodeNumber)
    }
}
