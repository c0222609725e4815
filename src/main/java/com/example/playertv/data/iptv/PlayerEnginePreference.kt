/*
 * Lists the selectable player engines, each with a storage key and English and Arabic titles and
 * descriptions; only one engine exists.
 */
package com.example.playertv.data.iptv

enum class PlayerEnginePreference(
    val key: String,
    val titleEn: String,
    val titleAr: String,
    val descriptionEn: String,
    val descriptionAr: String
) {
    EXOPLAYER_PRIMARY(
        key = "exoplayer_only",
        titleEn = "ExoPlayer Engine (AndroidX Media3)",
        titleAr = "مشغل ExoPlayer (AndroidX Media3)",
        descriptionEn = "Dedicated, high-speed AndroidX Media3 streaming engine.",
        descriptionAr = "المشغل الرئيسي الاحترافي فائق السرعة والأداء."
    );

    companion object {
        /**
         * Ignores the key, so null, unknown and stored values all resolve to EXOPLAYER_PRIMARY.
         */
        fun fromKey(key: String?): PlayerEnginePreference {
            return EXOPLAYER_PRIMARY
        }
    }
}
