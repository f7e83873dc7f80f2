/*
 * Wraps the Room database as a process-wide cache of JSON strings keyed by name, each with its
 * write time. init must run before any other call, because dao() throws otherwise, and a repeated
 * init keeps the first database. Freshness compares the stored time with the current clock and a
 * caller's TTL.
 */
package com.brarerex.parents.data.local

import android.content.Context
import android.util.Log
import androidx.room.Room

object LocalCacheStore {

    private const val DB_NAME = "brarerex_parents_cache.db"

    private var database: AppDatabase? = null

    fun init(context: Context) {
        if (database != null) return
        val app = context.applicationContext
        // Queries run on whatever thread calls them. A schema version change drops the table
        // instead of migrating it.
        database = Room.databaseBuilder(app, AppDatabase::class.java, DB_NAME)
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()
        Log.d("LocalCache", "Room cache DB ready")
    }

    private fun dao(): CacheDao =
        database?.cacheDao()
            ?: error("LocalCacheStore.init() was not called")

    fun getJson(cacheKey: String): String? = dao().getByKey(cacheKey)?.json

    fun putJson(cacheKey: String, json: String) {
        val now = System.currentTimeMillis()
        dao().insert(
            CacheEntry(
                cacheKey = cacheKey,
                json = json,
                updatedAtMs = now
            )
        )
    }

    fun getUpdatedAtMs(cacheKey: String): Long = dao().getByKey(cacheKey)?.updatedAtMs ?: 0L

    fun isFresh(cacheKey: String, ttlMs: Long): Boolean {
        val ts = getUpdatedAtMs(cacheKey)
        // A missing key reads as 0 and is never fresh. With ttlMs 10000, an entry written 5000 ms
        // ago is fresh.
        return ts > 0L && (System.currentTimeMillis() - ts) < ttlMs
    }

    fun remove(cacheKey: String) {
        dao().deleteByKey(cacheKey)
    }
}
