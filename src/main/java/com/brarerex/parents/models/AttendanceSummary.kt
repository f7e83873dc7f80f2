/*
 * Attendance counts that all default to zero, so an empty summary needs no arguments.
 */
package com.brarerex.parents.models

data class AttendanceSummary(
    val presentCount: Int = 0,
    val absentCount: Int = 0,
    val totalMarkedDays: Int = 0
)
