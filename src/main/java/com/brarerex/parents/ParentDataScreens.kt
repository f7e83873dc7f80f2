/*
 * Three read-only screens fed by StateFlows of ParentDataViewModel: attendance with a summary card
 * and a list of days, exam schedules, and the latest result. Each collects its flows only while
 * the lifecycle is at least STARTED and recomposes when new values arrive. None keeps state of its
 * own or starts a load; BrareRexParentsApp starts loading when the chosen student changes.
 */
package com.brarerex.parents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brarerex.parents.viewmodels.ParentDataViewModel

/**
 * This month's attendance of the chosen student: the counts, then each marked day.
 */
@Composable
fun AttendanceScreen(viewModel: ParentDataViewModel) {
    val summary by viewModel.attendanceSummary.collectAsStateWithLifecycle()
    val records by viewModel.attendanceRecords.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The summary card is always the first item, even while loading or with no records, so it
        // shows whatever summary the view model holds at that moment.
        item {
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Present: ${summary.presentCount}")
                    Text("Absent: ${summary.absentCount}")
                    Text("Total: ${summary.totalMarkedDays}")
                }
            }
        }
        // The spinner and the empty message exclude each other. The empty text waits until loading
        // ends, so a first load does not flash it, while records already present stay listed under
        // the spinner during a reload.
        if (isLoading) item { CircularProgressIndicator() }
        if (records.isEmpty() && !isLoading) item { Text("No attendance marked this month.") }
        items(records) { record ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(record.date, Modifier.weight(1f))
                    Text(record.status)
                    // Mode is optional and, when present, shown muted after the status.
                    if (record.mode.isNotBlank()) Text(record.mode, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * Main exams with their subject lines, and the class tests of the student's class and section.
 */
@Composable
fun ExamsScreen(viewModel: ParentDataViewModel) {
    val exams by viewModel.examSchedules.collectAsStateWithLifecycle()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (exams.isEmpty()) item { Text("No exams scheduled.") }
        items(exams) { exam ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(exam.examType, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                    Text(exam.title, style = MaterialTheme.typography.titleMedium)
                    if (exam.subject.isNotBlank()) Text("Subject: ${exam.subject}")
                    // Date and time are joined with a comma only when both are present: date D and
                    // time T read "D, T", one alone reads as itself, and with neither the line is
                    // omitted.
                    val schedule = listOf(exam.date, exam.time).filter { it.isNotBlank() }.joinToString(", ")
                    if (schedule.isNotBlank()) Text(schedule, style = MaterialTheme.typography.bodySmall)
                    exam.subjectLines.forEach { Text(it) }
                    // The marks line shows if either figure exists, with a dash for the missing
                    // one, so max 100 with blank obtained marks reads "Marks: — / 100".
                    if (exam.maxMarks.isNotBlank() || exam.obtainedMarks.isNotBlank()) {
                        Text("Marks: ${exam.obtainedMarks.ifBlank { "—" }} / ${exam.maxMarks.ifBlank { "—" }}")
                    }
                }
            }
        }
    }
}

/**
 * The latest result of the chosen student, opened from the home grid's "Result" tile.
 */
@Composable
fun LatestResultScreen(viewModel: ParentDataViewModel) {
    val result by viewModel.latestResult.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Latest result", style = MaterialTheme.typography.headlineSmall)
        // A blank exam type is taken to mean no result, so title and summary are not checked.
        if (result.examType.isBlank()) {
            Text("No result has been published yet.")
        } else {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(result.examType, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                    Text(result.examTitle, style = MaterialTheme.typography.titleMedium)
                    Text(result.marksSummary)
                }
            }
        }
    }
}
