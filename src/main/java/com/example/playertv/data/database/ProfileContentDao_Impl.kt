/*
 * Maps two per-profile SQLite tables, `profile_favorites` and `watch_history`, to entity objects
 * through Room's connection API. Writes go through two insert adapters built once in `init`, or
 * through DELETE statements. Point lookups and the two observers bind the same key columns:
 * profileId, sourceId, itemId and contentType. The observe methods return Flows that re-run their
 * SELECT whenever Room reports a change to the named table, so every write here reaches open
 * observers without extra calls. Each statement is prepared, bound, stepped and closed inside one
 * connection block, and nothing else is kept between calls besides the database handle and the
 * adapters.
 */
package com.example.playertv.data.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ProfileContentDao over a single RoomDatabase; all reads and writes borrow a
 * connection from it per call, so an instance holds no cursor or statement between calls.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
public class ProfileContentDao_Impl(
  __db: RoomDatabase,
) : ProfileContentDao {
  /**
   * Source of connections for every method; set once in init and never reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Reused for every addFavorite call; its bind order must match the column list in its INSERT
   * text.
   */
  private val __insertAdapterOfProfileFavoriteEntity: EntityInsertAdapter<ProfileFavoriteEntity>

  /**
   * Reused for every saveWatchProgress call; unlike the favorites adapter, id is the first
   * placeholder here.
   */
  private val __insertAdapterOfWatchHistoryEntity: EntityInsertAdapter<WatchHistoryEntity>
  /**
   * Fields are assigned here rather than at declaration, so both adapters exist before any DAO
   * method can run.
   */
  init {
    this.__db = __db
    // INSERT OR REPLACE deletes any existing row that conflicts on a key or unique constraint and
    // writes the new one, so calling addFavorite twice for the same key leaves one row, not two.
    this.__insertAdapterOfProfileFavoriteEntity = object : EntityInsertAdapter<ProfileFavoriteEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite picks a fresh key when id is an integer
      // primary key; e.g. id 0 inserts a new row, while id 42 replaces row 42.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `profile_favorites` (`profileId`,`sourceId`,`itemId`,`contentType`,`title`,`logo`,`categoryName`,`addedAt`,`id`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))"

      protected override fun bind(statement: SQLiteStatement, entity: ProfileFavoriteEntity) {
        statement.bindLong(1, entity.profileId)
        statement.bindLong(2, entity.sourceId)
        statement.bindText(3, entity.itemId)
        statement.bindText(4, entity.contentType)
        statement.bindText(5, entity.title)
        // Nullable columns need bindNull explicitly because bindText takes a non-null String.
        val _tmpLogo: String? = entity.logo
        if (_tmpLogo == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpLogo)
        }
        val _tmpCategoryName: String? = entity.categoryName
        if (_tmpCategoryName == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCategoryName)
        }
        statement.bindLong(8, entity.addedAt)
        // The id is bound last to match its last position in the column list above; reordering one
        // without the other would write values into the wrong columns.
        statement.bindLong(9, entity.id)
      }
    }
    this.__insertAdapterOfWatchHistoryEntity = object : EntityInsertAdapter<WatchHistoryEntity>() {
      // Same replace and nullif(?, 0) rules as favorites, but id is placeholder 1, so bind indexes
      // 2 to 10 shift by one against the favorites adapter.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `watch_history` (`id`,`profileId`,`sourceId`,`itemId`,`contentType`,`title`,`logo`,`positionMs`,`durationMs`,`lastWatchedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WatchHistoryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.profileId)
        statement.bindLong(3, entity.sourceId)
        statement.bindText(4, entity.itemId)
        statement.bindText(5, entity.contentType)
        statement.bindText(6, entity.title)
        val _tmpLogo: String? = entity.logo
        if (_tmpLogo == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLogo)
        }
        statement.bindLong(8, entity.positionMs)
        statement.bindLong(9, entity.durationMs)
        statement.bindLong(10, entity.lastWatchedAt)
      }
    }
  }

  /**
   * Runs as a write (read-only false) inside a transaction, so the insert is atomic and Room can
   * notify Flows watching `profile_favorites` when it commits.
   */
  public override suspend fun addFavorite(favorite: ProfileFavoriteEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProfileFavoriteEntity.insert(_connection, favorite)
  }

  /**
   * Upserts one progress row; because the call replaces the row, positionMs, durationMs and
   * lastWatchedAt overwrite earlier values instead of merging with them.
   */
  public override suspend fun saveWatchProgress(history: WatchHistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWatchHistoryEntity.insert(_connection, history)
  }

  /**
   * Emits the profile's favorites newest first by addedAt, and emits again after each committed
   * change to `profile_favorites`; a profile with no rows emits an empty list, not null.
   */
  public override fun observeFavorites(profileId: Long): Flow<List<ProfileFavoriteEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM profile_favorites
        |        WHERE profileId = ?
        |        ORDER BY addedAt DESC, title ASC
        |    
        """.trimMargin()
    // The table array tells Room which invalidations re-run the query; a change to any other table
    // does not trigger a new emission.
    return createFlow(__db, false, arrayOf("profile_favorites")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, profileId)
        // Indexes are resolved by name once before the row loop, so the mapping does not depend on
        // the column order of SELECT *; a missing column throws here before any row is read.
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfLogo: Int = getColumnIndexOrThrow(_stmt, "logo")
        val _columnIndexOfCategoryName: Int = getColumnIndexOrThrow(_stmt, "categoryName")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: MutableList<ProfileFavoriteEntity> = mutableListOf()
        // step() returns false after the last row, so the loop ends cleanly and yields an empty
        // list when nothing matches.
        while (_stmt.step()) {
          val _item: ProfileFavoriteEntity
          val _tmpProfileId: Long
          _tmpProfileId = _stmt.getLong(_columnIndexOfProfileId)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpLogo: String?
          if (_stmt.isNull(_columnIndexOfLogo)) {
            _tmpLogo = null
          } else {
            _tmpLogo = _stmt.getText(_columnIndexOfLogo)
          }
          val _tmpCategoryName: String?
          if (_stmt.isNull(_columnIndexOfCategoryName)) {
            _tmpCategoryName = null
          } else {
            _tmpCategoryName = _stmt.getText(_columnIndexOfCategoryName)
          }
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          // Arguments are positional and must follow the entity constructor's parameter order,
          // which puts id last for this entity.
          _item = ProfileFavoriteEntity(_tmpProfileId,_tmpSourceId,_tmpItemId,_tmpContentType,_tmpTitle,_tmpLogo,_tmpCategoryName,_tmpAddedAt,_tmpId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Asks SQLite whether a favorite with all four key values exists; no row data is read back.
   */
  public override suspend fun isFavorite(
    profileId: Long,
    sourceId: Long,
    itemId: String,
    contentType: String,
  ): Boolean {
    val _sql: String = """
        |
        |        SELECT EXISTS(
        |            SELECT 1 FROM profile_favorites
        |            WHERE profileId = ?
        |            AND sourceId = ?
        |            AND itemId = ?
        |            AND contentType = ?
        |        )
        |    
        """.trimMargin()
    // Read-only and without a transaction, since a single SELECT needs neither.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, profileId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 3
        _stmt.bindText(_argIndex, itemId)
        _argIndex = 4
        _stmt.bindText(_argIndex, contentType)
        val _result: Boolean
        // EXISTS always yields exactly one row holding 0 or 1, so the true branch normally decides
        // the result; the false branch covers a step that returns no row.
        if (_stmt.step()) {
          val _tmp: Int
          // The 0 or 1 is read as a Long and narrowed; any nonzero value counts as true.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the profile's history with the most recently watched item first, and re-emits after each
   * committed write to `watch_history`, including the upserts from saveWatchProgress.
   */
  public override fun observeWatchHistory(profileId: Long): Flow<List<WatchHistoryEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM watch_history
        |        WHERE profileId = ?
        |        ORDER BY lastWatchedAt DESC, title ASC
        |    
        """.trimMargin()
    // Uses the same invalidation mechanism as observeFavorites but watches only `watch_history`,
    // so favorite edits never re-run this query.
    return createFlow(__db, false, arrayOf("watch_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, profileId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfLogo: Int = getColumnIndexOrThrow(_stmt, "logo")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfLastWatchedAt: Int = getColumnIndexOrThrow(_stmt, "lastWatchedAt")
        val _result: MutableList<WatchHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WatchHistoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpProfileId: Long
          _tmpProfileId = _stmt.getLong(_columnIndexOfProfileId)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpLogo: String?
          if (_stmt.isNull(_columnIndexOfLogo)) {
            _tmpLogo = null
          } else {
            _tmpLogo = _stmt.getText(_columnIndexOfLogo)
          }
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpLastWatchedAt: Long
          _tmpLastWatchedAt = _stmt.getLong(_columnIndexOfLastWatchedAt)
          // Here id comes first, matching the WatchHistoryEntity constructor's order; the
          // favorites mapping puts id last.
          _item = WatchHistoryEntity(_tmpId,_tmpProfileId,_tmpSourceId,_tmpItemId,_tmpContentType,_tmpTitle,_tmpLogo,_tmpPositionMs,_tmpDurationMs,_tmpLastWatchedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the stored progress for one item or null when none exists; callers can treat null as
   * never watched.
   */
  public override suspend fun getWatchProgress(
    profileId: Long,
    sourceId: Long,
    itemId: String,
    contentType: String,
  ): WatchHistoryEntity? {
    // LIMIT 1 with no ORDER BY means that when several rows match, the one returned is whichever
    // SQLite produces first.
    val _sql: String = """
        |
        |        SELECT * FROM watch_history
        |        WHERE profileId = ?
        |        AND sourceId = ?
        |        AND itemId = ?
        |        AND contentType = ?
        |        LIMIT 1
        |    
        """.trimMargin()
    // A read-only suspending call, so it must be called from a coroutine and returns after the
    // single row is mapped.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, profileId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 3
        _stmt.bindText(_argIndex, itemId)
        _argIndex = 4
        _stmt.bindText(_argIndex, contentType)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfLogo: Int = getColumnIndexOrThrow(_stmt, "logo")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfLastWatchedAt: Int = getColumnIndexOrThrow(_stmt, "lastWatchedAt")
        val _result: WatchHistoryEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpProfileId: Long
          _tmpProfileId = _stmt.getLong(_columnIndexOfProfileId)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpLogo: String?
          if (_stmt.isNull(_columnIndexOfLogo)) {
            _tmpLogo = null
          } else {
            _tmpLogo = _stmt.getText(_columnIndexOfLogo)
          }
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpLastWatchedAt: Long
          _tmpLastWatchedAt = _stmt.getLong(_columnIndexOfLastWatchedAt)
          // Builds the entity with the same positional order as observeWatchHistory; a change to
          // the entity's parameters must be mirrored in both places.
          _result = WatchHistoryEntity(_tmpId,_tmpProfileId,_tmpSourceId,_tmpItemId,_tmpContentType,_tmpTitle,_tmpLogo,_tmpPositionMs,_tmpDurationMs,_tmpLastWatchedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the favorite matching all four keys; a non-matching key is not an error and changes no
   * rows.
   */
  public override suspend fun removeFavorite(
    profileId: Long,
    sourceId: Long,
    itemId: String,
    contentType: String,
  ) {
    val _sql: String = """
        |
        |        DELETE FROM profile_favorites
        |        WHERE profileId = ?
        |        AND sourceId = ?
        |        AND itemId = ?
        |        AND contentType = ?
        |    
        """.trimMargin()
    // A write in a transaction, so observers of `profile_favorites` are notified once it commits.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, profileId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 3
        _stmt.bindText(_argIndex, itemId)
        _argIndex = 4
        _stmt.bindText(_argIndex, contentType)
        // A single step runs the DELETE; the number of affected rows is not read or returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every favorite of one profile in one statement; other profiles' rows are untouched.
   */
  public override suspend fun clearFavorites(profileId: Long) {
    val _sql: String = "DELETE FROM profile_favorites WHERE profileId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, profileId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the progress row or rows for one item of one profile; all four keys must match, so a
   * different contentType with the same itemId survives.
   */
  public override suspend fun removeFromHistory(
    profileId: Long,
    sourceId: Long,
    itemId: String,
    contentType: String,
  ) {
    val _sql: String = """
        |
        |        DELETE FROM watch_history
        |        WHERE profileId = ?
        |        AND sourceId = ?
        |        AND itemId = ?
        |        AND contentType = ?
        |    
        """.trimMargin()
    // Runs as a transactional write like the other deletes, which triggers a re-emission in
    // observeWatchHistory.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, profileId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 3
        _stmt.bindText(_argIndex, itemId)
        _argIndex = 4
        _stmt.bindText(_argIndex, contentType)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Wipes one profile's whole watch history; favorites are kept because only `watch_history` is
   * touched.
   */
  public override suspend fun clearWatchHistory(profileId: Long) {
    val _sql: String = "DELETE FROM watch_history WHERE profileId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, profileId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every column maps directly to Long or String, so no type converters are needed and the list is
   * empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
