/*
 * Talks to IPTV providers over HTTP and turns their replies into IptvItem, IptvSeriesDetails,
 * IptvCategory and XtreamAccountInfo values, either from an M3U playlist or from an Xtream-style
 * player_api.php panel. Every body the class downloads itself goes through request, which hands
 * requestBlock to NetworkEngine.executeWithRetry; requestBlock follows up to five redirects by
 * hand, and readBounded caps each body at 64 MiB. Xtream calls build their URL with
 * validateServerUrl and xtreamBase and parse the body with xtreamRequest or xtreamObjectRequest.
 * Each JSON object is then mapped through the JSONObject extension helpers, which try several
 * alternative key names on the object before a nested info object. The class holds no mutable
 * state; the companion object owns the limits, regexes and keyword and country tables that the
 * parsers share.
 */
package com.example.playertv.data.iptv

import android.util.Log
import com.example.playertv.util.ImageUrlSanitizer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Has no fields of its own, so each call works only on its arguments, its locals and the read-only
 * companion tables.
 */
class IptvService {
    // Performs a single GET request, following a bounded number of redirects.
    private suspend fun requestBlock(address: String): String {
        var url = URL(address)
        // The scheme is checked before any connection is opened, and the same check runs again for
        // every redirect target below.
        require(url.protocol.equals("http", ignoreCase = true) || url.protocol.equals("https", ignoreCase = true)) {
            "Unsupported URL: $address"
        }
        // Every URL fetched in this call is recorded, so a redirect back to an earlier hop fails.
        // For example, A to B to A stops on the second hop, even though only two of the five
        // allowed redirects were used.
        val visitedUrls = mutableSetOf<String>()
        var redirects = 0
        while (true) {
            // Cancellation is checked before each hop, so a cancelled coroutine stops between
            // redirects instead of opening another connection.
            currentCoroutineContext().ensureActive()
            visitedUrls.add(url.toString())
            val connection = url.openConnection() as HttpURLConnection
            // Automatic following is turned off so that the loop sees each 3xx itself and can
            // apply the scheme check, the hop limit and the loop detection.
            connection.instanceFollowRedirects = false
            // Both timeouts are TIMEOUT milliseconds and apply to each connection separately, so a
            // chain of redirects can take longer than that in total.
            connection.connectTimeout = TIMEOUT
            connection.readTimeout = TIMEOUT
            connection.setRequestProperty("User-Agent", USER_AGENT)
            try {
                // Reading responseCode sends the request. Only 301, 302 and 303 count as redirects
                // here, so a 307 or 308 falls through to the non-2xx error branch.
                val responseCode = connection.responseCode
                val isRedirect = responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                if (isRedirect) {
                    // A redirect without a Location header is reported as a plain server error
                    // that carries its status code.
                    val location = connection.getHeaderField("Location")
                        ?: throw IllegalStateException("Server error ($responseCode)")
                    // The two-argument URL constructor resolves a relative Location such as
                    // /next/path against the current URL and keeps an absolute one unchanged.
                    val nextUrl = URL(url, location)
                    require(nextUrl.protocol.equals("http", ignoreCase = true) || nextUrl.protocol.equals("https", ignoreCase = true)) {
                        "Unsupported URL: $nextUrl"
                    }
                    // The counter is raised before the check, so the sixth redirect in a chain
                    // fails with Too many redirects., and so does any return to a URL already
                    // visited.
                    redirects++
                    check(redirects <= MAX_REDIRECTS && nextUrl.toString() !in visitedUrls) { "Too many redirects." }
                    url = nextUrl
                    // continue still runs the finally block, so the redirecting hop's connection
                    // is disconnected before the next one opens.
                    continue
                }
                if (responseCode !in 200..299) {
                    // The error body is read under the same size cap and then cut to
                    // MAX_ERROR_LENGTH characters. The Server error (code) prefix is the text
                    // validateXtreamCredentials searches for to recognise 401 and 403.
                    val errorText = connection.errorStream?.let { readBounded(it) }.orEmpty()
                    throw IllegalStateException("Server error ($responseCode): ${errorText.take(MAX_ERROR_LENGTH)}")
                }
                // Only a 2xx body leaves the loop; readBounded closes the stream, and the finally
                // block then disconnects.
                return readBounded(connection.inputStream)
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Form encoding in UTF-8 turns a space into + and reserved characters such as & or = into
     * percent escapes, which is the form the query strings built by xtreamBase and xtreamUrl need.
     */
    private fun encode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }

    /**
     * A path segment must not use + for a space, so + is swapped for %20 after form encoding. A
     * literal + in the input was already escaped to %2B, so only spaces change; for example, my
     * user becomes my%20user.
     */
    private fun encodePath(value: String): String {
        return encode(value).replace("+", "%20")
    }

    private fun validateServerUrl(value: String): String {
        var cleanValue = value.trim().trimEnd('/')
        require(cleanValue.isNotBlank()) { "Server address is empty." }
        
        // Strip known endpoint suffixes so only the server base remains.
        if (cleanValue.contains("/player_api.php")) {
            // Only the first matching suffix is stripped, and everything after it, including any
            // query string, is removed with it.
            cleanValue = cleanValue.substringBefore("/player_api.php")
        } else if (cleanValue.contains("/get.php")) {
            cleanValue = cleanValue.substringBefore("/get.php")
        }

        if (!cleanValue.startsWith("http://", ignoreCase = true) && !cleanValue.startsWith("https://", ignoreCase = true)) {
            cleanValue = "http://$cleanValue"
        }
        // Trailing slashes are trimmed again after the suffix cut, so the base never ends in / and
        // the paths callers append, which start with /, never produce a double slash.
        cleanValue = cleanValue.trimEnd('/')
        // URL throws MalformedURLException for text it cannot parse. The host check below rejects
        // a form that parses but names no server.
        val parsedUrl = URL(cleanValue)
        require(parsedUrl.protocol.equals("http", ignoreCase = true) || parsedUrl.protocol.equals("https", ignoreCase = true)) {
            "Only HTTP and HTTPS addresses are supported."
        }
        require(parsedUrl.host.isNotBlank()) { "Invalid server address." }
        return cleanValue
    }

    private fun isSameHostAndPort(first: URL, second: URL): Boolean {
        return first.host.equals(second.host, ignoreCase = true) && first.portOrDefault() == second.portOrDefault()
    }

    private fun URL.portOrDefault(): Int = if (port != -1) port else defaultPort

    /**
     * Reads the whole stream into memory in READ_BUFFER_SIZE chunks and decodes it as UTF-8 only
     * at the end, so a multibyte character split across two chunks is still decoded correctly.
     */
    private suspend fun readBounded(input: InputStream, maxBytes: Long = MAX_RESPONSE_BYTES): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(READ_BUFFER_SIZE)
        var totalBytes = 0L
        input.use { stream ->
            while (true) {
                // Cancellation is checked after each chunk, so a cancelled download stops at the
                // next chunk boundary.
                currentCoroutineContext().ensureActive()
                val bytesRead = stream.read(buffer)
                if (bytesRead < 0) break
                // A zero-length read carries no data and is skipped without counting toward the
                // cap.
                if (bytesRead == 0) continue
                totalBytes += bytesRead
                // The cap is tested before the chunk is kept. A body of exactly maxBytes passes,
                // while one more byte throws IllegalStateException and discards what was read.
                check(totalBytes <= maxBytes) { "The server response is too large." }
                output.write(buffer, 0, bytesRead)
            }
        }
        return output.toString(Charsets.UTF_8.name())
    }

    /**
     * Every body this class downloads itself comes from here: requestBlock is passed as the block
     * to NetworkEngine.executeWithRetry with the arguments 2 and 400L.
     */
    private suspend fun request(address: String): String {
        return NetworkEngine.executeWithRetry(2, 400L) { requestBlock(address) }
    }


    /**
     * Checks a login by calling player_api.php with no action and reading the user_info object of
     * the reply. The result is an XtreamAccountInfo, or an IllegalStateException whose message is
     * meant for the user.
     */
    suspend fun validateXtreamCredentials(
        serverUrl: String,
        username: String,
        password: String
    ): XtreamAccountInfo {
        // Blank credentials are rejected with the same message as a refused login, before any
        // network call is made.
        if (username.isBlank()) throw IllegalArgumentException("Invalid Username or Password")
        if (password.isBlank()) throw IllegalArgumentException("Invalid Username or Password")
        
        // xtreamBase also validates the server address, so a bad address throws here as
        // IllegalArgumentException or MalformedURLException instead of becoming Server
        // Unavailable.
        val base = xtreamBase(serverUrl, username, password)
        
        val bodyRaw = try {
            request(base)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            val msg = e.message ?: ""
            // 401 and 403 are recognised only through the Server error (code) text built in
            // requestBlock. Any other failure, including timeouts, DNS errors and other status
            // codes, becomes Server Unavailable with the cause attached.
            if (msg.contains("Server error (403)") || msg.contains("Server error (401)")) {
                throw IllegalStateException("Invalid Username or Password", e)
            }
            throw IllegalStateException("Server Unavailable", e)
        }
        val json = try {
            // A body that is not a JSON object, such as an HTML page, is reported as a
            // verification failure rather than as a bad password.
            JSONObject(bodyRaw)
        } catch (e: org.json.JSONException) {
            throw IllegalStateException("Unable to verify subscription. Please try again.", e)
        }
        
        // A reply without user_info cannot confirm a login, so it is treated as a verification
        // failure.
        val userInfo = json.optJSONObject("user_info")
            ?: throw IllegalStateException("Unable to verify subscription. Please try again.")
            
        val authStatusValue = userInfo.opt("auth")
        // Panels send auth as a boolean, a number or a string, so all three forms are accepted.
        // true, 1 and "1" authenticate; false, 0, "0", a missing key and any other text fail.
        val isAuthenticated = when (authStatusValue) {
            is Boolean -> authStatusValue
            is Number -> authStatusValue.toInt() == 1
            else -> authStatusValue?.toString()?.trim() == "1"
        }
        if (!isAuthenticated) throw IllegalStateException("Invalid Username or Password")
        
        // optString gives an empty string for a missing key and the text null for a JSON null, so
        // both are turned into no status.
        val status = userInfo.optString("status").trim().takeIf { it.isNotBlank() && it != "null" }
        val statusLowercase = status?.lowercase()
        // Status is compared in lower case, so Expired and EXPIRED also fail. Any other value,
        // such as active, is passed to the result unchanged.
        when (statusLowercase) {
            "expired" -> throw IllegalStateException("Subscription Expired")
            "banned", "blocked", "inactive", "disabled" -> throw IllegalStateException("Subscription is disabled or inactive.")
        }
        
        // exp_date may be a number or a numeric string; opt followed by toString handles both, and
        // blank or null text becomes no expiry.
        val expDateRaw = userInfo.opt("exp_date")?.toString()?.trim()
            ?.takeIf { it.isNotBlank() && it != "null" }
        val expDateMillis = expDateRaw?.toLongOrNull()
        // The value is compared with the current time in whole seconds, so it is read as a Unix
        // timestamp in seconds, and a value at or before now fails as expired. Zero, negative and
        // non-numeric values skip this check.
        if (expDateMillis != null && expDateMillis > 0) {
            val currentTimeSeconds = System.currentTimeMillis() / 1000L
            if (expDateMillis <= currentTimeSeconds) {
                throw IllegalStateException("Subscription Expired")
            }
        }
        
        val account = userInfo.optString("username").takeIf { it.isNotBlank() && it != "null" }
        // A missing, non-numeric or zero exp_date marks the account as unlimited. A negative value
        // is neither unlimited nor expired.
        val isUnlimited = expDateMillis == null || expDateMillis == 0L
        
        return XtreamAccountInfo(
            username = account,
            status = status,
            expirationDate = expDateMillis,
            isUnlimited = isUnlimited
        )
    }

    /**
     * Takes the first standalone four-digit number from 1800 to 2199 in the text. Film (1999)
     * gives 1999, while 12019 gives null because the word boundaries do not match.
     */
    private fun normalizeYear(value: String?): Int? {
        if (value.isNullOrBlank()) return null
        return YEAR_REGEX.find(value)?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * Looks on the receiver first and only then on nested, trying the keys in the order given, so
     * a value on the outer object wins over one in the nested object.
     */
    private fun JSONObject.metadataString(vararg keys: String, nested: JSONObject? = null): String? {
        return stringValue(*keys) ?: nested?.stringValue(*keys)
    }

    private fun JSONObject.metadataYear(nested: JSONObject? = null): Int? {
        // A direct year outside 1800..2200 is ignored and the date fields are tried instead, so a
        // year of 0 does not block a year found in releasedate.
        val yearDirect = intValue("year", "release_year", "releaseYear") ?: nested?.intValue("year", "release_year", "releaseYear")
        if (yearDirect != null && yearDirect in 1800..2200) return yearDirect
        
        val dateRaw = metadataString(
            "releasedate", "release_date", "releaseDate", "first_air_date", "air_date",
            nested = nested
        )
        return normalizeYear(dateRaw)
    }

    /**
     * Only finite ratings from 0 to 10 are kept, and the first key that parses decides. A rating
     * of 85 on a 100-point scale therefore gives null instead of falling through to vote_average.
     */
    private fun JSONObject.metadataRating(nested: JSONObject? = null): Double? {
        val ratingVal = doubleValue("rating", "vote_average", "imdb_rating", "tmdb_rating", "score") ?: nested?.doubleValue("rating", "vote_average", "imdb_rating", "tmdb_rating", "score")
        if (ratingVal != null && ratingVal.isFinite() && ratingVal >= 0.0 && ratingVal <= 10.0) return ratingVal
        return null
    }

    /**
     * The first key that holds an integer decides; a negative count becomes null.
     */
    private fun JSONObject.metadataRatingCount(nested: JSONObject? = null): Int? {
        val count = intValue("rating_count", "vote_count", "votes") ?: nested?.intValue("rating_count", "vote_count", "votes")
        return count?.takeIf { it >= 0 }
    }

    /**
     * The nested object is used only when the outer one yields no genres at all. Duplicates are
     * dropped ignoring case and the first spelling is kept, so Drama, drama becomes Drama.
     */
    private fun JSONObject.metadataGenres(nested: JSONObject? = null): List<String> {
        val keys = arrayOf("genre", "genres", "category_name", "categories")
        val rawList = parseStringList(*keys).ifEmpty { 
            nested?.parseStringList(*keys) ?: emptyList() 
        }
        return rawList.distinctBy { it.lowercase() }
    }

    /**
     * Returns the list from the first key that yields at least one name. Arrays may hold strings
     * or objects with name, title or genre, objects are read by their values, and plain text is
     * split on comma, slash, pipe or semicolon, so "Action, Drama / Comedy" gives Action, Drama
     * and Comedy.
     */
    private fun JSONObject.parseStringList(vararg keys: String): List<String> {
        for (key in keys) {
            // Missing keys and JSON nulls are passed over so that the next alias can be tried.
            if (!has(key) || isNull(key)) continue
            val raw = opt(key)
            val list = when (raw) {
                is JSONArray -> (0 until raw.length()).mapNotNull { index ->
                    when (val item = raw.opt(index)) {
                        is JSONObject -> item.stringValue("name", "title", "genre")
                        else -> item?.toString()?.trim()?.takeIf { it.isNotBlank() && it != "null" }
                    }
                }
                is JSONObject -> {
                    // An object such as {"1":"Drama","2":{"name":"Crime"}} is read value by value,
                    // in the order keys() returns them, which gives Drama and Crime.
                    val list = mutableListOf<String>()
                    val objectKeys = raw.keys()
                    while (objectKeys.hasNext()) {
                        val item = raw.opt(objectKeys.next())
                        val text = if (item is JSONObject) item.stringValue("name", "title") else item?.toString()
                        if (!text.isNullOrBlank()) list.add(text.trim())
                    }
                    list
                }
                else -> raw?.toString()?.let { Regex("[,/|;]").split(it) }.orEmpty()
                    .let { splitValues -> 
                        if (splitValues.isNotEmpty()) splitValues.map { it.trim() } else listOf()
                    }.filter { it.isNotBlank() && it != "null" }
            }
            // A key that yields an empty list does not end the search; the next key is tried.
            if (list.isNotEmpty()) return list
        }
        return emptyList()
    }

    /**
     * Picks the first image key that is present, outer object first, and hands the raw value to
     * ImageUrlSanitizer.sanitize.
     */
    private fun JSONObject.metadataImage(vararg keys: String, nested: JSONObject? = null): String? {
        return ImageUrlSanitizer.sanitize(metadataString(*keys, nested = nested))
    }

    /**
     * Same as metadataImage, except that the cleaned server base is also passed to
     * ImageUrlSanitizer.sanitize.
     */
    private fun JSONObject.metadataImageWithServer(baseUrl: String?, vararg keys: String, nested: JSONObject? = null): String? {
        return ImageUrlSanitizer.sanitize(metadataString(*keys, nested = nested), baseUrl)
    }

    private fun JSONObject.metadataBackdrop(nested: JSONObject? = null): String? {
        metadataImage(
            "backdrop_path", "backdrop", "backdrop_url", "background", "fanart",
            nested = nested
        )?.let { return it }
        
        // Outer arrays come before nested ones in this list, so an outer backdrop wins over a
        // nested one.
        val arrays = listOfNotNull(
            optJSONArray("backdrop_path"),
            optJSONArray("backdrops"),
            nested?.optJSONArray("backdrop_path"),
            nested?.optJSONArray("backdrops")
        )
        for (array in arrays) {
            for (index in 0 until array.length()) {
                val item = array.opt(index)
                val raw = when (item) {
                    is JSONObject -> item.stringValue("url", "file_path", "image")
                    else -> item?.toString()
                }
                if (!raw.isNullOrBlank() && (raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true))) {
                    return raw
                }
            }
        }
        return null
    }

    private fun JSONObject.metadataProductionCountry(nested: JSONObject? = null): String? {
        // Returns the first present value as text, looking on the outer object before the nested
        // one.
        return metadataString("production_country", "production_countries", "country_name", "country", nested = nested)
    }

    /**
     * Text duration fields win. A count of seconds is formatted only when none of them exists, and
     * outer seconds are used before nested seconds.
     */
    private fun JSONObject.metadataDuration(nested: JSONObject? = null): String? {
        return metadataString("duration", "duration_text", "runtime", nested = nested)
            ?: durationFromSeconds(intValue("duration_secs", "duration_seconds", "runtime_seconds"))
            ?: durationFromSeconds(nested?.intValue("duration_secs", "duration_seconds", "runtime_seconds"))
    }

    /**
     * Formats a positive number of seconds: 3725 gives 1h 2m, 125 gives 2m, and 45, which is under
     * a minute, is returned as the bare number 45. Null, zero and negative values give null, so
     * the caller's chain moves on to the next source.
     */
    private fun durationFromSeconds(seconds: Int?): String? {
        if (seconds == null || seconds <= 0) return null
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        return when {
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m"
            else -> "$seconds"
        }
    }

    /**
     * Builds a lookup key: NFD splits accents from their letters, the marks are removed, & becomes
     * and, and every other run of non-alphanumeric characters becomes one space. For example, Côte
     * d'Ivoire gives cote d ivoire, which matches COUNTRY_ALIASES.
     */
    private fun normalizeCountryText(value: String): String {
        return Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
            .replace(COUNTRY_MARKS_REGEX, "")
            .lowercase()
            .replace("&", "and")
            .replace(COUNTRY_NON_ALPHANUMERIC_REGEX, " ")
            .trim()
            .replace(MULTIPLE_SPACES_REGEX, " ")
    }

    /**
     * Guesses a country from a category name. It takes the text after the first separator found,
     * checking |, :, - and / in that order, so AR | France gives France, and Sports - UK gives UK,
     * which the alias table maps to United Kingdom.
     */
    private fun recognizedCountryFromCategory(categoryName: String?): String? {
        if (categoryName.isNullOrBlank()) return null
        // The name is split on every occurrence of the chosen separator and the last piece is
        // kept, so A | B | C gives C. A name with no separator is used whole.
        val candidate = categoryName.trim().let { value ->
            listOf("|", ":", "-", "/").firstOrNull { separator -> value.contains(separator) }
                ?.let { separator -> value.split(separator).map { it.trim() }.lastOrNull().orEmpty() }
                ?: value
        }
        val normalized = normalizeCountryText(candidate)
        // Aliases are tried before ISO English names. After that, a two-letter upper-case ISO code
        // such as FR becomes its English name, France; a lower-case fr matches none of these steps
        // and gives null.
        COUNTRY_ALIASES[normalized]?.let { return it }
        ISO_COUNTRIES[normalized]?.let { return it }
        return if (candidate.matches(Regex("[A-Z]{2}")) && candidate in ISO_COUNTRY_CODES) {
            Locale("", candidate).getDisplayCountry(Locale.ENGLISH)
        } else null
    }

    /**
     * The whole playlist is downloaded as text through the size-capped request and then encoded
     * back to UTF-8 bytes, because parseM3u takes a stream.
     */
    suspend fun loadM3u(playlistUrl: String): M3uPlaylist {
        val cleanPlaylistUrl = validateServerUrl(playlistUrl)
        val content = request(cleanPlaylistUrl)
        return M3uPlaylist(parseM3u(ByteArrayInputStream(content.toByteArray(Charsets.UTF_8))))
    }

    /**
     * Collects key=value pairs from an #EXTINF line, where values may be double-quoted,
     * single-quoted or bare. Keys are lower-cased, and a later duplicate key overwrites an earlier
     * one. For example, tvg-ID="a b" group-title='News' gives tvg-id mapped to a b and group-title
     * mapped to News.
     */
    private fun extractAttributes(line: String): Map<String, String> {
        return buildMap {
            for (m in ATTRIBUTE_REGEX.findAll(line)) {
                val key = m.groupValues[1].lowercase()
                // Group 3 holds a double-quoted value, group 4 a single-quoted one and group 5 a
                // bare one. An empty quoted value falls through to group 5, which is also empty,
                // so the result is an empty string.
                val value = when {
                    m.groupValues[3].isNotEmpty() -> m.groupValues[3]
                    m.groupValues[4].isNotEmpty() -> m.groupValues[4]
                    else -> m.groupValues[5]
                }
                put(key, value.trim())
            }
        }
    }

    /**
     * Returns the text after the first comma that is outside quotes. In #EXTINF:-1 tvg-name="A,
     * B",Channel One the comma inside the quotes is skipped and Channel One is returned; a line
     * with no such comma gives an empty string.
     */
    private fun findExtinfName(line: String): String {
        var insideQuotes = false
        var quoteChar = ' '
        for (i in line.indices) {
            when (val c = line[i]) {
                '"', '\'' -> {
                    // The opening quote character is remembered, so an apostrophe inside a
                    // double-quoted value does not end the quoted span.
                    if (!insideQuotes) {
                        insideQuotes = true
                        quoteChar = c
                    } else if (c == quoteChar) {
                        insideQuotes = false
                    }
                }
                ',' -> if (!insideQuotes) {
                    return line.substring(i + 1).trim()
                }
            }
        }
        return ""
    }

    /**
     * Takes the last path segment after dropping any query and fragment, and returns the
     * lower-cased text after its final dot only when that is two to five letters or digits.
     * /movie/1/2/film.MKV?t=1 gives mkv, and /live/1/2/stream gives null.
     */
    private fun extensionOf(url: String): String? {
        return url.substringBefore('?').substringBefore('#').substringAfterLast('/', "").takeIf { '.' in it }
            ?.substringAfterLast('.')
            ?.lowercase()
            ?.takeIf { it.matches(Regex("[a-z0-9]{2,5}")) }
    }

    /**
     * Result of classifyM3uItem. seriesName, seasonNumber and episodeNumber are only ever set for
     * SERIES.
     */
    private data class M3uClassification(
        val type: IptvContentType,
        val seriesName: String? = null,
        val seasonNumber: Int? = null,
        val episodeNumber: Int? = null,
        val extension: String? = null
    )

    /**
     * Decides between LIVE, MOVIE and SERIES from text alone, in a fixed order. An episode marker
     * in the name wins first, then series words in the group or series-like URL paths, then movie
     * words, movie paths or a movie file extension; anything else is LIVE. Because series is
     * tested before movie, a group titled Movie Series becomes SERIES.
     */
    private fun classifyM3uItem(
        name: String,
        groupTitle: String?,
        url: String
    ): M3uClassification {
        /**
         * Patterns are tried in EPISODE_PATTERNS order, and the first one that yields both numbers
         * wins. For Show.Name.S02E05.1080p the marker is cut out and the dots become spaces,
         * giving series name Show Name 1080p, season 2 and episode 5. If nothing is left after the
         * cut, the full name is used.
         */
        for (pattern in EPISODE_PATTERNS) {
            val m = pattern.find(name) ?: continue
            val season = m.groupValues[1].toIntOrNull()
            val episode = m.groupValues[2].toIntOrNull()
            if (season != null && episode != null) {
                val title = pattern.replace(name, " ")
                val cleanTitle = title.replace(Regex("[._|\\-]+"), " ").replace(MULTIPLE_SPACES_REGEX, " ").trim()
                return M3uClassification(
                    type = IptvContentType.SERIES,
                    seriesName = cleanTitle.ifBlank { name },
                    seasonNumber = season,
                    episodeNumber = episode,
                    extension = extensionOf(url)
                )
            }
        }
        
        /**
         * The group and URL tests are case-insensitive substring matches, so serie matches any
         * group that contains series, and vod matches any group that contains those three letters.
         */
        val group = (groupTitle ?: "").lowercase()
        val urlLower = url.lowercase()
        val isSeries = SERIES_GROUPS.any { group.contains(it) } ||
                urlLower.contains("/series/") || urlLower.contains("/shows/") || urlLower.contains("/tvshows/")
        if (isSeries) {
            return M3uClassification(
                type = IptvContentType.SERIES,
                seriesName = name,
                extension = extensionOf(url)
            )
        }
        
        val isMovie = MOVIE_GROUPS.any { group.contains(it) } ||
                urlLower.contains("/movie/") || urlLower.contains("/vod/") ||
                urlLower.contains("/movies/") || urlLower.contains("/films/")
        val ext = extensionOf(url)
        /**
         * ext may be null, which the set never contains, so only a listed file extension turns an
         * unlabelled item into a movie; .ts or .m3u8 streams stay LIVE.
         */
        if (isMovie || MOVIE_EXTENSIONS.contains(ext)) {
            return M3uClassification(
                type = IptvContentType.MOVIE,
                extension = ext
            )
        }
        
        return M3uClassification(
            type = IptvContentType.LIVE,
            extension = ext
        )
    }

    /**
     * Walks the playlist line by line, remembering the last #EXTINF line and #EXTGRP value, and
     * emits one IptvItem for each line that is not a comment, treating it as the stream URL.
     */
    fun parseM3u(inputStream: InputStream): List<IptvItem> {
        val result = mutableListOf<IptvItem>()
        var pendingInfo: String? = null
        var pendingGroup: String? = null
        var isFirstLine = true
        // forEachLine reads to the end and closes the reader, so the stream is fully consumed when
        // this returns.
        inputStream.bufferedReader().forEachLine { rawLine ->
            val line = (if (isFirstLine) {
                // A UTF-8 byte order mark is removed from the first line only, where it would
                // otherwise hide the #EXTM3U or #EXTINF prefix.
                val cleaned = rawLine.removePrefix("\uFEFF")
                isFirstLine = false
                cleaned
            } else {
                rawLine
            }).trim()
            if (line.isBlank()) return@forEachLine
            when {
                // Only the latest #EXTINF before a URL counts; an earlier one that had no URL
                // after it is replaced.
                line.startsWith("#EXTINF", ignoreCase = true) -> pendingInfo = line
                line.startsWith("#EXTGRP", ignoreCase = true) -> {
                    // A blank #EXTGRP keeps the previous group. The group is not reset after a
                    // URL, so it carries over to later entries until another #EXTGRP replaces it,
                    // while a group-title on the #EXTINF line takes precedence over it.
                    pendingGroup = line.substringAfter(":").trim().ifBlank { null } ?: pendingGroup
                }
                // Other directives starting with # are ignored. Every other line is treated as a
                // stream URL, even without an #EXTINF before it, in which case the attributes are
                // empty.
                !line.startsWith("#") -> {
                    val url = line.trim()
                    if (url.isBlank()) {
                        pendingInfo = null
                        pendingGroup = null
                        return@forEachLine
                    }
                    val info = pendingInfo ?: ""
                    val attrs = extractAttributes(info)
                    // Name order: the text after the #EXTINF comma, then tvg-name, then the last
                    // URL path segment without its query, and Unknown channel if all of these are
                    // blank.
                    val displayName = findExtinfName(info).ifBlank {
                        attrs["tvg-name"] ?: url.substringBefore('?').substringAfterLast('/')
                    }.trim().ifBlank { "Unknown channel" }
                    val groupTitle = attrs["group-title"]?.takeIf { it.isNotBlank() } ?: pendingGroup
                    val classification = classifyM3uItem(
                        name = displayName,
                        groupTitle = groupTitle,
                        url = url
                    )
                    
                    val yearValue = attrs["year"] ?: attrs["release-year"] ?: attrs["release_year"]
                    val year = normalizeYear(yearValue)
                    // A rating that is not numeric, not finite or outside 0 to 10 is dropped.
                    val rating = attrs["rating"]?.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 && it <= 10.0 }

                    result += IptvItem(
                        id = attrs["tvg-id"]?.takeIf { it.isNotBlank() } ?: url.hashCode().toString(),
                        name = displayName,
                        streamUrl = url,
                        logo = attrs["tvg-logo"]?.takeIf { it.isNotBlank() },
                        categoryId = null,
                        groupTitle = groupTitle,
                        contentType = classification.type,
                        categoryName = groupTitle,
                        country = attrs["tvg-country"]?.takeIf { it.isNotBlank() } ?: attrs["country"]?.takeIf { it.isNotBlank() },
                        language = attrs["language"],
                        tvgId = attrs["tvg-id"],
                        tvgName = attrs["tvg-name"],
                        seriesName = classification.seriesName,
                        seasonNumber = classification.seasonNumber,
                        episodeNumber = classification.episodeNumber,
                        containerExtension = classification.extension,
                        plot = attrs["description"] ?: attrs["plot"],
                        duration = attrs["tvg-duration"] ?: attrs["duration"],
                        imdbId = (attrs["imdb-id"] ?: attrs["imdb_id"] ?: attrs["imdb"])?.takeIf { it.isNotBlank() },
                        tmdbId = (attrs["tmdb-id"] ?: attrs["tmdb_id"] ?: attrs["tmdb"])?.takeIf { it.isNotBlank() },
                        releaseYear = year,
                        originalTitle = (attrs["original-title"] ?: attrs["original_title"] ?: attrs["originalname"])?.takeIf { it.isNotBlank() },
                        genres = listOfNotNull(attrs["genre"], attrs["genres"])
                            .flatMap { Regex("[,/|;]").split(it) }
                            .map { it.trim() }
                            .filter { it.isNotBlank() }
                            .distinctBy { it.lowercase() },
                        rating = rating,
                        ratingSource = if (rating != null) "M3U" else null,
                        productionCountry = attrs["production-country"] ?: attrs["production_country"],
                        posterUrl = (attrs["poster"] ?: attrs["poster-url"] ?: attrs["poster_url"])
                            ?.takeIf { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) },
                        backdropUrl = (attrs["backdrop"] ?: attrs["backdrop-url"] ?: attrs["backdrop_url"])
                            ?.takeIf { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }
                    )
                    // Only the #EXTINF line is cleared after an item, so a URL line without its
                    // own #EXTINF does not inherit the previous name or attributes.
                    pendingInfo = null
                }
            }
        }
        return result
    }

    /**
     * Builds the base player_api.php URL with form-encoded credentials, and every Xtream action
     * URL starts from it. For user a b and password p&q, the query is username=a+b&password=p%26q.
     */
    private fun xtreamBase(serverUrl: String, username: String, password: String): String {
        val cleanServerUrl = validateServerUrl(serverUrl)
        require(username.isNotBlank()) { "Xtream username is empty." }
        require(password.isNotBlank()) { "Xtream password is empty." }
        return "$cleanServerUrl/player_api.php?username=${encode(username)}&password=${encode(password)}"
    }

    /**
     * Appends &action= and any extra parameters, with each key and value form-encoded, in the
     * map's iteration order.
     */
    private fun xtreamUrl(
        serverUrl: String,
        username: String,
        password: String,
        action: String,
        params: Map<String, String> = emptyMap()
    ): String {
        val base = xtreamBase(serverUrl, username, password)
        val queryParams = buildString {
            append("&action=").append(encode(action))
            params.forEach { (key, value) -> append("&").append(encode(key)).append("=").append(encode(value)) }
        }
        return "$base$queryParams"
    }

    /**
     * Fetches an Xtream list action and always returns a JSONArray, whether the reply is a bare
     * array or an object that wraps one.
     */
    internal suspend fun xtreamRequest(
        serverUrl: String,
        username: String,
        password: String,
        action: String
    ): JSONArray {
        val url = xtreamUrl(serverUrl, username, password, action)
        val bodyRaw = request(url)
        return try {
            val cleanBody = bodyRaw.trim()
            when {
                cleanBody.startsWith("[") -> JSONArray(cleanBody)
                cleanBody.startsWith("{") -> {
                    val json = JSONObject(cleanBody)
                    // Some panels answer a list action with the account object instead of the
                    // data. An auth of 0 there is reported as a login failure, while a missing
                    // auth counts as 1 and passes.
                    if (json.has("user_info")) {
                        val userInfo = json.optJSONObject("user_info")
                        if (userInfo != null && userInfo.optInt("auth", 1) == 0) {
                            throw IllegalStateException("Authentication failed: invalid username or password.")
                        }
                    }
                    // The known wrapper keys are tried in order. A key whose value is not an array
                    // is passed over, and the first array found is returned directly from the
                    // function.
                    val arrayKeys = arrayOf("streams", "movies", "series", "result", "data", "categories")
                    for (key in arrayKeys) {
                        if (json.has(key)) {
                            json.optJSONArray(key)?.let { return it }
                        }
                    }
                    // Otherwise the object is read as a map of items, such as
                    // {"101":{...},"102":{...}}, and every value that is itself an object is
                    // collected. Values that are not objects are dropped, and an object with none
                    // gives an empty array.
                    val fallbackArray = JSONArray()
                    val objectKeys = json.keys()
                    var foundItems = false
                    while (objectKeys.hasNext()) {
                        val key = objectKeys.next()
                        val item = json.optJSONObject(key)
                        if (item != null) {
                            fallbackArray.put(item)
                            foundItems = true
                        }
                    }
                    if (foundItems) fallbackArray else JSONArray()
                }
                else -> throw IllegalStateException("The provider returned an unexpected response for $action.")
            }
        } catch (exception: kotlinx.coroutines.CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Every parse failure, including the authentication error above, is rethrown as
            // IllegalStateException. The original message is kept when there is one, so the
            // authentication text reaches the caller.
            throw IllegalStateException(exception.message ?: "Invalid Xtream response for $action.", exception)
        }
    }

    /**
     * Fetches an action that answers with a single JSON object, such as get_series_info. A body
     * that is not an object throws IllegalStateException naming the action.
     */
    private suspend fun xtreamObjectRequest(
        serverUrl: String,
        username: String,
        password: String,
        action: String,
        params: Map<String, String> = emptyMap()
    ): JSONObject {
        val url = xtreamUrl(serverUrl, username, password, action, params)
        val bodyRaw = request(url)
        return try {
            JSONObject(bodyRaw)
        } catch (exception: kotlinx.coroutines.CancellationException) {
            throw exception
        } catch (exception: org.json.JSONException) {
            throw IllegalStateException("Invalid Xtream response for $action.", exception)
        }
    }

    /**
     * Returns the first key whose value, as trimmed text, is neither blank nor the text null.
     * Numbers and booleans are returned through toString, so 5 gives "5".
     */
    private fun JSONObject.stringValue(vararg keys: String): String? {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            val value = opt(key)?.toString()?.trim()
            if (!value.isNullOrBlank() && value != "null") return value
        }
        return null
    }

    /**
     * Numbers are truncated by toInt, so 7.9 gives 7. Text must be a whole integer, so "7.9" or "7
     * min" is skipped and the next key is tried.
     */
    private fun JSONObject.intValue(vararg keys: String): Int? {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            val value = opt(key)
            val number = if (value is Number) value.toInt() else value?.toString()?.toIntOrNull()
            if (number != null) return number
        }
        return null
    }

    /**
     * Accepts numbers or numeric text. NaN and infinite values are skipped so that a later key can
     * supply the value.
     */
    private fun JSONObject.doubleValue(vararg keys: String): Double? {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            val value = opt(key)
            val number = if (value is Number) value.toDouble() else value?.toString()?.toDoubleOrNull()
            if (number != null && number.isFinite()) return number
        }
        return null
    }

    /**
     * True when at least one element is a JSON object; an array holding only strings or nulls
     * gives false.
     */
    private fun JSONArray.hasObjects(): Boolean {
        for (index in 0 until length()) {
            if (optJSONObject(index) != null) return true
        }
        return false
    }

    /**
     * Looks for episodes in either shape panels use: an object keyed by season whose arrays hold
     * episode objects, or a single top-level array.
     */
    private fun JSONObject.hasEpisodeData(): Boolean {
        val episodesObject = optJSONObject("episodes")
        if (episodesObject != null) {
            val keys = episodesObject.keys()
            while (keys.hasNext()) {
                val array = episodesObject.optJSONArray(keys.next())
                if (array != null && array.hasObjects()) return true
            }
        }
        return optJSONArray("episodes")?.hasObjects() == true
    }

    /**
     * Maps a list response to IptvItem values of one content type. Entries that are not objects,
     * or that have no stream_id, series_id or id, are skipped, and the server base is validated
     * once for the whole array.
     */
    private fun parseXtreamItems(
        array: JSONArray,
        serverUrl: String,
        username: String,
        password: String,
        type: IptvContentType
    ): List<IptvItem> {
        val cleanServerUrl = validateServerUrl(serverUrl)
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.stringValue("stream_id", "series_id", "id") ?: continue
                val name = item.stringValue("name", "title") ?: "Unknown"
                // A leading dot is removed from the container extension, which must then be two to
                // five letters or digits. Otherwise ts is used for live streams and mp4 for movies
                // and series.
                val rawExtension = item.stringValue("container_extension")
                    ?.trim()
                    ?.removePrefix(".")
                    ?.takeIf { it.matches(EXTENSION_REGEX) }
                    ?: if (type == IptvContentType.LIVE) "ts" else "mp4"
                // A missing info object is replaced by an empty one, so lookups in it simply find
                // nothing.
                val info = item.optJSONObject("info") ?: JSONObject()
                val logoUrl = item.metadataImageWithServer(cleanServerUrl, "stream_icon", "cover", "movie_image", "poster", "poster_url", nested = info)
                    ?: ImageUrlSanitizer.sanitize(item.stringValue("stream_icon", "cover", "movie_image"), cleanServerUrl)
                val groupId = item.stringValue("category_id")
                
                val plot = item.metadataString("plot", "description", "overview", nested = info)
                val imdbId = item.metadataString("imdb_id", "imdbId", "imdb", nested = info)
                val tmdbId = item.metadataString("tmdb_id", "tmdbId", "tmdb", nested = info)
                val releaseYear = item.metadataYear(nested = info)
                val originalTitle = item.metadataString("original_title", "originalTitle", "original_name", nested = info)
                val language = item.metadataString("language", "lang", "audio_language", nested = info)
                val country = item.metadataString("country", "country_name", "country_code", nested = info)
                val categoryName = item.metadataString("category_name", "category", nested = info)
                val genres = item.metadataGenres(nested = info)
                val rating = item.metadataRating(nested = info)
                val ratingCount = item.metadataRatingCount(nested = info)
                val productionCountry = item.metadataProductionCountry(nested = info)

                // The poster prefers movie_image and cover, while the logo above prefers
                // stream_icon, so the two can differ for the same item.
                val posterUrl = item.metadataImageWithServer(cleanServerUrl, "movie_image", "cover", "stream_icon", "poster", "poster_url", "cover_big", nested = info)
                val backdropUrl = item.metadataBackdrop(nested = info)
                val durationStr = item.metadataDuration(nested = info)

                // Playable URLs follow the layout base, /live or /movie, then user, password and
                // id, each path-encoded, then the extension. For user a b, password p, id 42 and
                // extension ts this is base/live/a%20b/p/42.ts. Series get an empty URL because
                // their episodes come from loadSeriesDetails.
                val itemUrl = when (type) {
                    IptvContentType.LIVE -> {
                        "$cleanServerUrl/live/${encodePath(username)}/${encodePath(password)}/${encodePath(id)}.$rawExtension"
                    }
                    IptvContentType.MOVIE -> {
                        "$cleanServerUrl/movie/${encodePath(username)}/${encodePath(password)}/${encodePath(id)}.$rawExtension"
                    }
                    IptvContentType.SERIES -> ""
                }
                
                // groupTitle and categoryName both start as the item's own category name; the load
                // functions fill them from the category list when it is missing. ratingSource is
                // the provider's label when given, otherwise Provider, and null when there is no
                // rating.
                add(
                    IptvItem(
                        id = id,
                        name = name,
                        streamUrl = itemUrl,
                        logo = logoUrl,
                        groupTitle = categoryName,
                        categoryId = groupId,
                        contentType = type,
                        categoryName = categoryName,
                        country = country,
                        language = language,
                        tvgId = item.stringValue("epg_channel_id"),
                        tvgName = null,
                        seriesName = null,
                        seasonNumber = null,
                        episodeNumber = null,
                        containerExtension = rawExtension,
                        plot = plot,
                        duration = durationStr,
                        imdbId = imdbId,
                        tmdbId = tmdbId,
                        releaseYear = releaseYear,
                        originalTitle = originalTitle,
                        genres = genres,
                        rating = rating,
                        ratingSource = if (rating != null) (item.metadataString("rating_source", "ratingSource", nested = info) ?: "Provider") else null,
                        ratingCount = ratingCount,
                        productionCountry = productionCountry,
                        posterUrl = posterUrl,
                        backdropUrl = backdropUrl
                    )
                )
            }
        }
    }

    private suspend fun attachCategoryNames(
        items: List<IptvItem>,
        serverUrl: String,
        username: String,
        password: String,
        type: IptvContentType
    ): List<IptvItem> {
        if (items.isEmpty() || items.all { !it.categoryName.isNullOrBlank() || it.categoryId.isNullOrBlank() }) return items
        val categories = try {
            loadCategories(serverUrl, username, password, type)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        if (categories.isEmpty()) return items
        val names = categories.associate { it.id to it.name }
        return items.map { item ->
            val categoryName = item.categoryName ?: item.categoryId?.let { names[it] }
            item.copy(categoryName = categoryName, groupTitle = item.groupTitle ?: categoryName)
        }
    }

    /**
     * Requests the stream list and the category list at the same time on Dispatchers.IO inside one
     * coroutineScope; if either request fails, the scope cancels the other and the exception
     * reaches the caller. Items then get category names by id and, for live channels only, a
     * country guessed from that name when the provider gave none.
     */
    suspend fun loadLiveChannels(serverUrl: String, username: String, password: String): List<IptvItem> {
        return coroutineScope {
            val startTime = System.currentTimeMillis()
            val streamsDeferred = async(Dispatchers.IO) {
                xtreamRequest(serverUrl, username, password, "get_live_streams")
            }
            val categoriesDeferred = async(Dispatchers.IO) {
                fetchLiveCategories(this@IptvService, serverUrl, username, password)
            }
            
            // Both results are awaited before parsing begins, so a slow category request delays
            // the whole result.
            val streamsArray = streamsDeferred.await()
            val categories = categoriesDeferred.await()
            
            val items = parseXtreamItems(streamsArray, serverUrl, username, password, IptvContentType.LIVE)
            val namesMap = categories.associate { it.id to it.name }
            
            val enrichedItems = items.map { item ->
                val categoryName = item.categoryName ?: item.categoryId?.let { namesMap[it] }
                val fallbackCountry = recognizedCountryFromCategory(categoryName)
                item.copy(
                    categoryName = categoryName,
                    groupTitle = item.groupTitle ?: categoryName,
                    country = item.country ?: fallbackCountry
                )
            }
            
            val elapsed = System.currentTimeMillis() - startTime
            // elapsed is measured in milliseconds.
            Log.d("ALIN_TV_Performance", "Parallel loaded ${enrichedItems.size} Live TV channels in ${elapsed}")
            enrichedItems
        }
    }

    /**
     * Same parallel flow as loadLiveChannels, using the VOD actions and without the country
     * fallback.
     */
    suspend fun loadMovies(serverUrl: String, username: String, password: String): List<IptvItem> {
        return coroutineScope {
            val startTime = System.currentTimeMillis()
            val streamsDeferred = async(Dispatchers.IO) {
                xtreamRequest(serverUrl, username, password, "get_vod_streams")
            }
            val categoriesDeferred = async(Dispatchers.IO) {
                fetchMovieCategories(this@IptvService, serverUrl, username, password)
            }
            
            val streamsArray = streamsDeferred.await()
            val categories = categoriesDeferred.await()
            
            val items = parseXtreamItems(streamsArray, serverUrl, username, password, IptvContentType.MOVIE)
            val namesMap = categories.associate { it.id to it.name }
            
            val enrichedItems = items.map { item ->
                val categoryName = item.categoryName ?: item.categoryId?.let { namesMap[it] }
                item.copy(
                    categoryName = categoryName,
                    groupTitle = item.groupTitle ?: categoryName
                )
            }
            
            val elapsed = System.currentTimeMillis() - startTime
            Log.d("ALIN_TV_Performance", "Parallel loaded ${enrichedItems.size} movies in ${elapsed}")
            enrichedItems
        }
    }

    /**
     * Same parallel flow for series. streamUrl stays empty, and the episodes come from
     * loadSeriesDetails.
     */
    suspend fun loadSeries(serverUrl: String, username: String, password: String): List<IptvItem> {
        return coroutineScope {
            val startTime = System.currentTimeMillis()
            val streamsDeferred = async(Dispatchers.IO) {
                xtreamRequest(serverUrl, username, password, "get_series")
            }
            val categoriesDeferred = async(Dispatchers.IO) {
                fetchSeriesCategories(this@IptvService, serverUrl, username, password)
            }
            
            val streamsArray = streamsDeferred.await()
            val categories = categoriesDeferred.await()
            
            val items = parseXtreamItems(streamsArray, serverUrl, username, password, IptvContentType.SERIES)
            val namesMap = categories.associate { it.id to it.name }
            
            val enrichedItems = items.map { item ->
                val categoryName = item.categoryName ?: item.categoryId?.let { namesMap[it] }
                item.copy(
                    categoryName = categoryName,
                    groupTitle = item.groupTitle ?: categoryName
                )
            }
            
            val elapsed = System.currentTimeMillis() - startTime
            Log.d("ALIN_TV_Performance", "Parallel loaded ${enrichedItems.size} series in ${elapsed}")
            enrichedItems
        }
    }

    /**
     * Fetches one series with get_series_info and builds its seasons and episodes from whichever
     * of three layouts the provider uses: a seasons array with episodes keyed by season, an
     * episodes object keyed by season alone, or a flat episodes array.
     */
    suspend fun loadSeriesDetails(
        serverUrl: String,
        username: String,
        password: String,
        seriesId: String,
        seriesName: String,
        seriesCover: String? = null
    ): IptvSeriesDetails {
        require(seriesId.isNotBlank()) { "Series ID is empty." }

        // Try series_id first, falling back to series; if the response has no episodes,
        // query series again and keep whichever response contains episodes.
        var response: JSONObject = try {
            xtreamObjectRequest(serverUrl, username, password, "get_series_info", mapOf("series_id" to seriesId))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // If this second request also fails, its exception reaches the caller.
            xtreamObjectRequest(serverUrl, username, password, "get_series_info", mapOf("series" to seriesId))
        }

        if (!response.hasEpisodeData()) {
            try {
                val alternativeResponse =
                    xtreamObjectRequest(serverUrl, username, password, "get_series_info", mapOf("series" to seriesId))
                if (alternativeResponse.hasEpisodeData()) {
                    response = alternativeResponse
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // Keep the first response.
            }
        }
        
        // Metadata is read from info first and from the top-level response second, which is the
        // reverse of parseXtreamItems, where the outer item wins.
        val cleanServerUrl = validateServerUrl(serverUrl)
        val info = response.optJSONObject("info") ?: JSONObject()
        // The cover falls back to the seriesCover passed in by the caller, and it is also used as
        // posterUrl.
        val cover = info.metadataImageWithServer(cleanServerUrl, "cover", "movie_image", "stream_icon", "poster", "poster_url", "cover_big", nested = response) ?: seriesCover
        val plot = info.metadataString("plot", "description", "overview", nested = response)
        val imdbId = info.metadataString("imdb_id", "imdbId", "imdb", nested = response)
        val tmdbId = info.metadataString("tmdb_id", "tmdbId", "tmdb", nested = response)
        val releaseYear = info.metadataYear(nested = response)
        val originalTitle = info.metadataString("original_name", "original_title", "originalTitle", nested = response)
        val genres = info.metadataGenres(nested = response)
        val rating = info.metadataRating(nested = response)
        val ratingCount = info.metadataRatingCount(nested = response)
        val productionCountry = info.metadataProductionCountry(nested = response)
        val backdropUrl = info.metadataBackdrop(nested = response)

        val seasonsArray = response.optJSONArray("seasons")
        val episodesObject = response.optJSONObject("episodes")
        val topLevelEpisodes = response.optJSONArray("episodes")
        val seasons = mutableListOf<IptvSeason>()

        // First layout: each season entry looks for its episodes under its season number, then
        // under its id, then inside the entry itself. A season with no episodes is still kept with
        // an empty list, and any kept season stops the two fallbacks below.
        seasonsArray?.let { array ->
            for (index in 0 until array.length()) {
                val seasonJson = array.optJSONObject(index) ?: continue
                // A missing season number is taken from the position, so the third entry becomes
                // season 3.
                val seasonNumber = seasonJson.intValue("season_number", "season") ?: index + 1
                val seasonId = seasonJson.stringValue("id", "season_id") ?: seasonNumber.toString()
                val seasonName = seasonJson.stringValue("name", "title") ?: "Season $seasonNumber"
                
                val episodesArray = episodesObject?.optJSONArray(seasonNumber.toString())
                    ?: episodesObject?.optJSONArray(seasonId)
                    ?: seasonJson.optJSONArray("episodes")
                    
                val episodes = parseEpisodeArray(episodesArray, serverUrl, username, password, seasonNumber)
                seasons += IptvSeason(seasonId, seasonName, seasonNumber, episodes)
            }
        }

        // Second layout, used only when the first gave no seasons: each key of the episodes object
        // is one season, numbered from the key, otherwise from the first episode's season field,
        // otherwise one more than the number of seasons found so far.
        if (seasons.isEmpty()) {
            episodesObject?.let { episodes ->
                val iterator = episodes.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    val episodeArray = episodes.optJSONArray(key) ?: continue
                    val seasonNumber = key.toIntOrNull()
                        ?: episodeArray.optJSONObject(0)?.intValue("season_number", "season")
                        ?: seasons.size + 1
                    val parsedEpisodes = parseEpisodeArray(episodeArray, serverUrl, username, password, seasonNumber)
                    seasons += IptvSeason(seasonNumber.toString(), "Season $seasonNumber", seasonNumber, parsedEpisodes)
                }
            }
        }

        // Third layout: a flat array is grouped by each episode's season field, defaulting to 1,
        // and the groups are added in ascending season order.
        if (seasons.isEmpty() && topLevelEpisodes?.hasObjects() == true) {
            val bucket = linkedMapOf<Int, MutableList<JSONObject>>()
            for (index in 0 until topLevelEpisodes.length()) {
                val episodeJson = topLevelEpisodes.optJSONObject(index) ?: continue
                val seasonNumber = episodeJson.intValue("season", "season_number") ?: 1
                bucket.getOrPut(seasonNumber) { mutableListOf() }.add(episodeJson)
            }
            bucket.toSortedMap().forEach { (seasonNumber, episodes) ->
                val episodeArray = JSONArray().apply { episodes.forEach { put(it) } }
                val parsedEpisodes = parseEpisodeArray(episodeArray, serverUrl, username, password, seasonNumber)
                seasons += IptvSeason(seasonNumber.toString(), "Season $seasonNumber", seasonNumber, parsedEpisodes)
            }
        }

        // The provider's name from info wins over the seriesName the caller passed.
        val resolvedSeriesName = info.stringValue("name", "title") ?: seriesName
        // Seasons and their episodes are sorted by number. The sort is stable, so equal numbers
        // keep the order in which they were found.
        return IptvSeriesDetails(
            seriesId = seriesId,
            name = resolvedSeriesName,
            cover = cover,
            plot = plot,
            seasons = seasons.sortedBy { it.seasonNumber }.map { season ->
                season.copy(episodes = season.episodes.sortedBy { it.episodeNumber })
            },
            imdbId = imdbId,
            tmdbId = tmdbId,
            releaseYear = releaseYear,
            originalTitle = originalTitle,
            genres = genres,
            rating = rating,
            ratingSource = if (rating != null) (info.metadataString("rating_source", "ratingSource", nested = response) ?: "Provider") else null,
            ratingCount = ratingCount,
            productionCountry = productionCountry,
            posterUrl = cover,
            backdropUrl = backdropUrl
        )
    }

    /**
     * Builds playable episodes; entries that are not objects, or that lack id, stream_id and
     * episode_id, are skipped. The season number passed in is used only when the episode carries
     * none of its own.
     */
    private fun parseEpisodeArray(
        episodeArray: JSONArray?,
        serverUrl: String,
        username: String,
        password: String,
        seasonNumber: Int
    ): List<IptvEpisode> {
        if (episodeArray == null) return emptyList()
        val cleanServerUrl = validateServerUrl(serverUrl)
        return buildList(episodeArray.length()) {
            for (index in 0 until episodeArray.length()) {
                val episodeJson = episodeArray.optJSONObject(index) ?: continue
                val id = episodeJson.stringValue("id", "stream_id", "episode_id") ?: continue
                val title = episodeJson.stringValue("title", "name") ?: "Episode ${index + 1}"
                // Missing episode numbers and titles come from the array position, so an unnamed
                // first entry is Episode 1 with number 1. Positions count skipped entries too.
                val episodeNumber = episodeJson.intValue("episode_num", "episode_number", "episode") ?: (index + 1)
                val actualSeasonNumber = episodeJson.intValue("season", "season_number") ?: seasonNumber
                val rawExtension = episodeJson.stringValue("container_extension", "extension")
                    ?.trim()
                    ?.removePrefix(".")
                    ?.takeIf { it.matches(EXTENSION_REGEX) }
                    ?: "mp4"
                
                // Episode URLs use the /series/ path with user, password and episode id, each
                // path-encoded; the default extension is mp4.
                val itemUrl = "$cleanServerUrl/series/${encodePath(username)}/${encodePath(password)}/${encodePath(id)}.$rawExtension"
                
                val epInfo = episodeJson.optJSONObject("info") ?: JSONObject()
                // The episode image goes through the sanitizer without the server base, unlike
                // item and series images, and it is used as both the logo and the posterUrl.
                val logoUrl = episodeJson.metadataImage("movie_image", "cover", "stream_icon", "poster", "poster_url", nested = epInfo)
                val plot = episodeJson.metadataString("plot", "description", "overview", nested = epInfo)
                val durationStr = episodeJson.metadataDuration(nested = epInfo)
                val imdbId = episodeJson.metadataString("imdb_id", "imdbId", "imdb", nested = epInfo)
                val tmdbId = episodeJson.metadataString("tmdb_id", "tmdbId", "tmdb", nested = epInfo)
                val releaseYear = episodeJson.metadataYear(nested = epInfo)
                val originalTitle = episodeJson.metadataString("original_title", "original_name", "originalTitle", nested = epInfo)
                val rating = episodeJson.metadataRating(nested = epInfo)
                // Intro times, when the panel gives them, in milliseconds as the episode keeps them.
                val introStartMs = episodeJson.metadataString("intro_start_ms", nested = epInfo)?.toLongOrNull()
                // A value that is not a whole number, such as 12.5 or 1:30, gives null for that
                // bound.
                val introEndMs = episodeJson.metadataString("intro_end_ms", nested = epInfo)?.toLongOrNull()

                add(
                    IptvEpisode(
                        id = id,
                        title = title,
                        episodeNumber = episodeNumber,
                        seasonNumber = actualSeasonNumber,
                        streamUrl = itemUrl,
                        containerExtension = rawExtension,
                        logo = logoUrl,
                        plot = plot,
                        duration = durationStr,
                        imdbId = imdbId,
                        tmdbId = tmdbId,
                        releaseYear = releaseYear,
                        originalTitle = originalTitle,
                        rating = rating,
                        posterUrl = logoUrl,
                        introStartMs = introStartMs,
                        introEndMs = introEndMs
                    )
                )
            }
        }.sortedBy { it.episodeNumber }
    }

    /**
     * Loads the category list for one content type, picking the Xtream action from the type.
     * Entries missing an id or a name are skipped, and a repeated id keeps its first entry.
     */
    suspend fun loadCategories(
        serverUrl: String,
        username: String,
        password: String,
        type: IptvContentType
    ): List<IptvCategory> {
        val action = when (type) {
            IptvContentType.LIVE -> "get_live_categories"
            IptvContentType.MOVIE -> "get_vod_categories"
            IptvContentType.SERIES -> "get_series_categories"
        }
        val array = xtreamRequest(serverUrl, username, password, action)
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.stringValue("category_id", "") ?: continue
                val name = item.stringValue("category_name", "name") ?: continue
                add(IptvCategory(id, name, type))
            }
        }.distinctBy { it.id }
    }

    companion object {
        /**
         * Sent as the User-Agent header on every request and on every redirect hop.
         */
        private const val USER_AGENT = "ALIN-TV/1.0"
        /**
         * In milliseconds; used for both the connect and the read timeout.
         */
        private const val TIMEOUT = 20000
        private const val MAX_REDIRECTS = 5
        /**
         * 64 MiB: the default cap readBounded applies to every body, error bodies included.
         */
        private const val MAX_RESPONSE_BYTES = 64L * 1024L * 1024L
        private const val READ_BUFFER_SIZE = 16 * 1024
        private const val MAX_ERROR_LENGTH = 300
        /**
         * Must match the whole string: two to five ASCII letters or digits.
         */
        private val EXTENSION_REGEX = Regex("[A-Za-z0-9]{2,5}")
        /**
         * Matches a key followed by one of three value forms, captured in groups 3, 4 and 5. A
         * bare value stops at whitespace, a comma or a quote, which keeps the trailing ,Name of an
         * #EXTINF line out of the last bare attribute.
         */
        private val ATTRIBUTE_REGEX = Regex("([A-Za-z0-9_-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s,\"']+))")
        /**
         * Matches years from 1800 to 2199, only as a whole word.
         */
        private val YEAR_REGEX = Regex("\\b((?:18|19|20|21)\\d{2})\\b")
        /**
         * Matches the combining marks left after NFD, such as the accent split off from é.
         */
        private val COUNTRY_MARKS_REGEX = Regex("\\p{Mn}+")
        private val COUNTRY_NON_ALPHANUMERIC_REGEX = Regex("[^a-z0-9]+")
        private val MULTIPLE_SPACES_REGEX = Regex("\\s+")
        /**
         * Order matters: the S02E05 form first, then 2x05, then Season 2 ... Episode 5 written
         * out. Each pattern captures the season first and the episode second.
         */
        private val EPISODE_PATTERNS = listOf(
            Regex("(?i)\\bS(\\d{1,2})\\s*[._-]?\\s*E(\\d{1,3})\\b"),
            Regex("(?i)\\b(\\d{1,2})x(\\d{1,3})\\b"),
            Regex("(?i)\\bSeason\\s*(\\d{1,2}).*?\\bEpisode\\s*(\\d{1,3})\\b")
        )
        /**
         * File extensions that make an otherwise unlabelled M3U entry a movie.
         */
        private val MOVIE_EXTENSIONS = setOf(
            "mp4", "mkv", "avi", "mov",
            "wmv", "flv", "webm", "m4v", "mpg"
        )
        /**
         * Lower-case substrings searched for in a group title; any match makes the entry a series.
         */
        private val SERIES_GROUPS = listOf(
            "series", "tv series", "tv show", "tv shows", "shows", "episodes",
            "season", "serie", "مسلسلات"
        )
        /**
         * The same substring test for movies, applied only after the series test fails.
         */
        private val MOVIE_GROUPS = listOf(
            "movie", "movies", "vod", "film", "films", "cinema", "افلام", "أفلام"
        )

        /**
         * Keys must be in the form normalizeCountryText produces: lower case, no accents, single
         * spaces. They are checked before ISO_COUNTRIES, so short codes such as us or uk resolve
         * here.
         */
        private val COUNTRY_ALIASES = mapOf(
            "usa" to "United States",
            "us" to "United States",
            "united states" to "United States",
            "united states of america" to "United States",
            "uk" to "United Kingdom",
            "gb" to "United Kingdom",
            "great britain" to "United Kingdom",
            "britain" to "United Kingdom",
            "england" to "United Kingdom",
            "united kingdom" to "United Kingdom",
            "uae" to "United Arab Emirates",
            "united arab emirates" to "United Arab Emirates",
            "morocco" to "Morocco",
            "maroc" to "Morocco",
            "saudi arabia" to "Saudi Arabia",
            "ksa" to "Saudi Arabia",
            "algeria" to "Algeria",
            "algerie" to "Algeria",
            "tunisia" to "Tunisia",
            "tunisie" to "Tunisia",
            "egypt" to "Egypt",
            "egypte" to "Egypt",
            "france" to "France",
            "espana" to "Spain",
            "spain" to "Spain",
            "deutschland" to "Germany",
            "germany" to "Germany",
            "italia" to "Italy",
            "italy" to "Italy",
            "brasil" to "Brazil",
            "brazil" to "Brazil",
            "turkiye" to "Turkey",
            "turkey" to "Turkey",
            "turquie" to "Turkey",
            "canada" to "Canada",
            "australia" to "Australia",
            "japan" to "Japan",
            "china" to "China",
            "india" to "India",
            "portugal" to "Portugal",
            "netherlands" to "Netherlands",
            "holland" to "Netherlands",
            "belgium" to "Belgium",
            "switzerland" to "Switzerland",
            "austria" to "Austria",
            "ireland" to "Ireland",
            "south korea" to "South Korea",
            "korea republic" to "South Korea",
            "russia" to "Russia",
            "south africa" to "South Africa",
            "qatar" to "Qatar",
            "kuwait" to "Kuwait",
            "bahrain" to "Bahrain",
            "oman" to "Oman",
            "sweden" to "Sweden",
            "norway" to "Norway",
            "denmark" to "Denmark",
            "finland" to "Finland",
            "greece" to "Greece",
            "poland" to "Poland",
            "romania" to "Romania",
            "ukraine" to "Ukraine",
            "pakistan" to "Pakistan",
            "indonesia" to "Indonesia",
            "malaysia" to "Malaysia",
            "singapore" to "Singapore",
            "new zealand" to "New Zealand",
            "mexico" to "Mexico",
            "argentina" to "Argentina",
            "chile" to "Chile",
            "colombia" to "Colombia",
            "peru" to "Peru",
            "nigeria" to "Nigeria",
            "kenya" to "Kenya",
            "senegal" to "Senegal",
            "ivory coast" to "Ivory Coast",
            "cote d ivoire" to "Ivory Coast"
        )

        /**
         * Maps each ISO country's normalized English name to its display name, so france gives
         * France. It is built during companion initialization by calling
         * normalizeCountryTextStatic, which needs the regexes declared above; moving these maps
         * above those regexes would leave them null while this runs.
         */
        private val ISO_COUNTRIES: Map<String, String> = Locale.getISOCountries().associate { code ->
            val displayName = Locale("", code).getDisplayCountry(Locale.ENGLISH)
            normalizeCountryTextStatic(displayName) to displayName
        }

        /**
         * Upper-case two-letter codes, used for the final code check in
         * recognizedCountryFromCategory.
         */
        private val ISO_COUNTRY_CODES = Locale.getISOCountries().toSet()

        /**
         * Companion copy of normalizeCountryText. Both must apply the same steps, or the
         * ISO_COUNTRIES keys would stop matching the lookups.
         */
        private fun normalizeCountryTextStatic(value: String): String {
            return Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
                .replace(COUNTRY_MARKS_REGEX, "")
                .lowercase()
                .replace("&", "and")
                .replace(COUNTRY_NON_ALPHANUMERIC_REGEX, " ")
                .trim()
                .replace(MULTIPLE_SPACES_REGEX, " ")
        }
    }
}
