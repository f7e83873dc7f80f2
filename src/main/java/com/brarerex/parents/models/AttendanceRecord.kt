/*
 * One day's attendance entry, with date, status and mode kept as plain strings.
 */
package com.brarerex.parents.models

data class AttendanceRecord(
    val date: String,
    val status: String,
    val mode: String
)
