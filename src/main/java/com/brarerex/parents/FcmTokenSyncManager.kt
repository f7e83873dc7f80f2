/*
 * Keeps this device's FCM token registered in Realtime Database under each linked student. The
 * "schoolId|srNo" keys are saved to private SharedPreferences on every sync, so onNewToken can
 * register a rotated token without the student list, and clearLinkedStudents erases them. Each key
 * writes the same token record to two paths: one per school and student, and a legacy one keyed by
 * srNo alone.
 */
package com.brarerex.parents

import android.content.Context
import android.util.Base64
import android.util.Log
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.messaging.FirebaseMessaging
import com.brarerex.parents.models.LinkedStudent

object FcmTokenSyncManager {
    private const val PREFS = "fcm_sync_prefs"
    private const val KEY_LINKED = "linked_student_keys"

    fun syncCurrentTokenForLinkedStudents(
        context: Context,
        linkedStudents: List<LinkedStudent>,
    ) {
        // "|" is never blank, so keys with blank parts pass this filter; syncTokenToDatabase skips
        // them.
        val linkedKeys = linkedStudents
            .map { "${it.schoolId}|${it.srNo}" }
            .filter { it.isNotBlank() }
            .toSet()

        // Written before the empty check, so an empty list replaces any keys saved earlier.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_LINKED, linkedKeys)
            .apply()

        if (linkedKeys.isEmpty()) return

        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                syncTokenToDatabase(token, linkedKeys)
            }
            .addOnFailureListener { err ->
                Log.e("ParentFCM", "Failed to get FCM token: ${err.message}")
            }
    }

    fun onNewToken(context: Context, token: String) {
        val linkedKeys = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_LINKED, emptySet())
            ?.toSet()
            ?: emptySet()
        if (linkedKeys.isEmpty()) return
        syncTokenToDatabase(token, linkedKeys)
    }

    fun clearLinkedStudents(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_LINKED)
            .apply()
    }

    private fun syncTokenToDatabase(token: String, linkedKeys: Set<String>) {
        if (token.isBlank()) return
        // URL-safe Base64 with NO_WRAP gives a single-line child key without '/', which the
        // database would treat as a path separator.
        val tokenKey = Base64.encodeToString(token.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        val db = FirebaseDatabase.getInstance().reference
        val tokenData = hashMapOf<String, Any>(
            "token" to token,
            "platform" to "android",
            "updatedAt" to ServerValue.TIMESTAMP,
        )

        linkedKeys.forEach { key ->
            val parts = key.split("|")
            // An id containing '|' splits into more than two parts and is skipped.
            if (parts.size != 2) return@forEach
            val schoolId = parts[0]
            val srNo = parts[1]
            if (schoolId.isBlank() || srNo.isBlank()) return@forEach

            db.child("parent_token_map").child(schoolId).child(srNo).child(tokenKey).setValue(tokenData)
            db.child("parent_token_map_legacy").child(srNo).child(tokenKey).setValue(tokenData)
        }
    }
}
