/*
 * Room queries over the media cache table that upsert rows by mediaId, read them by recency,
 * record when each was used, and prune or total them.
 */
package com.zalsalia.player.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Data Access Object for Media table
 */
@Dao
interface MediaDao {

    /**
     * REPLACE makes an insert with an existing mediaId overwrite that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: MediaEntity)

    @Query("SELECT * FROM media WHERE mediaId = :mediaId")
    suspend fun getById(mediaId: String): MediaEntity?

    @Query("SELECT * FROM media WHERE mediaId IN (:mediaIds)")
    suspend fun getByIds(mediaIds: List<String>): List<MediaEntity>

    @Query("SELECT * FROM media ORDER BY lastUsed DESC")
    suspend fun getAll(): List<MediaEntity>

    /**
     * Returns the least recently used rows first, capped at count.
     */
    @Query("SELECT * FROM media ORDER BY lastUsed ASC LIMIT :count")
    suspend fun getOldest(count: Int): List<MediaEntity>

    @Query("UPDATE media SET lastUsed = :time WHERE mediaId = :mediaId")
    suspend fun updateLastUsed(mediaId: String, time: Long = System.currentTimeMillis())

    @Query("DELETE FROM media WHERE mediaId = :mediaId")
    suspend fun deleteById(mediaId: String)

    /**
     * Removes every row whose mediaId is absent from activeIds.
     */
    @Query("DELETE FROM media WHERE mediaId NOT IN (:activeIds)")
    suspend fun deleteNotIn(activeIds: List<String>)

    /**
     * SUM yields null on an empty table, hence Long?.
     */
    @Query("SELECT SUM(fileSize) FROM media")
    suspend fun getTotalSize(): Long?
}
