/*
 * Room database holding only the media table at version 1; mediaDao() gives its queries.
 */
package com.zalsalia.player.db

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room database for the app
 */
@Database(
    entities = [MediaEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun mediaDao(): MediaDao
}
