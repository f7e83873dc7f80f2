/*
 * Immutable record of one student notification, carrying its text, status, read flag, isLegacyRoot
 * flag and createdAt value.
 */
package com.brarerex.parents.models

data class ParentNotificationItem(
    val key: String,
    val schoolId: String,
    val srNo: String,
    val title: String,
    val body: String,
    val status: String,
    val date: String,
    val studentName: String,
    val createdAt: Long,
    val isRead: Boolean,
    val isLegacyRoot: Boolean
)
