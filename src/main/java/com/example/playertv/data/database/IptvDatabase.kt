/*
 * Defines the app's Room database, which holds IPTV sources plus per-profile data: profiles,
 * favorites, watch history and settings. It is at schema version 3, and older installs are brought
 * up to date by two hand-written migrations that run in order, 1→2 and then 2→3. Callers get DAOs
 * from the single shared instance returned by getInstance, which builds the database lazily the
 * first time it is called.
 */
package com.example.playertv.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The entity list and version number must agree with what the migrations produce, because Room
 * checks the migrated schema against these entities when it opens the database and fails on a
 * mismatch. With exportSchema false, no schema file is written at build time.
 */
@Database(
    entities = [
        IptvSourceEntity::class,

        ProfileEntity::class,
        ProfileFavoriteEntity::class,
        WatchHistoryEntity::class,
        ProfileSettingsEntity::class
    ],
    version = 3,
    exportSchema = false
)
abstract class IptvDatabase : RoomDatabase() {

    abstract fun iptvSourceDao(): IptvSourceDao



    abstract fun profileDao(): ProfileDao

    abstract fun profileContentDao(): ProfileContentDao

    companion object {

        /**
         * Creates the profiles table and its three child tables. Each child's profileId references
         * profiles(id) with ON DELETE CASCADE, so where foreign keys are enforced, deleting a
         * profile also removes its favorites, history and settings. IF NOT EXISTS means rerunning
         * a statement skips a table that already exists instead of failing.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The parent table is created first, ahead of the tables that reference it.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS profiles (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        name TEXT NOT NULL,
                        avatar TEXT,
                        isDefault INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS profile_favorites (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        profileId INTEGER NOT NULL,
                        sourceId INTEGER NOT NULL,
                        itemId TEXT NOT NULL,
                        contentType TEXT NOT NULL,
                        title TEXT NOT NULL,
                        logo TEXT,
                        categoryName TEXT,
                        addedAt INTEGER NOT NULL,
                        FOREIGN KEY(profileId) REFERENCES profiles(id)
                        ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )

                // The unique index allows at most one favorite per profile, source, item and
                // content type, so inserting the same combination twice violates the constraint.
                // The index name follows Room's default index_<table>_<columns> pattern.
                db.execSQL(
                    """
                    CREATE UNIQUE INDEX IF NOT EXISTS
                    index_profile_favorites_profileId_sourceId_itemId_contentType
                    ON profile_favorites (
                        profileId,
                        sourceId,
                        itemId,
                        contentType
                    )
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS watch_history (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        profileId INTEGER NOT NULL,
                        sourceId INTEGER NOT NULL,
                        itemId TEXT NOT NULL,
                        contentType TEXT NOT NULL,
                        title TEXT NOT NULL,
                        logo TEXT,
                        positionMs INTEGER NOT NULL,
                        durationMs INTEGER NOT NULL,
                        lastWatchedAt INTEGER NOT NULL,
                        FOREIGN KEY(profileId) REFERENCES profiles(id)
                        ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )

                // Allows only one history row per profile, source, item and content type, so
                // saving progress again for the same item has to update or replace the existing
                // row rather than add a new one.
                db.execSQL(
                    """
                    CREATE UNIQUE INDEX IF NOT EXISTS
                    index_watch_history_profileId_sourceId_itemId_contentType
                    ON watch_history (
                        profileId,
                        sourceId,
                        itemId,
                        contentType
                    )
                    """.trimIndent()
                )

                // Lets lookups that filter by profileId and order by lastWatchedAt use this index
                // instead of scanning the table.
                db.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS
                    index_watch_history_profileId_lastWatchedAt
                    ON watch_history (profileId, lastWatchedAt)
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS profile_settings (
                        profileId INTEGER NOT NULL PRIMARY KEY,
                        language TEXT NOT NULL,
                        theme TEXT NOT NULL,
                        autoplay INTEGER NOT NULL,
                        showAdultContent INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        FOREIGN KEY(profileId) REFERENCES profiles(id)
                        ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
            }
        }


        /**
         * Adds the subtitle settings to profile_settings. SQLite only accepts ADD COLUMN ... NOT
         * NULL when a DEFAULT is given, and existing rows receive that default; for example, a
         * version-2 row ends up with subtitlesEnabled 1 and subtitleDelayMs 0.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    ALTER TABLE profile_settings
                    ADD COLUMN subtitlesEnabled INTEGER NOT NULL DEFAULT 1
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    ALTER TABLE profile_settings
                    ADD COLUMN subtitleLanguage TEXT NOT NULL DEFAULT 'ar'
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    ALTER TABLE profile_settings
                    ADD COLUMN preferredSubtitleLanguages TEXT NOT NULL DEFAULT 'ar,en,fr'
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    ALTER TABLE profile_settings
                    ADD COLUMN automaticSubtitleSearch INTEGER NOT NULL DEFAULT 1
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    ALTER TABLE profile_settings
                    ADD COLUMN subtitleFontSize REAL NOT NULL DEFAULT 1.0
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    ALTER TABLE profile_settings
                    ADD COLUMN subtitleTextColor TEXT NOT NULL DEFAULT '#FFFFFF'
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    ALTER TABLE profile_settings
                    ADD COLUMN subtitleBackgroundColor TEXT NOT NULL DEFAULT '#99000000'
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    ALTER TABLE profile_settings
                    ADD COLUMN subtitleDelayMs INTEGER NOT NULL DEFAULT 0
                    """.trimIndent()
                )
            }
        }

        @Volatile
        private var INSTANCE: IptvDatabase? = null

        /**
         * Uses double-checked locking: the first check skips the lock once the instance exists,
         * and the second check inside synchronized stops two racing threads from each building a
         * database. Using applicationContext keeps an Activity from being held by the singleton. A
         * version-1 install upgrades by chaining both migrations; any starting version without a
         * migration path makes Room throw when it opens the database, since no destructive
         * fallback is configured.
         */
        fun getInstance(context: Context): IptvDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    IptvDatabase::class.java,
                    "alin_tv_database"
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
