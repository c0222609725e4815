/*
 * Room access to the iptv_sources table: reads come back oldest first by createdAt, with id
 * breaking ties, and writes insert, update, toggle or delete rows. replaceSource combines a full
 * delete with an insert, so the table ends up holding just the given source.
 */
package com.example.playertv.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface IptvSourceDao {

    @Query("SELECT * FROM iptv_sources WHERE id = :sourceId LIMIT 1")
    suspend fun getSourceById(sourceId: Long): IptvSourceEntity?

    @Query("SELECT * FROM iptv_sources ORDER BY createdAt ASC, id ASC")
    suspend fun getSourcesList(): List<IptvSourceEntity>

    @Query("SELECT * FROM iptv_sources ORDER BY createdAt ASC, id ASC")
    fun observeAllSources(): Flow<List<IptvSourceEntity>>

    /**
     * Takes the oldest row under the same ordering as the list queries, or null when the table is
     * empty.
     */
    @Query("SELECT * FROM iptv_sources ORDER BY createdAt ASC, id ASC LIMIT 1")
    suspend fun getCurrentSource(): IptvSourceEntity?

    @Query("DELETE FROM iptv_sources")
    suspend fun deleteAllSources()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSource(source: IptvSourceEntity): Long

    @Update
    suspend fun updateSource(source: IptvSourceEntity)

    @Delete
    suspend fun deleteSource(source: IptvSourceEntity)

    @Query("DELETE FROM iptv_sources WHERE id = :sourceId")
    suspend fun deleteSourceById(sourceId: Long)

    @Query("UPDATE iptv_sources SET enabled = :enabled, updatedAt = :updatedAt WHERE id = :sourceId")
    suspend fun setSourceEnabled(sourceId: Long, enabled: Boolean, updatedAt: Long)

    /**
     * Room runs both steps in one transaction, so a failed insert also rolls back the delete.
     */
    @Transaction
    suspend fun replaceSource(source: IptvSourceEntity): Long {
        deleteAllSources()
        return insertSource(source)
    }
}
