/*
 * Maps the `iptv_sources` table to IptvSourceEntity through Room's connection API, written by hand
 * in the shape Room 2.7 generates (no annotation processor runs in this build). Each query is the
 * one IptvSourceDao declares, with its named arguments bound as `?` placeholders. replaceSource runs
 * the interface's own body inside one transaction, as its @Transaction asks.
 */
package com.example.playertv.data.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements IptvSourceDao over the RoomDatabase passed in. Each method reaches SQLite through
 * __db, and each prepared statement is closed in a finally block, so an exception while binding or
 * stepping does not leave the statement open.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
public class IptvSourceDao_Impl(
  __db: RoomDatabase,
) : IptvSourceDao {
  private val __db: RoomDatabase

  /**
   * Built once in init. With INSERT OR REPLACE, a row whose id already exists is removed and the
   * entity is written in its place. So if id 5 is present, inserting id 5 replaces that row and
   * does not fail.
   */
  private val __insertAdapterOfIptvSourceEntity: EntityInsertAdapter<IptvSourceEntity>

  /**
   * Matches rows by id alone, so the other fields of the entity passed to deleteSource play no
   * part.
   */
  private val __deleteAdapterOfIptvSourceEntity: EntityDeleteOrUpdateAdapter<IptvSourceEntity>

  /**
   * Rewrites all ten columns of the row whose id equals the entity's id. OR ABORT makes a
   * constraint violation throw and undo this one statement.
   */
  private val __updateAdapterOfIptvSourceEntity: EntityDeleteOrUpdateAdapter<IptvSourceEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfIptvSourceEntity = object : EntityInsertAdapter<IptvSourceEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `iptv_sources` (`id`,`name`,`type`,`encryptedUrl`,`encryptedUsername`,`encryptedPassword`,`localPlaylistPath`,`enabled`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: IptvSourceEntity) {
        bindIptvSource(statement, entity)
      }
    }
    this.__deleteAdapterOfIptvSourceEntity = object : EntityDeleteOrUpdateAdapter<IptvSourceEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `iptv_sources` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: IptvSourceEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfIptvSourceEntity = object : EntityDeleteOrUpdateAdapter<IptvSourceEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `iptv_sources` SET `id` = ?,`name` = ?,`type` = ?,`encryptedUrl` = ?,`encryptedUsername` = ?,`encryptedPassword` = ?,`localPlaylistPath` = ?,`enabled` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: IptvSourceEntity) {
        bindIptvSource(statement, entity)
        // Parameter 11 is the WHERE id, after the ten SET values from bindIptvSource, so the SET
        // id = ? writes the same id back.
        statement.bindLong(11, entity.id)
      }
    }
  }

  /**
   * The arguments false, true ask for a writable connection inside a transaction.
   * insertAndReturnId yields the row id SQLite assigned, so an entity with id 0 comes back with
   * its new key.
   */
  public override suspend fun insertSource(source: IptvSourceEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfIptvSourceEntity.insertAndReturnId(_connection, source)
  }

  /**
   * The row count that handle returns is dropped, and deleting a source that is not in the table
   * changes nothing and raises no error.
   */
  public override suspend fun deleteSource(source: IptvSourceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfIptvSourceEntity.handle(_connection, source)
  }

  public override suspend fun updateSource(source: IptvSourceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfIptvSourceEntity.handle(_connection, source)
  }

  /**
   * performInTransactionSuspending opens one transaction around the whole body. The DAO calls that
   * body makes join it, and an exception from any of them rolls back every write it made.
   */
  public override suspend fun replaceSource(source: IptvSourceEntity): Long = performInTransactionSuspending(__db) {
    // super@IptvSourceDao_Impl selects the interface's own body; an unqualified
    // replaceSource(source) here would call this override again and recurse.
    super@IptvSourceDao_Impl.replaceSource(source)
  }

  public override suspend fun getSourceById(sourceId: Long): IptvSourceEntity? {
    // For an id with no row, readIptvSources returns an empty list and firstOrNull turns it into
    // null.
    val _sql: String = "SELECT * FROM iptv_sources WHERE id = ? LIMIT 1"
    // The arguments true, false ask for a read-only connection with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, sourceId)
        readIptvSources(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSourcesList(): List<IptvSourceEntity> {
    // Oldest first, with createdAt ties broken by id: two sources created at 1000 with ids 7 and 3
    // come out as 3, then 7.
    val _sql: String = "SELECT * FROM iptv_sources ORDER BY createdAt ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readIptvSources(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Re-runs the SELECT after every committed write to `iptv_sources`.
   */
  public override fun observeAllSources(): Flow<List<IptvSourceEntity>> {
    val _sql: String = "SELECT * FROM iptv_sources ORDER BY createdAt ASC, id ASC"
    // false keeps the query out of a transaction; the array names the tables whose writes cause a
    // new emission.
    return createFlow(__db, false, arrayOf("iptv_sources")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readIptvSources(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCurrentSource(): IptvSourceEntity? {
    // This is getSourcesList's order cut to one row, so the result is that list's first element,
    // or null for an empty table. The enabled column is not consulted.
    val _sql: String = "SELECT * FROM iptv_sources ORDER BY createdAt ASC, id ASC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readIptvSources(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllSources() {
    val _sql: String = "DELETE FROM iptv_sources"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step runs the whole DELETE; it yields no row, so its Boolean result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteSourceById(sourceId: Long) {
    val _sql: String = "DELETE FROM iptv_sources WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, sourceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setSourceEnabled(
    sourceId: Long,
    enabled: Boolean,
    updatedAt: Long,
  ) {
    val _sql: String = "UPDATE iptv_sources SET enabled = ?, updatedAt = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Booleans are stored as 0 or 1, the same as the insert adapter writes them.
        _stmt.bindLong(1, if (enabled) 1L else 0L)
        _stmt.bindLong(2, updatedAt)
        _stmt.bindLong(3, sourceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds the ten columns in table order, the id first through nullif(?, 0) in the insert, so id
   * 0 gets a fresh key.
   */
  private fun bindIptvSource(statement: SQLiteStatement, entity: IptvSourceEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.type)
    statement.bindText(4, entity.encryptedUrl)
    // The three nullable columns are adjacent, so index i maps to parameter 5 + i: username to 5,
    // password to 6, playlist path to 7. A null value is bound as SQL NULL, not as text.
    val _nullable: List<String?> = listOf(entity.encryptedUsername, entity.encryptedPassword, entity.localPlaylistPath)
    _nullable.forEachIndexed { _index, _value ->
      if (_value == null) statement.bindNull(5 + _index) else statement.bindText(5 + _index, _value)
    }
    statement.bindLong(8, if (entity.enabled) 1L else 0L)
    statement.bindLong(9, entity.createdAt)
    statement.bindLong(10, entity.updatedAt)
  }

  /**
   * Steps through every row of a SELECT * on `iptv_sources`, resolving the columns by name first.
   */
  private fun readIptvSources(_stmt: SQLiteStatement): List<IptvSourceEntity> {
    // Columns are found by name, so the order in which SELECT * returns them does not matter. A
    // missing column throws here, before any row is read.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfEncryptedUrl: Int = getColumnIndexOrThrow(_stmt, "encryptedUrl")
    val _columnIndexOfEncryptedUsername: Int = getColumnIndexOrThrow(_stmt, "encryptedUsername")
    val _columnIndexOfEncryptedPassword: Int = getColumnIndexOrThrow(_stmt, "encryptedPassword")
    val _columnIndexOfLocalPlaylistPath: Int = getColumnIndexOrThrow(_stmt, "localPlaylistPath")
    val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _result: MutableList<IptvSourceEntity> = mutableListOf()
    // step returns false after the last row, so an empty result gives an empty list. Closing the
    // statement is left to the caller.
    while (_stmt.step()) {
      // Nullable columns are checked with isNull before getText, and enabled is true for any
      // nonzero value, not only 1.
      _result.add(IptvSourceEntity(
        _stmt.getLong(_columnIndexOfId),
        _stmt.getText(_columnIndexOfName),
        _stmt.getText(_columnIndexOfType),
        _stmt.getText(_columnIndexOfEncryptedUrl),
        if (_stmt.isNull(_columnIndexOfEncryptedUsername)) null else _stmt.getText(_columnIndexOfEncryptedUsername),
        if (_stmt.isNull(_columnIndexOfEncryptedPassword)) null else _stmt.getText(_columnIndexOfEncryptedPassword),
        if (_stmt.isNull(_columnIndexOfLocalPlaylistPath)) null else _stmt.getText(_columnIndexOfLocalPlaylistPath),
        _stmt.getLong(_columnIndexOfEnabled).toInt() != 0,
        _stmt.getLong(_columnIndexOfCreatedAt),
        _stmt.getLong(_columnIndexOfUpdatedAt)))
    }
    return _result
  }

  public companion object {
    /**
     * Empty, because every column maps directly to Long, String or Boolean.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
