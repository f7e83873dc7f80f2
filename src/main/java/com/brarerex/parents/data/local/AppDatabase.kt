/*
 * Room database with one table, cache_entries, which LocalCacheStore reaches through its DAO.
 */
package com.brarerex.parents.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [CacheEntry::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun cacheDao(): CacheDao
}
