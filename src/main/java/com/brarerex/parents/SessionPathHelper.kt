/*
 * Resolves the academic session under which a school's database data lives. A valid session is
 * cached per school in private SharedPreferences. Reads fall back to a session computed from the
 * current year, and schoolSessionRootRef turns the result into the path schoolId/session.
 */
package com.brarerex.parents

import android.content.Context
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.util.Calendar
import java.util.Locale

object SessionPathHelper {
    private const val PREFS_NAME = "parents_session_prefs"
    private const val KEY_PREFIX = "session_"
    /**
     * Accepts exactly four digits, a dash, and two digits, such as "2024-25". A value like
     * "2024-2025" is rejected.
     */
    private val sessionRegex = Regex("^\\d{4}-\\d{2}$")

    fun normalizeSession(raw: String?): String? {
        val clean = raw?.trim().orEmpty()
        return if (sessionRegex.matches(clean)) clean else null
    }

    fun buildFallbackSession(): String {
        val now = Calendar.getInstance()
        val startYear = now.get(Calendar.YEAR)
        // In 2024 this gives "2024-25", and 2099 gives "2099-00". It uses the calendar year,
        // whatever the month.
        val endYear = (startYear + 1) % 100
        return String.format(Locale.US, "%d-%02d", startYear, endYear)
    }

    fun cacheSessionForSchool(context: Context, schoolId: String, session: String) {
        // Blank ids would all share the key "session_", so they are skipped. An invalid session
        // returns early and leaves the cached value untouched.
        if (schoolId.isBlank()) return
        val normalized = normalizeSession(session) ?: return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PREFIX + schoolId, normalized)
            .apply()
    }

    fun getCachedOrFallback(context: Context, schoolId: String): String {
        if (schoolId.isBlank()) return buildFallbackSession()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return normalizeSession(prefs.getString(KEY_PREFIX + schoolId, null))
            ?: buildFallbackSession()
    }

    fun schoolSessionRootRef(context: Context, schoolId: String): DatabaseReference {
        val session = getCachedOrFallback(context, schoolId)
        return FirebaseDatabase.getInstance().reference.child(schoolId).child(session)
    }
}
