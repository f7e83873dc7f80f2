/*
 * Drives a parent-facing feed of school notices for a set of linked schools, exposing the list, a
 * loading flag and a status string as state flows. A load first shows a cached copy when one is
 * still fresh, then always queries the realtime database per school: the profile node for a logo,
 * then the notice node. Results from all schools collect into one shared synchronized list, and a
 * shared atomic counter publishes the sorted list and rewrites the cache once every school has
 * reported, by success or failure.
 */
package com.brarerex.parents

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brarerex.parents.data.local.LocalCacheStore
import com.brarerex.parents.models.School
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NewsFeedViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val NEWS_CACHE_PREFIX = "news_feed_v1_"
        /**
         * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        private const val NEWS_CACHE_TTL_MS = 6 * 60 * 60 * 1000L
    }

    private val gson = Gson()

    private val _schoolNotices = MutableStateFlow<List<SchoolNotice>>(emptyList())
    val schoolNotices: StateFlow<List<SchoolNotice>> = _schoolNotices.asStateFlow()

    /** True only while fetching from network when there is no cached data to display. */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    /**
     * Human-readable progress text set at each stage of a load; shows ids, per-school counts and
     * error codes.
     */
    private val _debugInfo = MutableStateFlow("")
    val debugInfo: StateFlow<String> = _debugInfo.asStateFlow()

    init {
        // Runs before any cache read or write in this class, so the store has its context.
        LocalCacheStore.init(application.applicationContext)
    }

    /**
     * Keyed by the sorted set of non-blank ids, so order does not matter: ids ["b", "a", ""] give
     * sig "a,b" and key prefix + hash + "_a,b". The truncated sig keeps long lists bounded while
     * the hash still separates them.
     */
    private fun cacheKeyForSchools(schools: List<School>): String {
        val sig = schools.map { it.id }.filter { it.isNotBlank() }.sorted().joinToString(",")
        return NEWS_CACHE_PREFIX + sig.hashCode() + "_" + sig.take(120)
    }

    private fun loadFromLocalCache(schools: List<School>): List<SchoolNotice>? {
        val key = cacheKeyForSchools(schools)
        // A stale entry counts as a miss even if its JSON is still stored.
        if (!LocalCacheStore.isFresh(key, NEWS_CACHE_TTL_MS)) return null
        val json = LocalCacheStore.getJson(key) ?: return null
        return try {
            val type = object : TypeToken<List<SchoolNotice>>() {}.type
            // A parse failure is logged and also treated as a miss, so the caller falls back to
            // the network.
            gson.fromJson(json, type)
        } catch (e: Exception) {
            Log.w("NewsFeedViewModel", "cache parse failed", e)
            null
        }
    }

    private fun saveToLocalCache(schools: List<School>, data: List<SchoolNotice>) {
        val key = cacheKeyForSchools(schools)
        try {
            // Failures are only logged; the in-memory list has already been published.
            LocalCacheStore.putJson(key, gson.toJson(data))
        } catch (e: Exception) {
            Log.w("NewsFeedViewModel", "cache save failed", e)
        }
    }

    fun loadNoticesForAddedSchools(schools: List<School>) {
        viewModelScope.launch {
            // Blank ids are dropped here; duplicate ids are kept and each is fetched and counted
            // separately.
            val valid = schools.filter { it.id.isNotBlank() }
            if (valid.isEmpty()) {
                _schoolNotices.value = emptyList()
                _isLoading.value = false
                _debugInfo.value = "No valid linked schools for notice load"
                return@launch
            }

            val cached = loadFromLocalCache(valid)
            // An empty cached list is handled like a miss, so the spinner shows instead of an
            // empty feed.
            if (cached != null && cached.isNotEmpty()) {
                _schoolNotices.value = cached
                _isLoading.value = false
                _debugInfo.value = "Showing cached notices (${cached.size}); refreshing…"
            } else {
                _isLoading.value = true
                _debugInfo.value = "Loading notices for ids=${valid.map { it.id }}"
            }
            // Runs whether or not the cache hit, so cached data is always refreshed.
            fetchFromFirebase(valid)
        }
    }

    private fun fetchFromFirebase(valid: List<School>) {

        val db = Firebase.database.reference
        // Filled from several listener callbacks, hence the synchronized wrappers.
        val combined = Collections.synchronizedList(mutableListOf<SchoolNotice>())
        val total = valid.size
        val processed = AtomicInteger(0)
        val schoolCounts = Collections.synchronizedList(mutableListOf<String>())

        fun finishIfComplete() {
            // Each school ends in exactly one call on every success and error path, so the count
            // reaches total once and publishing happens once.
            if (processed.incrementAndGet() == total) {
                // Sorts by the concatenated strings, so newest-first holds only when date and time
                // have fixed-width, zero-padded formats.
                val sorted = combined.sortedByDescending { it.notice.date + it.notice.time }
                _schoolNotices.value = sorted
                _isLoading.value = false
                // Schools that failed contribute nothing, so the saved list may lack their notices
                // until the next load.
                saveToLocalCache(valid, sorted)
                _debugInfo.value = "Notice load done. total=${sorted.size}; perSchool=${schoolCounts.joinToString()}"
            }
        }

        valid.forEach { school ->
            val schoolName = school.schoolName.ifBlank { school.id }
            db.child(school.id).child("school_profile")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // A missing logo becomes an empty string rather than null.
                        val profileLogo = snapshot.child("profilePicDriveId").getValue(String::class.java) ?: ""
                        db.child(school.id).child("Notice")
                            .addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onDataChange(noticeSnap: DataSnapshot) {
                                    var schoolCount = 0
                                    noticeSnap.children.forEach { child ->
                                        val notice = child.getValue(Notice::class.java) ?: return@forEach
                                        combined.add(SchoolNotice(schoolName = schoolName, schoolLogo = profileLogo, notice = notice))
                                        schoolCount++
                                    }
                                    schoolCounts.add("${school.id}:$schoolCount")
                                    finishIfComplete()
                                }

                                override fun onCancelled(error: DatabaseError) {
                                    Log.e("NewsFeedViewModel", "Notice fetch failed for school ${school.id}", error.toException())
                                    schoolCounts.add("${school.id}:error(${error.code})")
                                    finishIfComplete()
                                }
                            })
                    }

                    override fun onCancelled(error: DatabaseError) {
                        Log.e("NewsFeedViewModel", "School profile fetch failed for school ${school.id}", error.toException())
                        // Still try notices — don't drop the school entirely.
                        db.child(school.id).child("Notice")
                            .addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onDataChange(noticeSnap: DataSnapshot) {
                                    var schoolCount = 0
                                    noticeSnap.children.forEach { child ->
                                        val notice = child.getValue(Notice::class.java) ?: return@forEach
                                        combined.add(SchoolNotice(schoolName = schoolName, schoolLogo = "", notice = notice))
                                        schoolCount++
                                    }
                                    schoolCounts.add("${school.id}:$schoolCount")
                                    finishIfComplete()
                                }

                                override fun onCancelled(noticeError: DatabaseError) {
                                    Log.e("NewsFeedViewModel", "Notice fetch failed for school ${school.id}", noticeError.toException())
                                    schoolCounts.add("${school.id}:error(${noticeError.code})")
                                    finishIfComplete()
                                }
                            })
                    }
                })
        }
    }
}
