/*
 * Holds the fields of an update manifest and builds them from a JSON string through parseJson.
 * Every field except the release notes is read with a fixed default, so a missing key never fails
 * parsing; only malformed JSON throws.
 */
package com.example.playertv.update

import org.json.JSONException
import org.json.JSONObject

/**
 * Parsed update fields.
 * Supports: releaseNotes (string or localized object), sha256, isMandatory, minSupportedVersionCode.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val minSupportedVersionCode: Int = 1,
    val isMandatory: Boolean = false,
    val apkUrl: String,
    val sha256: String? = null,
    val apkSize: Long = 0L,
    val packageName: String = "org.example.mediaapp",
    val releaseNotes: String = "",
    val releaseDate: String = "",
    val updateId: String = "",
    val title: String = "",
    val lastUpdatedTimestamp: Long = 0L
) {
    companion object {
        /**
         * Parse update JSON. releaseNotes can be a string or localized object {"en":"...","tr":"..."}.
         * A blank or "null" sha256 becomes null.
         */
        @Throws(JSONException::class)
        fun parseJson(jsonString: String, language: String = "en"): UpdateInfo {
            // Malformed input throws JSONException here, which parseJson passes on to its caller.
            val obj = JSONObject(jsonString)

            val releaseNotes = when {
                obj.has("releaseNotes") -> {
                    // This is null when releaseNotes is a plain string, which selects the else
                    // branch.
                    val notesObj = obj.optJSONObject("releaseNotes")
                    if (notesObj != null) {
                        // Keeps only the base language, so "pt-BR" becomes "pt" and "EN" becomes
                        // "en".
                        val lang = language.lowercase().substringBefore("-")
                        // Falls back from the requested language to "en", then to no notes.
                        notesObj.optString(lang, notesObj.optString("en", ""))
                    } else {
                        obj.optString("releaseNotes", "")
                    }
                }
                else -> ""
            }

            // Trimming first means that " null " and whitespace-only values also yield null.
            val sha256 = obj.optString("sha256", "").trim().takeIf { it.isNotEmpty() && it != "null" }

            // A missing updateId falls back to lastUpdatedTimestamp read as a string, then to an
            // empty string; a missing apkUrl stays empty.
            return UpdateInfo(
                versionCode = obj.optInt("versionCode", 1),
                versionName = obj.optString("versionName", "1.0"),
                minSupportedVersionCode = obj.optInt("minSupportedVersionCode", 1),
                isMandatory = obj.optBoolean("isMandatory", false),
                apkUrl = obj.optString("apkUrl", ""),
                sha256 = sha256,
                apkSize = obj.optLong("apkSize", 0),
                packageName = obj.optString("packageName", "org.example.mediaapp"),
                releaseNotes = releaseNotes,
                releaseDate = obj.optString("releaseDate", ""),
                updateId = obj.optString("updateId", obj.optString("lastUpdatedTimestamp", "")),
                title = obj.optString("title", ""),
                lastUpdatedTimestamp = obj.optLong("lastUpdatedTimestamp", 0)
            )
        }
    }
}
