/*
 * Reads, writes and deletes cache rows by their key, and a lookup returns null when no row
 * matches.
 */
package com.brarerex.parents.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CacheDao {

    @Query("SELECT * FROM cache_entries WHERE cacheKey = :key LIMIT 1")
    fun getByKey(key: String): CacheEntry?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entry: CacheEntry)

    @Query("DELETE FROM cache_entries WHERE cacheKey = :key")
    fun deleteByKey(key: String)
}
