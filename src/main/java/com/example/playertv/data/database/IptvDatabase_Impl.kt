/*
 * Defines the SQLite schema for five tables and hooks it into Room's open, validate and clear
 * lifecycle. The tables hold sources with stored URL and credential columns, user profiles, and
 * three per-profile tables for favorites, watch history and settings, each tied to `profiles` by a
 * cascading foreign key. When the database opens, Room uses the delegate from
 * `createOpenDelegate`: it builds the tables on a fresh file, turns on foreign keys on every open,
 * and checks each live table against the expected layout. The same five table names appear in the
 * DDL, the drop list, the validation, the invalidation tracker and `clearAllTables`, so adding or
 * renaming a table means updating all five places together.
 */
package com.example.playertv.data.database

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "DEPRECATION",
  "REDUNDANT_PROJECTION",
  "REMOVAL"
)
/**
 * Concrete database handed out by Room. Each DAO accessor returns one shared instance per database
 * object, built on first use.
 */
public class IptvDatabase_Impl : IptvDatabase() {
  /**
   * `lazy` defaults to synchronized initialization, so concurrent first calls to `iptvSourceDao()`
   * still construct only one `IptvSourceDao_Impl`, bound to this database.
   */
  private val _iptvSourceDao: Lazy<IptvSourceDao> = lazy {
    IptvSourceDao_Impl(this)
  }

  private val _profileDao: Lazy<ProfileDao> = lazy {
    ProfileDao_Impl(this)
  }

  private val _profileContentDao: Lazy<ProfileContentDao> = lazy {
    ProfileContentDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // In Room's API the first argument is the schema version. The first hash is the one
    // `createAllTables` writes into `room_master_table`, and Room compares it on open to decide
    // whether validation or migration is needed.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "064a8cd625526ea2602a693936c2d793", "bff9122af224d73a7ee56aa711db19b7") {
      // Runs only when the database file is new. Every statement uses IF NOT EXISTS, so running it
      // again on an existing schema leaves the tables and indexes unchanged.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The credential and URL columns are plain TEXT. Whatever encoding their names suggest is
        // applied outside this class before values reach the table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `iptv_sources` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `encryptedUrl` TEXT NOT NULL, `encryptedUsername` TEXT, `encryptedPassword` TEXT, `localPlaylistPath` TEXT, `enabled` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_iptv_sources_name` ON `iptv_sources` (`name`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `profiles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `avatar` TEXT, `isDefault` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `profile_favorites` (`profileId` INTEGER NOT NULL, `sourceId` INTEGER NOT NULL, `itemId` TEXT NOT NULL, `contentType` TEXT NOT NULL, `title` TEXT NOT NULL, `logo` TEXT, `categoryName` TEXT, `addedAt` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, FOREIGN KEY(`profileId`) REFERENCES `profiles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The unique index allows one favorite per (profile, source, item, content type). A second
        // insert with the same four values violates the constraint unless the DAO's conflict
        // strategy handles it.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_profile_favorites_profileId_sourceId_itemId_contentType` ON `profile_favorites` (`profileId`, `sourceId`, `itemId`, `contentType`)")
        // Has the same cascade from `profiles` as favorites. `positionMs` and `durationMs` are
        // stored as integers with no range check at this level.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `watch_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `profileId` INTEGER NOT NULL, `sourceId` INTEGER NOT NULL, `itemId` TEXT NOT NULL, `contentType` TEXT NOT NULL, `title` TEXT NOT NULL, `logo` TEXT, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `lastWatchedAt` INTEGER NOT NULL, FOREIGN KEY(`profileId`) REFERENCES `profiles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Makes the history row for an item unique per profile and source, the same four-column
        // key used by favorites.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_watch_history_profileId_sourceId_itemId_contentType` ON `watch_history` (`profileId`, `sourceId`, `itemId`, `contentType`)")
        // Lets queries that filter by `profileId` and sort by `lastWatchedAt` use an index instead
        // of scanning the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watch_history_profileId_lastWatchedAt` ON `watch_history` (`profileId`, `lastWatchedAt`)")
        // `profileId` is both the primary key and the foreign key, so each profile has at most one
        // settings row. The DEFAULT clauses fill the subtitle columns when an insert leaves them
        // out, and they must match the default strings given in `onValidateSchema` character for
        // character.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `profile_settings` (`profileId` INTEGER NOT NULL, `language` TEXT NOT NULL, `theme` TEXT NOT NULL, `autoplay` INTEGER NOT NULL, `showAdultContent` INTEGER NOT NULL, `subtitlesEnabled` INTEGER NOT NULL DEFAULT 1, `subtitleLanguage` TEXT NOT NULL DEFAULT 'ar', `preferredSubtitleLanguages` TEXT NOT NULL DEFAULT 'ar,en,fr', `automaticSubtitleSearch` INTEGER NOT NULL DEFAULT 1, `subtitleFontSize` REAL NOT NULL DEFAULT 1.0, `subtitleTextColor` TEXT NOT NULL DEFAULT '#FFFFFF', `subtitleBackgroundColor` TEXT NOT NULL DEFAULT '#99000000', `subtitleDelayMs` INTEGER NOT NULL DEFAULT 0, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`profileId`), FOREIGN KEY(`profileId`) REFERENCES `profiles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Room's bookkeeping table. It is created with the schema, but it is absent from the drop
        // list, tracker and clear list, so those operations never touch it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one row under the fixed id, so recreating the schema
        // overwrites the stored hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '064a8cd625526ea2602a693936c2d793')")
      }

      // Removes all five entity tables but leaves the indexes to disappear with their tables and
      // keeps `room_master_table`. Room calls this when it rebuilds the schema destructively.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `iptv_sources`")
        connection.execSQL("DROP TABLE IF EXISTS `profiles`")
        connection.execSQL("DROP TABLE IF EXISTS `profile_favorites`")
        connection.execSQL("DROP TABLE IF EXISTS `watch_history`")
        connection.execSQL("DROP TABLE IF EXISTS `profile_settings`")
      }

      // Nothing extra is needed after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, after creation or migration has finished.
      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite leaves foreign key enforcement off for each new connection. Without this line,
        // deleting a profile would not cascade to its favorites, history and settings, and
        // orphaned `profileId` values could be inserted.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up the change tracking used by the tracker from `createInvalidationTracker`, so
        // observers of the five tables hear about writes.
        internalInitInvalidationTracker(connection)
      }

      // Clears FTS sync triggers before a migration changes tables. No FTS tables are declared
      // here, so this only matters if such triggers exist in the file.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No work is needed after a migration. Validation follows separately.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected `TableInfo` for each table in turn and compares it with what `read`
      // finds in the live file. It returns at the first mismatch, so only one failing table is
      // ever reported, in the order iptv_sources, profiles, profile_favorites, watch_history,
      // profile_settings.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsIptvSources: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The `Column` arguments are name, declared type, not-null flag, position in the primary
        // key (1 for the single key column, 0 otherwise), default value, and origin.
        _columnsIptvSources.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIptvSources.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIptvSources.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIptvSources.put("encryptedUrl", TableInfo.Column("encryptedUrl", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIptvSources.put("encryptedUsername", TableInfo.Column("encryptedUsername", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIptvSources.put("encryptedPassword", TableInfo.Column("encryptedPassword", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIptvSources.put("localPlaylistPath", TableInfo.Column("localPlaylistPath", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIptvSources.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIptvSources.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIptvSources.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIptvSources: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIptvSources: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index entries list the indexed columns and their sort order. A live index that differs
        // in name, uniqueness or column order counts as a mismatch.
        _indicesIptvSources.add(TableInfo.Index("index_iptv_sources_name", false,
            listOf("name"), listOf("ASC")))
        val _infoIptvSources: TableInfo = TableInfo("iptv_sources", _columnsIptvSources,
            _foreignKeysIptvSources, _indicesIptvSources)
        // `read` inspects the table's columns, foreign keys and indexes through the connection. A
        // missing table yields an empty description that will not equal the expected one.
        val _existingIptvSources: TableInfo = read(connection, "iptv_sources")
        // On mismatch, the failure message names the table and its entity class, followed by the
        // expected and found layouts, so a maintainer can diff them.
        if (!_infoIptvSources.equals(_existingIptvSources)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |iptv_sources(com.example.playertv.data.database.IptvSourceEntity).
              | Expected:
              |""".trimMargin() + _infoIptvSources + """
              |
              | Found:
              |""".trimMargin() + _existingIptvSources)
        }
        val _columnsProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProfiles.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("avatar", TableInfo.Column("avatar", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("isDefault", TableInfo.Column("isDefault", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProfiles: TableInfo = TableInfo("profiles", _columnsProfiles, _foreignKeysProfiles,
            _indicesProfiles)
        val _existingProfiles: TableInfo = read(connection, "profiles")
        if (!_infoProfiles.equals(_existingProfiles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |profiles(com.example.playertv.data.database.ProfileEntity).
              | Expected:
              |""".trimMargin() + _infoProfiles + """
              |
              | Found:
              |""".trimMargin() + _existingProfiles)
        }
        val _columnsProfileFavorites: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // In this table `id` is declared last but is still the only primary key column, with
        // position 1. Column order in the map does not affect the comparison.
        _columnsProfileFavorites.put("profileId", TableInfo.Column("profileId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileFavorites.put("sourceId", TableInfo.Column("sourceId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileFavorites.put("itemId", TableInfo.Column("itemId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileFavorites.put("contentType", TableInfo.Column("contentType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileFavorites.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileFavorites.put("logo", TableInfo.Column("logo", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileFavorites.put("categoryName", TableInfo.Column("categoryName", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileFavorites.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileFavorites.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProfileFavorites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The `ForeignKey` arguments are the referenced table, the on-delete action, the on-update
        // action, the local columns and the referenced columns. They mirror the CASCADE and NO
        // ACTION clauses in the DDL.
        _foreignKeysProfileFavorites.add(TableInfo.ForeignKey("profiles", "CASCADE", "NO ACTION",
            listOf("profileId"), listOf("id")))
        val _indicesProfileFavorites: MutableSet<TableInfo.Index> = mutableSetOf()
        // Uniqueness is part of the comparison. A live copy of this index created without UNIQUE
        // would fail validation even though its columns match.
        _indicesProfileFavorites.add(TableInfo.Index("index_profile_favorites_profileId_sourceId_itemId_contentType",
            true, listOf("profileId", "sourceId", "itemId", "contentType"),
            listOf("ASC", "ASC", "ASC", "ASC")))
        val _infoProfileFavorites: TableInfo = TableInfo("profile_favorites",
            _columnsProfileFavorites, _foreignKeysProfileFavorites, _indicesProfileFavorites)
        val _existingProfileFavorites: TableInfo = read(connection, "profile_favorites")
        if (!_infoProfileFavorites.equals(_existingProfileFavorites)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |profile_favorites(com.example.playertv.data.database.ProfileFavoriteEntity).
              | Expected:
              |""".trimMargin() + _infoProfileFavorites + """
              |
              | Found:
              |""".trimMargin() + _existingProfileFavorites)
        }
        val _columnsWatchHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWatchHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("profileId", TableInfo.Column("profileId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("sourceId", TableInfo.Column("sourceId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("itemId", TableInfo.Column("itemId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("contentType", TableInfo.Column("contentType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("logo", TableInfo.Column("logo", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("lastWatchedAt", TableInfo.Column("lastWatchedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWatchHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWatchHistory.add(TableInfo.ForeignKey("profiles", "CASCADE", "NO ACTION",
            listOf("profileId"), listOf("id")))
        val _indicesWatchHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both watch_history indexes must exist with exactly these names and flags for validation
        // to pass.
        _indicesWatchHistory.add(TableInfo.Index("index_watch_history_profileId_sourceId_itemId_contentType",
            true, listOf("profileId", "sourceId", "itemId", "contentType"),
            listOf("ASC", "ASC", "ASC", "ASC")))
        // This index is non-unique, so many history rows can share one `profileId` and timestamp.
        _indicesWatchHistory.add(TableInfo.Index("index_watch_history_profileId_lastWatchedAt",
            false, listOf("profileId", "lastWatchedAt"), listOf("ASC", "ASC")))
        val _infoWatchHistory: TableInfo = TableInfo("watch_history", _columnsWatchHistory,
            _foreignKeysWatchHistory, _indicesWatchHistory)
        val _existingWatchHistory: TableInfo = read(connection, "watch_history")
        if (!_infoWatchHistory.equals(_existingWatchHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |watch_history(com.example.playertv.data.database.WatchHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoWatchHistory + """
              |
              | Found:
              |""".trimMargin() + _existingWatchHistory)
        }
        val _columnsProfileSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProfileSettings.put("profileId", TableInfo.Column("profileId", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileSettings.put("language", TableInfo.Column("language", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileSettings.put("theme", TableInfo.Column("theme", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileSettings.put("autoplay", TableInfo.Column("autoplay", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileSettings.put("showAdultContent", TableInfo.Column("showAdultContent", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Defaults are compared as SQL text. Numeric defaults appear bare, like `1`.
        _columnsProfileSettings.put("subtitlesEnabled", TableInfo.Column("subtitlesEnabled", "INTEGER",
            true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        // Text defaults keep their single quotes, here `'ar'`, because that is how the default is
        // written in the CREATE statement.
        _columnsProfileSettings.put("subtitleLanguage", TableInfo.Column("subtitleLanguage", "TEXT",
            true, 0, "'ar'", TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileSettings.put("preferredSubtitleLanguages",
            TableInfo.Column("preferredSubtitleLanguages", "TEXT", true, 0, "'ar,en,fr'",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileSettings.put("automaticSubtitleSearch",
            TableInfo.Column("automaticSubtitleSearch", "INTEGER", true, 0, "1",
            TableInfo.CREATED_FROM_ENTITY))
        // The REAL column's default is written `1.0`, matching the DDL literal exactly, not just
        // the numeric value.
        _columnsProfileSettings.put("subtitleFontSize", TableInfo.Column("subtitleFontSize", "REAL",
            true, 0, "1.0", TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileSettings.put("subtitleTextColor", TableInfo.Column("subtitleTextColor", "TEXT",
            true, 0, "'#FFFFFF'", TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileSettings.put("subtitleBackgroundColor",
            TableInfo.Column("subtitleBackgroundColor", "TEXT", true, 0, "'#99000000'",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileSettings.put("subtitleDelayMs", TableInfo.Column("subtitleDelayMs", "INTEGER",
            true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileSettings.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProfileSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysProfileSettings.add(TableInfo.ForeignKey("profiles", "CASCADE", "NO ACTION",
            listOf("profileId"), listOf("id")))
        val _indicesProfileSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProfileSettings: TableInfo = TableInfo("profile_settings", _columnsProfileSettings,
            _foreignKeysProfileSettings, _indicesProfileSettings)
        val _existingProfileSettings: TableInfo = read(connection, "profile_settings")
        if (!_infoProfileSettings.equals(_existingProfileSettings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |profile_settings(com.example.playertv.data.database.ProfileSettingsEntity).
              | Expected:
              |""".trimMargin() + _infoProfileSettings + """
              |
              | Found:
              |""".trimMargin() + _existingProfileSettings)
        }
        // All five tables matched, so the open continues with no error message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The shadow-table and view maps are empty because the schema has no FTS tables or views. Only
   * the five listed tables produce change notifications.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "iptv_sources", "profiles",
        "profile_favorites", "watch_history", "profile_settings")
  }

  /**
   * Empties the rows of all five tables while keeping the schema. Passing true tells Room that
   * foreign keys are in use, because three of the tables reference `profiles`.
   */
  public override fun clearAllTables() {
    super.performClear(true, "iptv_sources", "profiles", "profile_favorites", "watch_history",
        "profile_settings")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation says it needs, so Room can
   * check that those converters were supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(IptvSourceDao::class, IptvSourceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProfileDao::class, ProfileDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProfileContentDao::class, ProfileContentDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class contributes no automatic migrations between schema
   * versions.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same cached implementation, built on first access by the lazy field
   * above.
   */
  public override fun iptvSourceDao(): IptvSourceDao = _iptvSourceDao.value

  public override fun profileDao(): ProfileDao = _profileDao.value

  public override fun profileContentDao(): ProfileContentDao = _profileContentDao.value
}
