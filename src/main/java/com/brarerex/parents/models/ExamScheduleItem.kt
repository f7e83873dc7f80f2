/*
 * A single exam entry whose subject lines default to empty and whose marks stay blank strings
 * until set.
 */
package com.brarerex.parents.models

data class ExamScheduleItem(
    val examType: String,
    val title: String,
    val subject: String,
    val date: String,
    val time: String,
    val subjectLines: List<String> = emptyList(),
    val maxMarks: String = "",
    val obtainedMarks: String = ""
)
