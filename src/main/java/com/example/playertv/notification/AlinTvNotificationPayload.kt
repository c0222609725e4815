/*
 * Models one update or announcement message and converts it to and from JSON, and from the flat
 * string map of a messaging data payload. Both parsers fill gaps with defaults, including a
 * time-based id, so absent keys never cause an exception.
 */
package com.example.playertv.notification

import org.json.JSONObject

data class AlinTvNotificationPayload(
    val id: String,
    val title: String,
    val body: String,
    val type: String, // e.g. "NEW_APK_VERSION", "NEW_FEATURES_ANNOUNCEMENT"
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String? = null,
    val releaseNotes: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val requiresNewApk: Boolean = false
) {
    /**
     * A null apkUrl is written as JSONObject.NULL so the key is always present.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("title", title)
            put("body", body)
            put("type", type)
            put("versionCode", versionCode)
            put("versionName", versionName)
            put("apkUrl", apkUrl ?: JSONObject.NULL)
            put("releaseNotes", releaseNotes)
            put("timestamp", timestamp)
            put("requiresNewApk", requiresNewApk)
        }
    }

    companion object {
        /**
         * optString turns a JSON null into the text "null" and a missing key into an empty string.
         * Both are filtered out, so an absent url written by toJson reads back as null.
         */
        fun fromJson(json: JSONObject): AlinTvNotificationPayload {
            return AlinTvNotificationPayload(
                id = json.optString("id", "notif_${System.currentTimeMillis()}"),
                title = json.optString("title", "ALIN TV Update"),
                body = json.optString("body", ""),
                type = json.optString("type", "NEW_FEATURES_ANNOUNCEMENT"),
                versionCode = json.optInt("versionCode", 0),
                versionName = json.optString("versionName", ""),
                apkUrl = json.optString("apkUrl").takeIf { it.isNotBlank() && it != "null" },
                releaseNotes = json.optString("releaseNotes", ""),
                timestamp = json.optLong("timestamp", System.currentTimeMillis()),
                requiresNewApk = json.optBoolean("requiresNewApk", false)
            )
        }

        /**
         * All map values are strings: a non-numeric versionCode becomes 0, release notes fall back
         * to the body, and timestamp is always the receive time. requiresNewApk uses the sent flag
         * if present, otherwise whether apkUrl is non-blank. For example, flag "false" with a url
         * gives false, and no flag with url "x" gives true.
         */
        fun fromMap(map: Map<String, String>): AlinTvNotificationPayload {
            return AlinTvNotificationPayload(
                id = map["id"] ?: "notif_${System.currentTimeMillis()}",
                title = map["title"] ?: "ALIN TV Update",
                body = map["body"] ?: "New updates and features available.",
                type = map["type"] ?: "NEW_FEATURES_ANNOUNCEMENT",
                versionCode = map["versionCode"]?.toIntOrNull() ?: 0,
                versionName = map["versionName"] ?: "",
                apkUrl = map["apkUrl"]?.takeIf { it.isNotBlank() },
                releaseNotes = map["releaseNotes"] ?: map["body"] ?: "",
                timestamp = System.currentTimeMillis(),
                requiresNewApk = map["requiresNewApk"]?.toBoolean() ?: map["apkUrl"]?.isNotBlank() == true
            )
        }
    }
}
