package com.zalsalia.player.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Media entity for caching downloaded videos
 */
@Entity(tableName = "media")
data class MediaEntity(
    @PrimaryKey
    val mediaId: String,
    val fileName: String,
    val localPath: String,
    val remoteUrl: String,
    val fileSize: Long = 0,
    val mediaType: String = "video",
    val hash: String? = null,
    val downloadedAt: Long = System.currentTimeMillis(),
    val lastUsed: Long = System.currentTimeMillis(),
    val isComplete: Boolean = true
)
