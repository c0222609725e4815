/*
 * Keeps a fixed catalogue of free IPTV playlists and turns their M3U text into TVChannel lists,
 * with per-user switches and a health-check clock stored in one SharedPreferences file. The work
 * comes in stages: downloadPlaylist returns checked M3U text, parseChannels filters and tags the
 * entries of one playlist, deduplicateChannels folds repeated entries together, and
 * updateMemoryIndices publishes a list into volatile in-memory fields and country and category
 * maps that getChannelsByCountry reads. The suspend entry points only switch to Dispatchers.IO
 * before calling their loaders, so callers on the main thread do not block. Every preference write
 * copies the stored string set, changes the copy and writes it back whole.
 */
package com.example.playertv.data.iptv

import android.content.Context
import androidx.core.content.edit
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FreeTvRepository {
    /**
     * The disabled channels, the disabled sources and the last health-check time all live in this
     * one private preferences file, under the keys that follow.
     */
    private const val PREFS_NAME = "free_tv_health_prefs"
    private const val LAST_CHECK_KEY = "last_health_check_timestamp"
    private const val DISABLED_CHANNELS_KEY = "disabled_channel_urls"
    private const val DISABLED_SOURCES_KEY = "disabled_source_ids"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, the gap that must pass before shouldRunHealthCheck
     * answers true again.
     */
    private const val SIX_HOURS_MS = 6L * 60 * 60 * 1000L
    private const val WORLDWIDE_ID = "worldwide_tv"
    /**
     * A desktop browser identity, sent with every playlist download in place of the default
     * HttpURLConnection agent.
     */
    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"

    // In-memory caches and lookup indices
    @Volatile
    internal var cachedChannelsMemory: List<TVChannel>? = null
    @Volatile
    internal var cachedLiveSubscriptionMemory: List<TVChannel>? = null
    @Volatile
    internal var cachedPublicVodMemory: Pair<List<SourcedIptvItem>, List<SourcedIptvItem>>? = null
    /**
     * Maps a lowercase country code produced by normalizeCountryInfo to its channels;
     * updateMemoryIndices replaces it whole and never edits it in place.
     */
    @Volatile
    private var cachedCountryMap: Map<String, List<TVChannel>> = emptyMap()
    /**
     * Keyed by lowercase category name, with channels that have a blank or null category filed
     * under "general".
     */
    @Volatile
    private var cachedCategoryMap: Map<String, List<TVChannel>> = emptyMap()
    @Volatile
    internal var isRefreshing: Boolean = false

    /**
     * A source counts as enabled unless its id is in the stored disabled set, so unknown ids and a
     * fresh install are always enabled.
     */
    fun isSourceEnabled(context: Context, sourceId: String): Boolean {
        val disabledSources = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(DISABLED_SOURCES_KEY, emptySet())
            .orEmpty()
        return sourceId !in disabledSources
    }

    fun setSourceEnabled(context: Context, sourceId: String, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The set returned by getStringSet must not be modified, so it is copied into a new
        // mutable set before the change and then stored whole.
        val current = prefs.getStringSet(DISABLED_SOURCES_KEY, emptySet())
            .orEmpty()
            .toMutableSet()
        // Adding an id that is already there or removing one that is absent leaves the set as it
        // was, so repeating a call changes nothing.
        if (enabled) current.remove(sourceId) else current.add(sourceId)
        prefs.edit { putStringSet(DISABLED_SOURCES_KEY, current) }
    }


    /**
     * A fixed list of remote playlists in display order. Several entries share a section such
     * as "fast", so only the id tells two entries apart.
     */
    val FREE_PLAYLISTS = listOf(
        FreeTvPlaylist(
            id = "nexonic_all",
            name = "🌐 Nexonic All Channels",
            icon = "🌐",
            url = "https://nexonic-technologies.github.io/nexonic-iptv/playlists/all.m3u",
            section = "nexonic"
        ),
        FreeTvPlaylist(
            id = "nexonic_verified",
            name = "⭐ Nexonic Verified Channels",
            icon = "⭐",
            url = "https://nexonic-technologies.github.io/nexonic-iptv/playlists/verified.m3u",
            section = "nexonic"
        ),
        FreeTvPlaylist(
            id = "all_worldwide",
            name = "🌍 IPTV-org Worldwide All",
            icon = "🌍",
            url = "https://iptv-org.github.io/iptv/index.m3u",
            section = "worldwide"
        ),
        FreeTvPlaylist(
            id = "freetv_open_repo",
            name = "📺 Free-TV Open Repository",
            icon = "📺",
            url = "https://raw.githubusercontent.com/Free-TV/IPTV/master/playlist.m3u8",
            section = "open_repo"
        ),
        FreeTvPlaylist(
            id = "freecasthub_public",
            name = "🪐 FreeCastHub Public IPTV",
            icon = "🪐",
            url = "https://raw.githubusercontent.com/freecasthub/public-iptv/main/playlist.m3u",
            section = "fast"
        ),
        FreeTvPlaylist(
            id = "legal_free_iptv",
            name = "⚖️ Legal Free IPTV",
            icon = "⚖️",
            url = "https://curator-a.example/legalFreeIPTVplaylist/playlist.m3u",
            section = "legal"
        ),
        FreeTvPlaylist(
            id = "arabic_channels",
            name = "🌙 Arabic Channels (القنوات العربية)",
            icon = "🌙",
            url = "https://iptv-org.github.io/iptv/languages/ara.m3u",
            section = "arabic"
        ),
        FreeTvPlaylist(
            id = "english_channels",
            name = "🇬🇧 English Channels (القنوات الإنجليزية)",
            icon = "🇬🇧",
            url = "https://iptv-org.github.io/iptv/languages/eng.m3u",
            section = "english"
        ),
        FreeTvPlaylist(
            id = "french_channels",
            name = "🇫🇷 French Channels (القنوات الفرنسية)",
            icon = "🇫🇷",
            url = "https://iptv-org.github.io/iptv/languages/fra.m3u",
            section = "french"
        ),
        FreeTvPlaylist(
            id = "spanish_channels",
            name = "🇪🇸 Spanish Channels (القنوات الإسبانية)",
            icon = "🇪🇸",
            url = "https://iptv-org.github.io/iptv/languages/spa.m3u",
            section = "spanish"
        ),
        FreeTvPlaylist(
            id = "german_channels",
            name = "🇩🇪 German Channels (القنوات الألمانية)",
            icon = "🇩🇪",
            url = "https://iptv-org.github.io/iptv/languages/deu.m3u",
            section = "german"
        ),
        FreeTvPlaylist(
            id = "italian_channels",
            name = "🇮🇹 Italian Channels (القنوات الإيطالية)",
            icon = "🇮🇹",
            url = "https://iptv-org.github.io/iptv/languages/ita.m3u",
            section = "italian"
        ),
        FreeTvPlaylist(
            id = "sports_channels",
            name = "⚽ Sports Channels (القنوات الرياضية)",
            icon = "⚽",
            url = "https://iptv-org.github.io/iptv/categories/sports.m3u",
            section = "sports"
        ),
        FreeTvPlaylist(
            id = "news_channels",
            name = "📰 News & Events (الأخبار والأنباء)",
            icon = "📰",
            url = "https://iptv-org.github.io/iptv/categories/news.m3u",
            section = "news"
        ),
        FreeTvPlaylist(
            id = "movies_channels",
            name = "🎬 Movies & Cinema (الأفلام والسينما)",
            icon = "🎬",
            url = "https://iptv-org.github.io/iptv/categories/movies.m3u",
            section = "movies"
        ),
        FreeTvPlaylist(
            id = "entertainment_channels",
            name = "🎭 Entertainment & Shows (الترفيه والمسلسلات)",
            icon = "🎭",
            url = "https://iptv-org.github.io/iptv/categories/entertainment.m3u",
            section = "entertainment"
        ),
        FreeTvPlaylist(
            id = "documentary_channels",
            name = "📜 Documentaries & Science (الوثائقيات والعلوم)",
            icon = "📜",
            url = "https://iptv-org.github.io/iptv/categories/documentary.m3u",
            section = "documentary"
        ),
        FreeTvPlaylist(
            id = "kids_channels",
            name = "👶 Kids & Animation (الأطفال والرسوم المتحركة)",
            icon = "👶",
            url = "https://iptv-org.github.io/iptv/categories/animation.m3u",
            section = "kids"
        ),
        FreeTvPlaylist(
            id = "music_channels",
            name = "🎵 Music & Live Concerts (الموسيقى والحفلات)",
            icon = "🎵",
            url = "https://iptv-org.github.io/iptv/categories/music.m3u",
            section = "music"
        ),
        FreeTvPlaylist(
            id = "weather_channels",
            name = "🌤️ Weather & Climate (الطقس والمناخ)",
            icon = "🌤️",
            url = "https://iptv-org.github.io/iptv/categories/weather.m3u",
            section = "weather"
        ),
        FreeTvPlaylist(
            id = "best_channels",
            name = "⭐ Top Curated Channels (أفضل القنوات المختارة)",
            icon = "⭐",
            url = "https://curator-b.example/iptv/playlists/best.m3u",
            section = "best"
        ),
        FreeTvPlaylist(
            id = "samsung_tv_plus",
            name = "📺 Samsung TV Plus Open Channels (قنوات سامسونج TV)",
            icon = "📺",
            url = "https://curator-c.example/SamsungTVPlus/all.m3u8",
            section = "fast"
        ),
        FreeTvPlaylist(
            id = "pluto_tv_open",
            name = "🪐 Pluto TV Open Channels (قنوات بلوتو TV)",
            icon = "🪐",
            url = "https://curator-c.example/PlutoTV/all.m3u8",
            section = "fast"
        ),
        FreeTvPlaylist(
            id = "open_pvr_broadcasters",
            name = "📡 Public Broadcaster Streams (القنوات التلفزيونية العامة)",
            icon = "📡",
            url = "https://curator-c.example/PVR/all.m3u8",
            section = "broadcasters"
        )
    )

    val worldwidePlaylist = FreeTvPlaylist(
        id = WORLDWIDE_ID,
        name = "Worldwide Free TV",
        icon = "🌍",
        url = "local://free_worldwide_tv.m3u",
        section = "worldwide"
    )

    /**
     * Returns the whole catalogue whatever section is passed.
     */
    fun playlistsForSection(section: String): List<FreeTvPlaylist> {
        return FREE_PLAYLISTS
    }

    /**
     * Maps each letter to its Unicode regional indicator, offset 0x1F1E6 from 'A', and joins the
     * two into a flag. For "fr", 'F' gives 0x1F1E6 + 5 = 0x1F1EB and 'R' gives 0x1F1E6 + 17 =
     * 0x1F1F7. Any input that is not two characters after trimming, such as "UNKNOWN", returns the
     * globe.
     */
    fun countryCodeToEmoji(code: String): String {
        val clean = code.trim().uppercase()
        if (clean.length != 2) return "🌐"
        val firstCp = clean.codePointAt(0) - 'A'.code + 0x1F1E6
        val secondCp = clean.codePointAt(1) - 'A'.code + 0x1F1E6
        return String(Character.toChars(firstCp)) + String(Character.toChars(secondCp))
    }

    /**
     * Returns a pair of an upper-case code and a bilingual display label, used both to build the
     * country index and to look it up.
     */
    fun normalizeCountryInfo(rawCountry: String?, rawGroup: String?): Pair<String, String> {
        // The country value wins over the group title, and blank strings count as absent; when
        // both are missing the pair is ("UNKNOWN", "Unknown / غير محدد").
        val candidate = rawCountry?.trim()?.takeIf { it.isNotBlank() } ?: rawGroup?.trim()?.takeIf { it.isNotBlank() }
        if (candidate.isNullOrBlank()) return Pair("UNKNOWN", "Unknown / غير محدد")
        val lower = candidate.lowercase()

        // The first matching branch wins. Most tests are substring checks on the lowercased text,
        // so "Saudi Arabia" reaches the saudi branch and gives ("SA", "Saudi Arabia / السعودية"),
        // while the bare two-letter codes must match exactly.
        return when {
            lower.contains("egypt") || lower == "eg" -> Pair("EG", "Egypt / مصر")
            lower.contains("saudi") || lower == "sa" -> Pair("SA", "Saudi Arabia / السعودية")
            lower.contains("algeria") || lower == "dz" -> Pair("DZ", "Algeria / الجزائر")
            lower.contains("morocco") || lower == "ma" -> Pair("MA", "Morocco / المغرب")
            lower.contains("tunisia") || lower == "tn" -> Pair("TN", "Tunisia / تونس")
            lower.contains("iraq") || lower == "iq" -> Pair("IQ", "Iraq / العراق")
            lower.contains("lebanon") || lower == "lb" -> Pair("LB", "Lebanon / لبنان")
            lower.contains("jordan") || lower == "jo" -> Pair("JO", "Jordan / الأردن")
            lower.contains("uae") || lower.contains("emirates") || lower == "ae" -> Pair("AE", "UAE / الإمارات")
            lower.contains("qatar") || lower == "qa" -> Pair("QA", "Qatar / قطر")
            lower.contains("kuwait") || lower == "kw" -> Pair("KW", "Kuwait / الكويت")
            lower.contains("palestine") || lower == "ps" -> Pair("PS", "Palestine / فلسطين")
            lower.contains("syria") || lower == "sy" -> Pair("SY", "Syria / سوريا")
            lower.contains("sudan") || lower == "sd" -> Pair("SD", "Sudan / السودان")
            lower.contains("yemen") || lower == "ye" -> Pair("YE", "Yemen / اليمن")
            lower.contains("france") || lower == "fr" -> Pair("FR", "France / فرنسا")
            lower.contains("germany") || lower == "de" -> Pair("DE", "Germany / ألمانيا")
            lower.contains("italy") || lower == "it" -> Pair("IT", "Italy / إيطاليا")
            lower.contains("spain") || lower == "es" -> Pair("ES", "Spain / إسبانيا")
            Regex("\\buk\\b").containsMatchIn(lower) || lower.contains("united kingdom") || lower == "gb" -> Pair("GB", "UK / المملكة المتحدة")
            Regex("\\busa\\b").containsMatchIn(lower) || lower.contains("united states") || lower == "us" -> Pair("US", "USA / أمريكا")
            lower.contains("canada") || lower == "ca" -> Pair("CA", "Canada / كندا")
            lower.contains("turkey") || lower == "tr" -> Pair("TR", "Turkey / تركيا")
            lower.contains("russia") || lower == "ru" -> Pair("RU", "Russia / روسيا")
            lower.contains("brazil") || lower == "br" -> Pair("BR", "Brazil / البرازيل")
            lower.contains("argentina") || lower == "ar" -> Pair("AR", "Argentina / الأرجنتين")
            lower.contains("india") || lower == "in" -> Pair("IN", "India / الهند")
            lower.contains("china") || lower == "cn" -> Pair("CN", "China / الصين")
            lower.contains("japan") || lower == "jp" -> Pair("JP", "Japan / اليابان")
            lower.contains("australia") || lower == "au" -> Pair("AU", "Australia / أستراليا")
            // Unlisted two-letter values become their own code and label, so "pt" gives ("PT",
            // "PT"). Any other text is upper-cased for the code and kept as the label, so
            // "Portugal" gives ("PORTUGAL", "Portugal").
            candidate.length == 2 -> {
                val code = candidate.uppercase()
                Pair(code, code)
            }
            else -> Pair(candidate.uppercase(), candidate)
        }
    }

    fun getAvailableCountries(context: Context): List<String> {
        return try {
            // Lists the country playlist files bundled in the assets and drops their extension, so
            // "Morocco.m3u" becomes "Morocco", and sorts the names.
            val assetsFiles = context.assets.list("TVPlaylists/countries") ?: emptyArray()
            assetsFiles
                .filter { it.endsWith(".m3u", ignoreCase = true) }
                .map { it.removeSuffix(".m3u").removeSuffix(".M3U") }
                .sorted()
        } catch (e: Exception) {
            // The fixed list is used only when listing throws. A listing that holds no .m3u files
            // returns an empty list instead.
            listOf("Morocco", "France", "USA", "Saudi-Arabia", "Egypt", "Algeria", "Tunisia", "UAE", "Spain", "Italy", "UK", "Germany")
        }
    }

    fun getAvailableCategories(context: Context): List<String> {
        return try {
            // Works like getAvailableCountries on the categories folder, and has its own fixed
            // list for the case where listing throws.
            val assetsFiles = context.assets.list("TVPlaylists/categories") ?: emptyArray()
            assetsFiles
                .filter { it.endsWith(".m3u", ignoreCase = true) }
                .map { it.removeSuffix(".m3u").removeSuffix(".M3U") }
                .sorted()
        } catch (e: Exception) {
            listOf("Sports", "Movies", "Series", "News", "Kids", "Entertainment", "Documentary", "Music", "Religious")
        }
    }

    /**
     * A name is flagged when it carries one of the circled or bracketed S and G markers, or when
     * it names one of the listed brands anywhere in the lowercased text. "AXN Spin" matches
     * through "axn ", and a name ending in " AXN" matches through the endsWith test.
     */
    fun isPaidSubscriptionChannel(name: String): Boolean {
        return name.contains("Ⓢ") || name.contains("Ⓖ") || name.contains("(S)") || name.contains("(G)") ||
               name.lowercase().let { lower ->
                   lower.contains("canal+") ||
                   lower.contains("eleven sports") ||
                   lower.contains("axn ") ||
                   lower.endsWith(" axn") ||
                   lower.contains("polsat viasat") ||
                   lower.contains("filmbox") ||
                   lower.contains("fightbox") ||
                   lower.contains("disney xd") ||
                   lower.contains("fox (poland)")
               }
    }

    /**
     * Moves loadCountryChannels onto Dispatchers.IO so the loading does not run on the caller's
     * thread; loadCategoryPlaylist below does the same for categories.
     */
    suspend fun loadCountryPlaylist(context: Context, countryName: String): List<TVChannel> = withContext(Dispatchers.IO) {
        loadCountryChannels(countryName, context)
    }

    suspend fun loadCategoryPlaylist(context: Context, categoryName: String): List<TVChannel> = withContext(Dispatchers.IO) {
        loadCategoryChannels(categoryName, context)
    }

    fun getChannelsByCountry(countryCode: String): List<TVChannel> {
        // A blank code returns the whole cached list, or an empty list when nothing has been
        // loaded yet.
        if (countryCode.isBlank()) return cachedChannelsMemory ?: emptyList()
        val key = countryCode.trim().lowercase()
        // The key is lowercased to match the index. When the key is missing from the map, every
        // cached channel is normalized again and compared, which costs a full scan.
        return cachedCountryMap[key] ?: (cachedChannelsMemory ?: emptyList()).filter {
            normalizeCountryInfo(it.country, it.groupTitle).first.lowercase() == key
        }
    }

    /**
     * Runs loadPublicVodDefaults on Dispatchers.IO and returns its pair of item lists unchanged.
     */
    suspend fun loadDefaultPublicVod(context: Context): Pair<List<SourcedIptvItem>, List<SourcedIptvItem>> = withContext(Dispatchers.IO) {
        loadPublicVodDefaults(context)
    }

    /**
     * Rebuilds both indices from scratch in a single pass. Each channel goes into exactly one
     * country bucket and one category bucket, and keeps its order from the input list.
     */
    internal fun updateMemoryIndices(channels: List<TVChannel>) {
        cachedChannelsMemory = channels
        val countryIndices = HashMap<String, MutableList<TVChannel>>()
        val categoryIndices = HashMap<String, MutableList<TVChannel>>()

        for (channel in channels) {
            val cCode = normalizeCountryInfo(channel.country, channel.groupTitle).first.lowercase()
            countryIndices.getOrPut(cCode) { mutableListOf() }.add(channel)

            // A blank or null category name falls back to "General", and is stored under the
            // lowercased key "general".
            val cName = channel.categoryName?.trim()?.takeIf { it.isNotBlank() } ?: "General"
            val categoryKey = cName.lowercase()
            categoryIndices.getOrPut(categoryKey) { mutableListOf() }.add(channel)
        }
        // The new maps replace the old ones whole, so a reader always sees a complete map and
        // never one that is half built.
        cachedCountryMap = countryIndices
        cachedCategoryMap = categoryIndices
    }

    fun shouldRunHealthCheck(context: Context): Boolean {
        val lastCheck = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(LAST_CHECK_KEY, 0L)
        // A missing timestamp reads as 0, so the first call after install returns true. After that
        // the result is true only when more than 21,600,000 ms have passed since
        // markHealthCheckCompleted.
        return System.currentTimeMillis() - lastCheck > SIX_HOURS_MS
    }

    fun markHealthCheckCompleted(context: Context) {
        // Stores the current wall-clock time, which restarts the six-hour wait used by
        // shouldRunHealthCheck.
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit { putLong(LAST_CHECK_KEY, System.currentTimeMillis()) }
    }

    /**
     * Returns an empty set when nothing has been disabled; the url strings are compared exactly as
     * they were stored.
     */
    fun getDisabledChannelUrls(context: Context): Set<String> =
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(DISABLED_CHANNELS_KEY, emptySet())
            .orEmpty()

    fun setChannelDisabled(context: Context, url: String, disabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The stored set is copied before it is changed, as in setSourceEnabled, and the whole set
        // is then written back.
        val disabledUrls = prefs.getStringSet(DISABLED_CHANNELS_KEY, emptySet())
            .orEmpty()
            .toMutableSet()
        if (disabled) {
            disabledUrls.add(url)
        } else {
            disabledUrls.remove(url)
        }
        prefs.edit { putStringSet(DISABLED_CHANNELS_KEY, disabledUrls) }
    }

    /**
     * Runs loadCachedPlaylist on Dispatchers.IO, for the worldwide playlist unless another is
     * given; refresh below does the same with refreshPlaylistChannels.
     */
    suspend fun readCache(
        context: Context,
        playlist: FreeTvPlaylist = worldwidePlaylist
    ): List<TVChannel> = withContext(Dispatchers.IO) {
        context.loadCachedPlaylist(playlist)
    }

    suspend fun refresh(
        context: Context,
        playlist: FreeTvPlaylist = worldwidePlaylist
    ): List<TVChannel> = withContext(Dispatchers.IO) {
        refreshPlaylistChannels(context, playlist)
    }

    /**
     * Runs loadLiveSubscriptionCache on Dispatchers.IO and returns its list.
     */
    suspend fun readLiveSubscriptionCache(context: Context): List<TVChannel> = withContext(Dispatchers.IO) {
        context.loadLiveSubscriptionCache()
    }

    /**
     * Runs checkStreamAccessible on Dispatchers.IO and returns its answer.
     */
    suspend fun validateStreamAccessibility(channelUrl: String): Boolean = withContext(Dispatchers.IO) {
        checkStreamAccessible(channelUrl)
    }

    /**
     * Folds repeated entries into one channel while keeping the order of first appearance, since
     * LinkedHashMap keeps insertion order. Each new channel is stored under two keys, its
     * name-and-base key and its full lowercased url, so a later entry can match either key.
     */
    internal fun deduplicateChannels(channels: List<TVChannel>): List<TVChannel> {
        val urlMap = LinkedHashMap<String, TVChannel>()
        for (channel in channels) {
            // Lowercased for use as a key only; the stored channel keeps the url it arrived with.
            val url = channel.url.trim().lowercase()
            // Keeps only Latin letters and digits. "AL-Jazeera" and "Al Jazeera" both become
            // "aljazeera", and a name written only in Arabic becomes empty, so its key then
            // depends on the url alone.
            val cleanName = channel.name.trim().lowercase().replace(Regex("[^a-z0-9]"), "")

            // Stream address without query string or fragment
            val sanitizedUrl = url
                .substringBefore("?")
                .substringBefore("#")

            // Same normalized name on the same stream base counts as one channel
            val stableIdentityKey = "${cleanName}_$sanitizedUrl"

            val key = when {
                urlMap.containsKey(stableIdentityKey) -> stableIdentityKey
                urlMap.containsKey(url) -> url
                else -> stableIdentityKey
            }

            // On a match the stored value is replaced by the merged channel, so fields already
            // filled in stay and blank ones are taken from the newcomer.
            val existing = urlMap[key]
            if (existing != null) {
                val merged = mergeChannelMetadata(existing, channel)
                // Every key that held the existing channel now holds the merged one
                urlMap.replaceAll { _, stored -> if (stored === existing) merged else stored }
            } else {
                // The first entry for an identity is stored under both keys, so the same object
                // appears twice among the map's values.
                urlMap[stableIdentityKey] = channel
                urlMap[url] = channel
            }
        }
        // Each channel is stored under several keys; keep one entry per url
        val distinctSet = HashSet<String>()
        val result = mutableListOf<TVChannel>()
        // Walks the values in insertion order and keeps the first channel for each exact, not
        // lowercased, url, which drops the second reference that every channel has in the map.
        for (channel in urlMap.values) {
            if (distinctSet.add(channel.url)) {
                result.add(channel)
            }
        }
        return result
    }

    /**
     * Merges two entries of the same channel, preferring an HTTPS url and
     * filling blank metadata of [existing] from [candidate].
     */
    private fun mergeChannelMetadata(existing: TVChannel, candidate: TVChannel): TVChannel {
        // Prefer the HTTPS url when the existing entry is plain HTTP
        val finalUrl = when {
            existing.url.startsWith("http://", ignoreCase = true) && candidate.url.startsWith("https://", ignoreCase = true) -> candidate.url
            else -> existing.url
        }

        // Each text field keeps the existing value when it is not blank, otherwise takes the
        // candidate's value when that is not blank, otherwise becomes null. A blank logo merged
        // with a candidate's "x.png" gives "x.png", and verifiedAt takes the later of the two
        // times.
        return existing.copy(
            url = finalUrl,
            logo = existing.logo?.takeIf { it.isNotBlank() } ?: candidate.logo?.takeIf { it.isNotBlank() },
            categoryName = existing.categoryName?.takeIf { it.isNotBlank() } ?: candidate.categoryName?.takeIf { it.isNotBlank() },
            country = existing.country?.takeIf { it.isNotBlank() } ?: candidate.country?.takeIf { it.isNotBlank() },
            language = existing.language?.takeIf { it.isNotBlank() } ?: candidate.language?.takeIf { it.isNotBlank() },
            groupTitle = existing.groupTitle?.takeIf { it.isNotBlank() } ?: candidate.groupTitle?.takeIf { it.isNotBlank() },
            tvgId = existing.tvgId?.takeIf { it.isNotBlank() } ?: candidate.tvgId?.takeIf { it.isNotBlank() },
            tvgName = existing.tvgName?.takeIf { it.isNotBlank() } ?: candidate.tvgName?.takeIf { it.isNotBlank() },
            description = existing.description?.takeIf { it.isNotBlank() } ?: candidate.description?.takeIf { it.isNotBlank() },
            playlistName = existing.playlistName?.takeIf { it.isNotBlank() } ?: candidate.playlistName?.takeIf { it.isNotBlank() },
            sourceUrl = existing.sourceUrl?.takeIf { it.isNotBlank() } ?: candidate.sourceUrl?.takeIf { it.isNotBlank() },
            verifiedAt = Math.max(existing.verifiedAt, candidate.verifiedAt)
        )
    }
    /**
     * Turns the M3U text of one playlist into channels tagged with that playlist. Unless allowPaid
     * is set, entries that isPaidSubscriptionChannel flags are dropped.
     */
    internal fun parseChannels(
        content: String,
        playlist: FreeTvPlaylist,
        allowPaid: Boolean = false
    ): List<TVChannel> {
        // Duplicates are removed within this one call only, by the exact trimmed url and with case
        // counted, so two playlists can still yield the same url.
        val uniqueUrls = HashSet<String>()
        return M3UParser.parse(
            content = content,
            playlistName = playlist.name,
            country = playlist.country,
            language = playlist.language,
            sourceUrl = playlist.url,
        ).mapNotNull { parsed ->
            val url = parsed.url.trim()
            // Keeps only http and https urls that are at least 10 characters long; any other
            // scheme or a shorter string drops the entry.
            if (
                !(url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) ||
                url.length < 10
            ) {
                return@mapNotNull null
            }
            if (!allowPaid && isPaidSubscriptionChannel(parsed.name)) return@mapNotNull null
            // Of several entries with the same url, the first one in the file wins and the rest
            // are dropped.
            if (!uniqueUrls.add(url)) return@mapNotNull null

            // The playlist id is the sourceId and the url doubles as itemId. A blank category falls
            // back to the playlist name, a missing sourceUrl falls back to the playlist url, and
            // verifiedAt is set to the time of parsing.
            parsed.copy(
                name = if (allowPaid) parsed.name else parsed.name.removeSuffix(" Ⓢ").removeSuffix(" Ⓖ").removeSuffix(" (S)").removeSuffix(" (G)").trim(),
                url = url,
                sourceId = playlist.id,
                itemId = url,
                categoryName = parsed.categoryName?.takeIf { it.isNotBlank() } ?: playlist.name,
                playlistName = playlist.name,
                sourceUrl = parsed.sourceUrl ?: playlist.url,
                verifiedAt = System.currentTimeMillis(),
            )
        }
    }

    internal suspend fun downloadPlaylist(url: String): String =
        NetworkEngine.executeWithRetry(2, 500L) {
            val resolvedUrl = if (url.startsWith("local://")) {
                val assetPath = url.removePrefix("local://")
                // The block given to .also runs while the message is being built, so the inner
                // debug line is logged before the outer one.
                android.util.Log.d(
                    "FreeTvRepository",
                    "LOADING LOCAL ASSET: Converting local scheme reference to full path: $assetPath".also {
                        android.util.Log.d("FreeTvRepository", "URL Path Debug: Proxying local scheme locally.")
                    }
                )
                "file:///android_asset/$assetPath"
            } else url

            val connection = (URL(resolvedUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "application/vnd.apple.mpegurl,text/plain,*/*")
                // It may take up to 15 s to connect and up to 30 s between reads before the call
                // throws.
                connectTimeout = 15_000
                readTimeout = 30_000
                android.util.Log.d(
                    "FreeTvRepository",
                    "Preparing to open URL connection for playlist download: $resolvedUrl".also {
                        android.util.Log.d("FreeTvRepository", "URL Path Debug: Connecting to $url")
                    }
                )
            }

            try {
                val statusCode = connection.responseCode
                val isSuccess = statusCode in 200..299
                if (!isSuccess) {
                    android.util.Log.e(
                        "FreeTvRepository",
                        "Playlist download failed or file not found (Status Code: $statusCode) for URL: $resolvedUrl".also {
                            android.util.Log.d("FreeTvRepository", "URL Path Debug: GET connection status code $statusCode for $url")
                        }
                    )
                    if (url.startsWith("local://")) {
                        throw IllegalStateException("M3U file not found in assets. Please verify the playlist file exists at assets/$resolvedUrl")
                    }
                    throw IllegalStateException("M3U file not found or unavailable at remote endpoint. HTTP error $statusCode for $resolvedUrl")
                }

                // The stream is closed by use and the connection is disconnected in finally, on
                // success and on failure alike.
                BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                    val text = reader.readText().removePrefix("\uFEFF")
                    android.util.Log.d(
                        "FreeTvRepository",
                        "Successfully downloaded playlist from $resolvedUrl with status code $statusCode and ${text.length} characters."
                    )
                    // Text without the header is rejected here, so parseChannels never receives it
                    // from this method.
                    if (!isValidM3U(text)) {
                        throw IllegalStateException("Playlist malformed. Content does not start with valid #EXTM3U header from $resolvedUrl")
                    }
                    text
                }
            } finally {
                connection.disconnect()
            }
        }

    /**
     * Leading whitespace is skipped and case is ignored, so "  #extm3u" passes, while an empty
     * string or an HTML error page fails.
     */
    internal fun isValidM3U(content: String): Boolean {
        return content.trimStart().startsWith("#EXTM3U", ignoreCase = true)
    }
}
