package com.brarerex.parents

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brarerex.parents.data.local.LocalCacheStore
import com.brarerex.parents.models.AttendanceRecord
import com.brarerex.parents.models.AttendanceSummary
import com.brarerex.parents.models.ExamScheduleItem
import com.brarerex.parents.models.LinkedStudent
import com.brarerex.parents.models.ResultHighlight
import com.brarerex.parents.models.Student
import com.brarerex.parents.repository.ParentDataCache
import com.brarerex.parents.viewmodels.ParentDataViewModel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 9, 10 and 11: attendance, exams and the latest result of the chosen student. */
@RunWith(InstallProvidersRunner::class)
class ParentDataTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun tearDown() = closeLaunched()

    private val aarav = LinkedStudent("SCH001", "Green Valley Public School", "5", "A", "101", Student(srNo = "101"), "2026-27")

    private fun loaded(student: LinkedStudent = aarav) =
        newViewModel(ParentDataViewModel::class.java).also {
            it.loadForStudent(student)
            idle()
        }

    @Test
    fun attendanceShowsThisMonthFromThePerStudentNodeElseTheMonthScan() {
        rule.launchLinkedApp()
        rule.onNodeWithContentDescription("Attendance").performClick()
        // Absent is counted apart; the blank status counts as present.
        rule.waitForText("Present: 2")
        rule.onNodeWithText("Absent: 1").assertExists()
        rule.onNodeWithText("Total: 3").assertExists()
        val (year, month) = thisMonth()
        rule.onNodeWithText("02-$month-$year").assertExists()
        rule.onNodeWithText("Biometric").assertExists()

        // Diya has no per-student node: her days come from the month scan of her class and section.
        rule.onNodeWithContentDescription("Choose student").performClick()
        rule.onNodeWithText("Diya Sharma (Sunrise Academy)").performClick()
        rule.waitForText("Total: 2")
        rule.onNodeWithText("Present: 1").assertExists()
        rule.onNodeWithText("Absent: 1").assertExists()
    }

    @Test
    fun examsShowSubjectLinesAndTheClassTestsOfTheStudentsSection() {
        rule.launchLinkedApp()
        rule.onNodeWithText("Exams").performClick()
        rule.waitForText("Half-yearly examination")
        rule.onNodeWithText("Maths (Max: 100, Obt: 87) (10-12-2026, 09:00)").assertExists()
        // The result's key "science" matches the subject "Science" regardless of case.
        rule.onNodeWithText("Science (Max: 100, Obt: 90) (11-12-2026, 09:00)").assertExists()
        rule.onNodeWithText("Subject: English").assertExists()
        rule.onNodeWithText("Marks: 18 / 20").assertExists()
        rule.onNodeWithText("Subject: Hindi").assertDoesNotExist()
    }

    @Test
    fun resultTileShowsTheLatestResult() {
        rule.launchLinkedApp()
        rule.onNodeWithContentDescription("Result").performClick()
        rule.waitForText("177/200")
        rule.onNodeWithText("Half-yearly examination").assertExists()
    }

    @Test
    fun withoutParentViewTheNewestDatedResultWins() {
        seedSampleData()
        db.child("SCH001/2026-27/parent_view").setValue(null)
        val exams = "SCH001/2026-27/Exam"
        // 09-12 is newer than 10-11 as a date, though not as text.
        db.child("$exams/class_test/ct1/date").setValue("09-12-2026")
        db.child("$exams/Mainexam/5/A/half_yearly/subjects/s1/date").setValue("10-11-2026")
        assertEquals(ResultHighlight("Class Test", "Unit test 3", "18"), loaded().latestResult.value)

        // Dates in different formats compare as text; the main exam's summary skips the name field.
        db.child("$exams/Mainexam/5/A/half_yearly/subjects/s1/date").setValue("10/11/2026")
        assertEquals(
            ResultHighlight("Main Exam", "Half-yearly examination", "Maths: 87, science: 90"),
            loaded().latestResult.value
        )
    }

    @Test
    fun examsAreNewestFirstByDateNotByText() {
        seedSampleData()
        // 09-01-2027 is newer than the main exam's 10-12-2026, though not as text.
        db.child("SCH001/2026-27/Exam/class_test/ct1/date").setValue("09-01-2027")
        assertEquals(listOf("Class Test", "Main Exam"), loaded().examSchedules.value.map { it.examType })
    }

    @Test
    fun switchingStudentsShowsOnlyTheChosenStudentsData() {
        seedSampleData()
        val viewModel = loaded()
        // Diya has nothing cached: nothing of Aarav's shows while her reads are under way.
        val diya = LinkedStudent("SCH002", "Sunrise Academy", "3", "A", "205", Student(srNo = "205"), "2026-27")
        viewModel.loadForStudent(diya)
        assertEquals(emptyList<AttendanceRecord>(), viewModel.attendanceRecords.value)
        assertEquals(emptyList<ExamScheduleItem>(), viewModel.examSchedules.value)
        assertEquals(ResultHighlight(), viewModel.latestResult.value)

        // Back to Aarav before Diya's attendance month scan: her late reads publish nothing.
        viewModel.loadForStudent(aarav)
        idle()
        assertEquals(AttendanceSummary(2, 1, 3), viewModel.attendanceSummary.value)
        assertEquals("177/200", viewModel.latestResult.value.marksSummary)
    }

    @Test
    fun networkIsSkippedWithinTwelveMinutesOnlyWhenDataShows() {
        seedSampleData()
        val viewModel = loaded()
        assertEquals(3, viewModel.attendanceRecords.value.size)
        val (year, month) = thisMonth()
        db.child("SCH001/2026-27/attendance_by_student/101/$year/$month/04-$month-$year/s").setValue("Absent")
        // A fractional total rounds to the nearest mark.
        db.child("SCH001/2026-27/parent_view/101/latest_result/totalObtainedMarks").setValue(179.6)
        viewModel.loadForStudent(aarav)
        idle()
        // Same student within the window: attendance stays, the latest result still refreshes.
        assertEquals(3, viewModel.attendanceRecords.value.size)
        assertEquals("180/200", viewModel.latestResult.value.marksSummary)

        // A student with nothing to show is read again at once.
        val om = LinkedStudent("SCH004", "Lotus Convent", "2", "C", "77", Student(srNo = "77"), "2026-27")
        val other = loaded(om)
        db.child("SCH004/2026-27/attendance_by_student/77/$year/$month/01-$month-$year/s").setValue("Present")
        other.loadForStudent(om)
        idle()
        assertEquals(AttendanceSummary(1, 0, 1), other.attendanceSummary.value)
    }

    @Test
    fun cacheRoundTripsAndExpiresAfterTwentyFourHours() {
        val cache = ParentDataCache(app)
        val records = listOf(AttendanceRecord("01-12-2026", "Present", "Biometric"))
        val exams = listOf(ExamScheduleItem("Class Test", "Unit test", "English", "16-12-2026", "11:00", maxMarks = "20"))
        val result = ResultHighlight("Main Exam", "Half-yearly", "177/200")
        cache.setAttendance("S1", "42", records, AttendanceSummary(1, 0, 1))
        cache.setExamSchedules("S1", "42", exams)
        cache.setLatestResult("S1", "42", result)
        assertEquals(records to AttendanceSummary(1, 0, 1), cache.getAttendance("S1", "42"))
        assertEquals(exams, cache.getExamSchedules("S1", "42"))
        assertEquals(result, cache.getLatestResult("S1", "42"))

        ageCache(Duration.ofHours(23))
        assertEquals(result, cache.getLatestResult("S1", "42"))
        ageCache(Duration.ofHours(1))
        assertNull(cache.getAttendance("S1", "42"))
        assertNull(cache.getExamSchedules("S1", "42"))
        assertNull(cache.getLatestResult("S1", "42"))

        // Attendance needs both of its entries.
        cache.setAttendance("S1", "42", records, AttendanceSummary(1, 0, 1))
        LocalCacheStore.remove("pd_S1_42_attendance_summary")
        assertNull(cache.getAttendance("S1", "42"))
    }
}
