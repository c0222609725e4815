/*
 * Maps the `profiles` and `profile_settings` tables to their entities through Room's connection
 * API, written by hand in the shape Room 2.7 generates (no annotation processor runs in this
 * build). Each query is the one ProfileDao declares, with its named arguments bound as `?`
 * placeholders. The four @Transaction methods run the interface's own bodies inside one
 * transaction, so their reads and writes commit or roll back together.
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
 * Implements ProfileDao over the RoomDatabase passed in. Writes take a writable connection inside
 * a transaction and reads take a read-only one. The helpers execute, queryProfiles and
 * readProfiles share the same prepare, bind, step and close-in-finally pattern as the
 * single-statement methods.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
public class ProfileDao_Impl(
  __db: RoomDatabase,
) : ProfileDao {
  private val __db: RoomDatabase

  /**
   * INSERT OR ABORT, as insertProfile's conflict strategy says: a clash throws instead of replacing.
   */
  private val __insertAdapterOfProfileEntity: EntityInsertAdapter<ProfileEntity>

  /**
   * Uses INSERT OR REPLACE, so a row that clashes on a key or unique constraint is deleted and
   * this one is written in its place. profileId is bound as given, without nullif, so no key is
   * generated for it.
   */
  private val __insertAdapterOfProfileSettingsEntity: EntityInsertAdapter<ProfileSettingsEntity>

  /**
   * Matches by id only; the other fields of the passed entity are ignored.
   */
  private val __deleteAdapterOfProfileEntity: EntityDeleteOrUpdateAdapter<ProfileEntity>

  /**
   * Writes all six columns of the row with the entity's id; OR ABORT throws on a constraint
   * violation and undoes the statement.
   */
  private val __updateAdapterOfProfileEntity: EntityDeleteOrUpdateAdapter<ProfileEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfProfileEntity = object : EntityInsertAdapter<ProfileEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `profiles` (`id`,`name`,`avatar`,`isDefault`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProfileEntity) {
        bindProfile(statement, entity)
      }
    }
    this.__insertAdapterOfProfileSettingsEntity = object : EntityInsertAdapter<ProfileSettingsEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `profile_settings` (`profileId`,`language`,`theme`,`autoplay`,`showAdultContent`,`subtitlesEnabled`,`subtitleLanguage`,`preferredSubtitleLanguages`,`automaticSubtitleSearch`,`subtitleFontSize`,`subtitleTextColor`,`subtitleBackgroundColor`,`subtitleDelayMs`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProfileSettingsEntity) {
        statement.bindLong(1, entity.profileId)
        statement.bindText(2, entity.language)
        statement.bindText(3, entity.theme)
        // Each Boolean is stored as 1 or 0, and getSettings reads any nonzero value back as true.
        statement.bindLong(4, if (entity.autoplay) 1L else 0L)
        statement.bindLong(5, if (entity.showAdultContent) 1L else 0L)
        statement.bindLong(6, if (entity.subtitlesEnabled) 1L else 0L)
        statement.bindText(7, entity.subtitleLanguage)
        statement.bindText(8, entity.preferredSubtitleLanguages)
        statement.bindLong(9, if (entity.automaticSubtitleSearch) 1L else 0L)
        // The Float font size is widened to Double for binding and narrowed back with toFloat in
        // getSettings, so a value such as 18.5 survives the round trip unchanged.
        statement.bindDouble(10, entity.subtitleFontSize.toDouble())
        statement.bindText(11, entity.subtitleTextColor)
        statement.bindText(12, entity.subtitleBackgroundColor)
        statement.bindLong(13, entity.subtitleDelayMs)
        statement.bindLong(14, entity.updatedAt)
      }
    }
    this.__deleteAdapterOfProfileEntity = object : EntityDeleteOrUpdateAdapter<ProfileEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `profiles` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ProfileEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfProfileEntity = object : EntityDeleteOrUpdateAdapter<ProfileEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `profiles` SET `id` = ?,`name` = ?,`avatar` = ?,`isDefault` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ProfileEntity) {
        bindProfile(statement, entity)
        // Parameter 7 is the WHERE id, after the six SET values that bindProfile binds.
        statement.bindLong(7, entity.id)
      }
    }
  }

  /**
   * On success this returns the new row id, which for an entity with id 0 is the key SQLite chose.
   */
  public override suspend fun insertProfile(profile: ProfileEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProfileEntity.insertAndReturnId(_connection, profile)
  }

  /**
   * Uses insert rather than insertAndReturnId, because saveSettings returns nothing.
   */
  public override suspend fun saveSettings(settings: ProfileSettingsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProfileSettingsEntity.insert(_connection, settings)
  }

  public override suspend fun updateProfile(profile: ProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfProfileEntity.handle(_connection, profile)
  }

  public override suspend fun deleteProfile(profile: ProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfProfileEntity.handle(_connection, profile)
  }

  /**
   * The interface body runs inside one transaction that its DAO calls join. super@ProfileDao_Impl
   * selects that body; an unqualified call would re-enter this override and recurse.
   */
  public override suspend fun changeDefaultProfile(profileId: Long): Boolean = performInTransactionSuspending(__db) {
    super@ProfileDao_Impl.changeDefaultProfile(profileId)
  }

  /**
   * Same pattern as changeDefaultProfile: the interface body runs in one transaction and supplies
   * the Boolean.
   */
  public override suspend fun deleteProfileSafely(profileId: Long): Boolean = performInTransactionSuspending(__db) {
    super@ProfileDao_Impl.deleteProfileSafely(profileId)
  }

  /**
   * Returns whatever entity the interface body produces. If that body throws, any writes it made
   * are rolled back with the transaction.
   */
  public override suspend fun createProfileWithSettings(name: String, avatar: String?): ProfileEntity = performInTransactionSuspending(__db) {
    super@ProfileDao_Impl.createProfileWithSettings(name, avatar)
  }

  /**
   * Same transaction wrapping, so the read and any write the body makes see one consistent state.
   */
  public override suspend fun getOrCreateDefaultProfile(): ProfileEntity = performInTransactionSuspending(__db) {
    super@ProfileDao_Impl.getOrCreateDefaultProfile()
  }

  /**
   * Re-runs the SELECT after every committed write to `profiles`.
   */
  public override fun observeProfiles(): Flow<List<ProfileEntity>> {
    // Names compare case-insensitively, so "alice" sorts before "Bob". Equal names fall back to id
    // order, which keeps the list order stable between emissions.
    val _sql: String = "SELECT * FROM profiles ORDER BY name COLLATE NOCASE ASC, id ASC"
    return createFlow(__db, false, arrayOf("profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readProfiles(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * queryProfiles binds profileId to the single placeholder; an id with no row gives an empty list
   * and so null.
   */
  public override suspend fun getProfile(profileId: Long): ProfileEntity? =
      queryProfiles("SELECT * FROM profiles WHERE id = ? LIMIT 1", profileId).firstOrNull()

  /**
   * Matches the 1 that bindProfile writes for true. There is no ORDER BY, so if more than one row
   * had isDefault = 1, the query does not fix which one comes back.
   */
  public override suspend fun getDefaultProfile(): ProfileEntity? =
      queryProfiles("SELECT * FROM profiles WHERE isDefault = 1 LIMIT 1").firstOrNull()

  /**
   * Uses the same order as observeProfiles, so this is the first entry that list would show, or
   * null when there are no profiles.
   */
  public override suspend fun getFirstProfile(): ProfileEntity? =
      queryProfiles("SELECT * FROM profiles ORDER BY name COLLATE NOCASE ASC, id ASC LIMIT 1").firstOrNull()

  public override suspend fun getSettings(profileId: Long): ProfileSettingsEntity? {
    val _sql: String = "SELECT * FROM profile_settings WHERE profileId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, profileId)
        // All fourteen columns are resolved by name before stepping; a missing column throws
        // before any row is read.
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfTheme: Int = getColumnIndexOrThrow(_stmt, "theme")
        val _columnIndexOfAutoplay: Int = getColumnIndexOrThrow(_stmt, "autoplay")
        val _columnIndexOfShowAdultContent: Int = getColumnIndexOrThrow(_stmt, "showAdultContent")
        val _columnIndexOfSubtitlesEnabled: Int = getColumnIndexOrThrow(_stmt, "subtitlesEnabled")
        val _columnIndexOfSubtitleLanguage: Int = getColumnIndexOrThrow(_stmt, "subtitleLanguage")
        val _columnIndexOfPreferredSubtitleLanguages: Int = getColumnIndexOrThrow(_stmt, "preferredSubtitleLanguages")
        val _columnIndexOfAutomaticSubtitleSearch: Int = getColumnIndexOrThrow(_stmt, "automaticSubtitleSearch")
        val _columnIndexOfSubtitleFontSize: Int = getColumnIndexOrThrow(_stmt, "subtitleFontSize")
        val _columnIndexOfSubtitleTextColor: Int = getColumnIndexOrThrow(_stmt, "subtitleTextColor")
        val _columnIndexOfSubtitleBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "subtitleBackgroundColor")
        val _columnIndexOfSubtitleDelayMs: Int = getColumnIndexOrThrow(_stmt, "subtitleDelayMs")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // A single step is enough because LIMIT 1 gives at most one row; no row yields null.
        if (_stmt.step()) {
          ProfileSettingsEntity(
            _stmt.getLong(_columnIndexOfProfileId),
            _stmt.getText(_columnIndexOfLanguage),
            _stmt.getText(_columnIndexOfTheme),
            _stmt.getLong(_columnIndexOfAutoplay).toInt() != 0,
            _stmt.getLong(_columnIndexOfShowAdultContent).toInt() != 0,
            _stmt.getLong(_columnIndexOfSubtitlesEnabled).toInt() != 0,
            _stmt.getText(_columnIndexOfSubtitleLanguage),
            _stmt.getText(_columnIndexOfPreferredSubtitleLanguages),
            _stmt.getLong(_columnIndexOfAutomaticSubtitleSearch).toInt() != 0,
            _stmt.getDouble(_columnIndexOfSubtitleFontSize).toFloat(),
            _stmt.getText(_columnIndexOfSubtitleTextColor),
            _stmt.getText(_columnIndexOfSubtitleBackgroundColor),
            _stmt.getLong(_columnIndexOfSubtitleDelayMs),
            _stmt.getLong(_columnIndexOfUpdatedAt))
        } else {
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getProfilesCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM profiles"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT(*) yields one row even for an empty table, so an empty table reads as 0 here. The
        // else branch covers a result with no row at all, and toInt narrows the Long count.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearDefaultProfile() {
    // Passes no arguments, so execute binds nothing. Only rows now marked as default change, and
    // their updatedAt is left as it was.
    execute("UPDATE profiles SET isDefault = 0 WHERE isDefault = 1")
  }

  public override suspend fun setDefaultProfile(profileId: Long, updatedAt: Long) {
    // Arguments bind in order: updatedAt to the first placeholder, profileId to the second. Other
    // rows keep their isDefault value; clearing them is clearDefaultProfile's job.
    execute("UPDATE profiles SET isDefault = 1, updatedAt = ? WHERE id = ?", updatedAt, profileId)
  }

  public override suspend fun deleteProfileById(profileId: Long) {
    // Removes only the profiles row; nothing here touches profile_settings.
    execute("DELETE FROM profiles WHERE id = ?", profileId)
  }

  /**
   * Runs one write statement in a transaction, binding each Long argument to its `?` in order.
   */
  private suspend fun execute(_sql: String, vararg _args: Long) {
    // Uses a writable connection in a transaction. SQLite parameters count from 1, hence _index +
    // 1, so arguments (5, 9) bind as ?1 = 5 and ?2 = 9.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _args.forEachIndexed { _index, _arg -> _stmt.bindLong(_index + 1, _arg) }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs one read-only SELECT * on `profiles`, binding each Long argument to its `?` in order.
   */
  private suspend fun queryProfiles(_sql: String, vararg _args: Long): List<ProfileEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _args.forEachIndexed { _index, _arg -> _stmt.bindLong(_index + 1, _arg) }
      readProfiles(_stmt)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Binds the six columns in table order; in the insert the id goes through nullif(?, 0), so id 0
   * gets a fresh key.
   */
  private fun bindProfile(statement: SQLiteStatement, entity: ProfileEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.name)
    // avatar is nullable, so a null is bound as SQL NULL, and readProfiles maps it back to null
    // through isNull.
    val _tmpAvatar: String? = entity.avatar
    if (_tmpAvatar == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpAvatar)
    }
    statement.bindLong(4, if (entity.isDefault) 1L else 0L)
    statement.bindLong(5, entity.createdAt)
    statement.bindLong(6, entity.updatedAt)
  }

  private fun readProfiles(_stmt: SQLiteStatement): List<ProfileEntity> {
    // Uses the same by-name lookup as getSettings. The loop ends when step returns false, so a
    // query with no matches gives an empty list; closing the statement is left to the caller.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
    val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "isDefault")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _result: MutableList<ProfileEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(ProfileEntity(
        _stmt.getLong(_columnIndexOfId),
        _stmt.getText(_columnIndexOfName),
        if (_stmt.isNull(_columnIndexOfAvatar)) null else _stmt.getText(_columnIndexOfAvatar),
        _stmt.getLong(_columnIndexOfIsDefault).toInt() != 0,
        _stmt.getLong(_columnIndexOfCreatedAt),
        _stmt.getLong(_columnIndexOfUpdatedAt)))
    }
    return _result
  }

  public companion object {
    /**
     * Empty, because every column maps to Long, String, Boolean or Float without a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
