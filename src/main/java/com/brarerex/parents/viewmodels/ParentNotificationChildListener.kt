/*
 * Turns each child added under one linked student's notification node into an inbox item and a
 * local notification. The key of the last notification shown is kept in notificationPrefs under
 * key. It is read on every add to skip a repeat and rewritten after each one is shown. A missing
 * title or body falls back to a default, and sourceTag marks items that come from the legacy root.
 * Change, remove and move events are ignored, and a cancel is only logged.
 */
package com.brarerex.parents.viewmodels

import android.util.Log
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.brarerex.parents.models.LinkedStudent
import com.brarerex.parents.models.ParentNotificationItem

class ParentNotificationChildListener(
    private val viewModel: SchoolViewModel,
    private val key: String,
    private val linkedStudent: LinkedStudent,
    private val sourceTag: String
) : ChildEventListener {
    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                // A snapshot without a key cannot be tracked as seen, so it is dropped.
                val notifKey = snapshot.key ?: return
                // The marker is read fresh on every call, so the value written at the end of the
                // previous call is seen here.
                val lastSeenKey = viewModel.notificationPrefs.getString(key, "__none__") ?: "__none__"
                Log.d(
                    "ParentNotif",
                    "onChildAdded notifKey=$notifKey lastSeenKey=$lastSeenKey skip=${lastSeenKey == notifKey}"
                )
                // The last seen notification was already shown.
                if (lastSeenKey == notifKey) return

                // Absent fields become empty strings, which lets the blank checks below choose the
                // fallbacks.
                val title = snapshot.child("title").getValue(String::class.java).orEmpty()
                val body = snapshot.child("body").getValue(String::class.java).orEmpty()
                val status = snapshot.child("status").getValue(String::class.java).orEmpty()
                val date = snapshot.child("date").getValue(String::class.java).orEmpty()
                val displayTitle = title.ifBlank { "Attendance Update" }
                // The fallback body is built from the student, status and date when no body was
                // sent.
                val displayBody = body.ifBlank {
                    viewModel.buildFallbackBody(
                        linkedStudent = linkedStudent,
                        status = status,
                        date = date
                    )
                }
                val isRead = snapshot.child("isRead").getValue(Boolean::class.java) ?: false
                Log.d(
                    "ParentNotif",
                    "onChildAdded source=$sourceTag key=$notifKey status=$status date=$date"
                )

                val studentName = snapshot.child("studentName").getValue(String::class.java) ?: ""
                // Without createdAt the arrival time is used, so such an item sorts as the newest.
                val createdAt = snapshot.child("createdAt").getValue(Long::class.java) ?: System.currentTimeMillis()
                // Items from the listener tagged "legacyRoot" are flagged as legacy-root items.
                viewModel.addNotificationToInbox(
                    ParentNotificationItem(
                        key = notifKey,
                        schoolId = linkedStudent.schoolId,
                        srNo = linkedStudent.srNo,
                        title = displayTitle,
                        body = displayBody,
                        status = status,
                        date = date,
                        studentName = studentName,
                        createdAt = createdAt,
                        isRead = isRead,
                        isLegacyRoot = sourceTag == "legacyRoot"
                    )
                )
                viewModel.showLocalAttendanceNotification(
                    title = displayTitle,
                    body = displayBody
                )
                // This runs last, after the item has been added and shown. Only one key is kept,
                // so only a repeat of the most recent notification is skipped.
                viewModel.notificationPrefs.edit().putString(key, notifKey).apply()
            }

    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) = Unit

    override fun onChildRemoved(snapshot: DataSnapshot) = Unit

    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) = Unit

    override fun onCancelled(error: DatabaseError) {
                Log.e("ParentNotif", "Listener cancelled source=$sourceTag: ${error.message}")
            }
    }
