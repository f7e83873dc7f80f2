/*
 * Stores a student's attendance, exam schedule and latest result as Gson JSON strings in
 * LocalCacheStore, keyed by school id, student number and data type. Each getter first asks
 * isCacheValid whether its entry is fresh within CACHE_TTL_MS, then reads and parses the JSON. It
 * returns null for a stale, absent or unparsable entry, so callers can treat all three the same
 * way, as a cache miss. Setters serialize and write with no checks. The init block runs
 * LocalCacheStore.init before any method on the instance can touch the store.
 */
package com.brarerex.parents.repository

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brarerex.parents.data.local.LocalCacheStore
import com.brarerex.parents.models.AttendanceRecord
import com.brarerex.parents.models.AttendanceSummary
import com.brarerex.parents.models.ExamScheduleItem
import com.brarerex.parents.models.ResultHighlight

/**
 * Local cache for parent data using Gson.
 * Cache duration: 24 hours
 * Cached items: Attendance, Exams, Latest result
 */
class ParentDataCache(context: Context) {
    private val gson = Gson()
    
    init {
        // Uses the application context, whose lifetime is the app's, instead of whatever Context
        // the caller passed in.
        LocalCacheStore.init(context.applicationContext)
    }

    companion object {
        /**
         * 24 * 60 * 60 gives 86,400 as an Int; multiplying by 1000L makes 86,400,000 ms as a Long.
         */
        private const val CACHE_TTL_MS = 24 * 60 * 60 * 1000L // 24 hours
        
        private fun cacheKey(schoolId: String, srNo: String, type: String): String {
            // Every read and write below builds its key here. For example, schoolId "S1", srNo
            // "42" and type "exams" give "pd_S1_42_exams".
            return "pd_${schoolId}_${srNo}_$type"
        }
    }

    /**
     * Check if cache is valid (less than 24 hours old)
     */
    private fun isCacheValid(schoolId: String, srNo: String, type: String): Boolean {
        // Attendance is stored under two keys, so only the records key's freshness is checked. The
        // summary key's age is never consulted.
        val key = if (type == "attendance") {
            cacheKey(schoolId, srNo, "attendance_records")
        } else {
            cacheKey(schoolId, srNo, type)
        }
        return LocalCacheStore.isFresh(key, CACHE_TTL_MS)
    }

    // --- Attendance Cache ---
    fun getAttendance(schoolId: String, srNo: String): Pair<List<AttendanceRecord>, AttendanceSummary>? {
        if (!isCacheValid(schoolId, srNo, "attendance")) return null
        
        // If either half is missing, the whole attendance entry counts as a miss.
        val recordsJson = LocalCacheStore.getJson(cacheKey(schoolId, srNo, "attendance_records")) ?: return null
        val summaryJson = LocalCacheStore.getJson(cacheKey(schoolId, srNo, "attendance_summary")) ?: return null
        
        // Any Gson parse error yields null, the same result as a miss.
        return try {
            val recordsType = object : TypeToken<List<AttendanceRecord>>() {}.type
            val records: List<AttendanceRecord> = gson.fromJson(recordsJson, recordsType)
            val summary = gson.fromJson(summaryJson, AttendanceSummary::class.java)
            Pair(records, summary)
        } catch (e: Exception) {
            null
        }
    }

    fun setAttendance(schoolId: String, srNo: String, records: List<AttendanceRecord>, summary: AttendanceSummary) {
        // Records go under the key that isCacheValid checks for attendance. The summary is written
        // second.
        LocalCacheStore.putJson(cacheKey(schoolId, srNo, "attendance_records"), gson.toJson(records))
        LocalCacheStore.putJson(cacheKey(schoolId, srNo, "attendance_summary"), gson.toJson(summary))
    }

    // --- Exams Cache ---
    fun getExamSchedules(schoolId: String, srNo: String): List<ExamScheduleItem>? {
        if (!isCacheValid(schoolId, srNo, "exams")) return null
        val json = LocalCacheStore.getJson(cacheKey(schoolId, srNo, "exams")) ?: return null
        return try {
            val type = object : TypeToken<List<ExamScheduleItem>>() {}.type
            // Gson fills objects without running Kotlin constructors, so fields declared non-null
            // can still come back null at runtime.
            val items: List<ExamScheduleItem> = gson.fromJson(json, type)
                // Data class copy ensuring non-null fields if JSON was partial (defensive)
                items.map {
                    // Rebuilding each item through the constructor turns null strings into "" and
                    // a null subjectLines into an empty list. The mapped list is the value of the
                    // try.
                    ExamScheduleItem(
                        examType = it.examType ?: "",
                        title = it.title ?: "",
                        subject = it.subject ?: "",
                        date = it.date ?: "",
                        time = it.time ?: "",
                        subjectLines = it.subjectLines ?: emptyList(),
                        maxMarks = it.maxMarks ?: "",
                        obtainedMarks = it.obtainedMarks ?: ""
                    )
                }
        } catch (e: Exception) {
            null
        }
    }

    fun setExamSchedules(schoolId: String, srNo: String, items: List<ExamScheduleItem>) {
        LocalCacheStore.putJson(cacheKey(schoolId, srNo, "exams"), gson.toJson(items))
    }

    // --- Latest Result Cache ---
    fun getLatestResult(schoolId: String, srNo: String): ResultHighlight? {
        // Follows the same freshness check, read and parse steps as the exam getter, but for a
        // single ResultHighlight.
        if (!isCacheValid(schoolId, srNo, "result")) return null
        val json = LocalCacheStore.getJson(cacheKey(schoolId, srNo, "result")) ?: return null
        return try {
            gson.fromJson(json, ResultHighlight::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun setLatestResult(schoolId: String, srNo: String, result: ResultHighlight) {
        LocalCacheStore.putJson(cacheKey(schoolId, srNo, "result"), gson.toJson(result))
    }
}
