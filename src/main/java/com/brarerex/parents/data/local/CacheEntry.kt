/*
 * One cached JSON string per key, stamped with the epoch-millisecond time of its last write.
 */
package com.brarerex.parents.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cache_entries")
data class CacheEntry(
    @PrimaryKey val cacheKey: String,
    val json: String,
    val updatedAtMs: Long
)
