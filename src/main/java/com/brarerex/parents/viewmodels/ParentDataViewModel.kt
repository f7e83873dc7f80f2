/*
 * Loads one linked student's attendance, exam schedules and latest result from a Firebase Realtime
 * Database tree rooted at the school and academic session, and exposes each as a StateFlow for the
 * parent screens. loadForStudent is the single entry point. It first pushes that student's cached
 * values from ParentDataCache. It then either skips the network within a twelve-minute window or
 * starts the attendance, exam and latest-result reads, each of which publishes and caches its own
 * result. Several reads have a preferred path and a fallback that rebuilds the same data from
 * wider attendance or exam nodes, and paired reads meet through an AtomicInteger so a merged
 * result is published once, on the second callback. Every publishing callback is gated by
 * isCurrent against lastLoadedKey, so only the student whose network load started last gets
 * updates.
 */
package com.brarerex.parents.viewmodels

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.brarerex.parents.SessionPathHelper
import com.brarerex.parents.models.AttendanceRecord
import com.brarerex.parents.models.AttendanceSummary
import com.brarerex.parents.models.ExamScheduleItem
import com.brarerex.parents.models.LinkedStudent
import com.brarerex.parents.models.ResultHighlight
import com.brarerex.parents.repository.ParentDataCache
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ParentDataViewModel(application: Application) : AndroidViewModel(application) {
    private val cache = ParentDataCache(application)
    /**
     * 12 * 60 * 1000 = 720,000 ms, twelve minutes; a repeat load of the same student with data on
     * screen inside this span makes no full network pass.
     */
    private val minNetworkRefreshMs = 12 * 60 * 1000L
    /**
     * Key of the student whose network load last started, in the form schoolId_srNo; it is reset
     * to null when no student is chosen, which makes every pending callback stale.
     */
    private var lastLoadedKey: String? = null
    /**
     * Set together with lastLoadedKey when a full network load starts, not when it finishes, so
     * the twelve-minute window counts from the request.
     */
    private var lastNetworkLoadAt: Long = 0L

    /**
     * Set true when a full load starts, but only the attendance reads clear it, so it tracks
     * attendance alone and the exam and result reads may still be running when it turns false.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _attendanceSummary = MutableStateFlow(AttendanceSummary())
    val attendanceSummary: StateFlow<AttendanceSummary> = _attendanceSummary.asStateFlow()

    private val _attendanceRecords = MutableStateFlow<List<AttendanceRecord>>(emptyList())
    val attendanceRecords: StateFlow<List<AttendanceRecord>> = _attendanceRecords.asStateFlow()

    private val _examSchedules = MutableStateFlow<List<ExamScheduleItem>>(emptyList())
    val examSchedules: StateFlow<List<ExamScheduleItem>> = _examSchedules.asStateFlow()

    private val _latestResult = MutableStateFlow(ResultHighlight())
    val latestResult: StateFlow<ResultHighlight> = _latestResult.asStateFlow()

    /**
     * Resolves the session segment of every database path: the student's own session, trimmed and
     * normalized by SessionPathHelper, or, when that gives null, the value SessionPathHelper has
     * cached or falls back to for the school. The chosen session is cached for the school on each
     * call, and the reference returned is root/schoolId/session.
     */
    private fun schoolSessionBase(linkedStudent: LinkedStudent): DatabaseReference {
        val ctx = getApplication<Application>()
        val session = SessionPathHelper.normalizeSession(linkedStudent.academicSession.trim())
            ?: SessionPathHelper.getCachedOrFallback(ctx, linkedStudent.schoolId)
        SessionPathHelper.cacheSessionForSchool(
            ctx,
            linkedStudent.schoolId,
            session
        )
        return FirebaseDatabase.getInstance().reference
            .child(linkedStudent.schoolId)
            .child(session)
    }

    /**
     * lastLoadedKey is always the chosen student's key (or null), so a late callback for a student
     * who is no longer chosen publishes nothing.
     */
    private fun isCurrent(linkedStudent: LinkedStudent) =
        lastLoadedKey == "${linkedStudent.schoolId}_${linkedStudent.srNo}"

    fun loadForStudent(linkedStudent: LinkedStudent?) {
        // With no student, every flow returns to its empty value and the key is cleared, so late
        // callbacks for the previous student fail isCurrent and publish nothing.
        if (linkedStudent == null) {
            lastLoadedKey = null
            _attendanceSummary.value = AttendanceSummary()
            _attendanceRecords.value = emptyList()
            _examSchedules.value = emptyList()
            _latestResult.value = ResultHighlight()
            _isLoading.value = false
            return
        }

        // Same form as the key checked in isCurrent; school "12" and SR number "345" give
        // "12_345".
        val key = "${linkedStudent.schoolId}_${linkedStudent.srNo}"
        val now = System.currentTimeMillis()

        // This student's cached values, or empty ones where nothing is cached, are pushed before
        // any network read, so the screen fills immediately, shows nothing of another student, and
        // network results overwrite them later.
        cache.getAttendance(linkedStudent.schoolId, linkedStudent.srNo).let { cached ->
            _attendanceRecords.value = cached?.first ?: emptyList()
            _attendanceSummary.value = cached?.second ?: AttendanceSummary()
        }
        cache.getExamSchedules(linkedStudent.schoolId, linkedStudent.srNo).let { cached ->
            _examSchedules.value = cached?.map {
                // Cached items are copied field by field into new ExamScheduleItem values, with a
                // null subjectLines replaced by an empty list.
                ExamScheduleItem(it.examType, it.title, it.subject, it.date, it.time, it.subjectLines ?: emptyList(), it.maxMarks, it.obtainedMarks)
            } ?: emptyList()
        }
        _latestResult.value = cache.getLatestResult(linkedStudent.schoolId, linkedStudent.srNo) ?: ResultHighlight()

        // Counts as data when any attendance record or exam item exists or the cached result has a
        // non-blank exam type, so an empty ResultHighlight counts as nothing.
        val hasAnyData = _attendanceRecords.value.isNotEmpty() || _examSchedules.value.isNotEmpty() || _latestResult.value.examType.isNotBlank()
        // The network is skipped only when all three conditions hold: same student as the last
        // network load, under twelve minutes since it started, and something on screen. A reload
        // of the same student 5 minutes later with cached attendance skips; 13 minutes later, for
        // another student, or with an empty cache, it reloads.
        val shouldSkipNetwork = key == lastLoadedKey &&
            (now - lastNetworkLoadAt) < minNetworkRefreshMs &&
            hasAnyData

        if (shouldSkipNetwork) {
            // Serve from cache and only refresh lightweight latest-result from parent_view.
            _isLoading.value = false
            loadLatestResult(linkedStudent)
            return
        }

        // Key and time are recorded before the reads start, so their callbacks pass isCurrent and
        // a second call inside the window can skip.
        lastLoadedKey = key
        lastNetworkLoadAt = now
        _isLoading.value = true

        // The three loads run independently and each publishes on its own, so their callbacks can
        // arrive in any order.
        loadAttendance(linkedStudent)
        loadExamSchedules(linkedStudent)
        loadLatestResult(linkedStudent)
    }

    /**
     * Reads the current calendar month of the student's attendance, first from a per-student index
     * and, when that is empty or the read fails, from the month-wide attendance tree via
     * loadAttendanceFallback.
     */
    private fun loadAttendance(linkedStudent: LinkedStudent) {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR).toString()
        // Calendar months count from zero, hence the + 1, and the month is zero-padded to two
        // digits, so March becomes "03" to match the path segment.
        val month = String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1)

        // Optimized path: one read for current month for this student only.
        val optimizedRef = schoolSessionBase(linkedStudent)
            .child("attendance_by_student")
            .child(linkedStudent.srNo)
            .child(year)
            .child(month)

        optimizedRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (!isCurrent(linkedStudent)) return
                // A missing or childless node is taken as no index for this month, not as zero
                // attendance, so the wider tree is read instead and isLoading is left for the
                // fallback to clear.
                if (!snapshot.exists() || snapshot.childrenCount <= 0L) {
                    loadAttendanceFallback(linkedStudent, year, month)
                    return
                }

                var present = 0
                var absent = 0
                val records = mutableListOf<AttendanceRecord>()
                for (dateNode in snapshot.children) {
                    val date = dateNode.key.orEmpty()
                    if (date.isBlank()) continue
                    // Each child key is a date holding the status under "s" and the remarks under
                    // "m"; a missing or blank status is counted as "Present".
                    val statusRaw = dateNode.child("s").getValue(String::class.java).orEmpty().ifBlank { "Present" }
                    val remarks = dateNode.child("m").getValue(String::class.java).orEmpty()
                    // Only a status equal to "Absent", in any case, counts as absent, and every
                    // other value, "Late" for example, counts as present. Three Present, one
                    // Absent and one blank give present 4, absent 1, total 5.
                    if (statusRaw.equals("Absent", ignoreCase = true)) absent += 1 else present += 1
                    records.add(AttendanceRecord(date = date, status = statusRaw, mode = remarks))
                }

                // Order is by the date key as plain text, descending, without parsing it as a
                // date.
                val sorted = records.sortedByDescending { it.date }
                _attendanceRecords.value = sorted
                _attendanceSummary.value = AttendanceSummary(
                    presentCount = present,
                    absentCount = absent,
                    totalMarkedDays = present + absent
                )
                // The same list and summary go to the cache, so the next loadForStudent for this
                // student shows them before any read.
                cache.setAttendance(linkedStudent.schoolId, linkedStudent.srNo, sorted, AttendanceSummary(present, absent, present + absent))
                _isLoading.value = false
            }

            override fun onCancelled(error: DatabaseError) {
                // Failure of the index read is not final: the fallback is tried, and its own
                // callbacks decide isLoading.
                Log.w("ParentDataViewModel", "attendance_by_student read failed, fallback", error.toException())
                loadAttendanceFallback(linkedStudent, year, month)
            }
        })
    }

    /**
     * Scans every date of the month under attendance/year/month and takes this student's node at
     * date/className/sectionName/srNo, reading status and remarks with the same rules as the index
     * path.
     */
    private fun loadAttendanceFallback(linkedStudent: LinkedStudent, year: String, month: String) {
        val root = schoolSessionBase(linkedStudent)
            .child("attendance")
            .child(year)
            .child(month)

        root.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (!isCurrent(linkedStudent)) return
                var present = 0
                var absent = 0
                val records = mutableListOf<AttendanceRecord>()

                for (dateNode in snapshot.children) {
                    val studentNode = dateNode
                        .child(linkedStudent.className)
                        .child(linkedStudent.sectionName)
                        .child(linkedStudent.srNo)
                    // Dates where the student has no entry are skipped, so they count neither as
                    // present nor as absent.
                    if (!studentNode.exists()) continue

                    val statusRaw = studentNode.child("s").getValue(String::class.java).orEmpty().ifBlank { "Present" }
                    val remarks = studentNode.child("m").getValue(String::class.java).orEmpty()
                    if (statusRaw.equals("Absent", ignoreCase = true)) absent += 1 else present += 1
                    records.add(
                        AttendanceRecord(
                            date = dateNode.key.orEmpty(),
                            status = statusRaw,
                            mode = remarks
                        )
                    )
                }

                // If no date has an entry, an empty list and an all-zero summary are published and
                // cached, replacing any cached month.
                val sorted = records.sortedByDescending { it.date }
                _attendanceRecords.value = sorted
                _attendanceSummary.value = AttendanceSummary(
                    presentCount = present,
                    absentCount = absent,
                    totalMarkedDays = present + absent
                )
                cache.setAttendance(linkedStudent.schoolId, linkedStudent.srNo, sorted, AttendanceSummary(present, absent, present + absent))
                _isLoading.value = false
            }

            override fun onCancelled(error: DatabaseError) {
                Log.e("ParentDataViewModel", "Attendance load failed", error.toException())
                // Only the end of loading is signalled; the records and summary already shown,
                // from the cache or an earlier load, stay as they were.
                if (isCurrent(linkedStudent)) _isLoading.value = false
            }
        })
    }

    /**
     * Starts two reads in parallel, main exams for the student's class and section and all class
     * tests, which add to one shared list; finishExamSchedules publishes the merge after both have
     * answered.
     */
    private fun loadExamSchedules(linkedStudent: LinkedStudent) {
        val base = schoolSessionBase(linkedStudent)
        val list = mutableListOf<ExamScheduleItem>()
        // Counts the callbacks of the two reads; it starts at zero and reaches 2 only when both
        // have reported.
        val requests = AtomicInteger(0)

        base.child("Exam").child("Mainexam")
            .child(linkedStudent.className)
            .child(linkedStudent.sectionName)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                // No isCurrent check is made here; a stale student's items are gathered, but
                // finishExamSchedules then declines to publish them.
                override fun onDataChange(snapshot: DataSnapshot) {
                    for (examNode in snapshot.children) {
                        val title = examNode.child("resultName").getValue(String::class.java).orEmpty()
                        val subjectsNode = examNode.child("subjects")
                        val details = mutableListOf<String>()
                        // firstDate and firstTime are each the first non-blank value over the
                        // subjects, taken separately, so the date can come from one subject and
                        // the time from another.
                        var firstDate = ""
                        var firstTime = ""
                        val studentMainExamResult = examNode
                            .child("Result")
                            .child(linkedStudent.srNo)

                        for (subjectNode in subjectsNode.children) {
                            val subjectName = subjectNode.child("subjectName").getValue(String::class.java).orEmpty()
                            val date = subjectNode.child("date").getValue(String::class.java).orEmpty()
                            val time = subjectNode.child("time").getValue(String::class.java).orEmpty()
                            // Maximum marks come from the subject's "marks" child, while obtained
                            // marks are looked up by subject name in this student's Result node.
                            val maxMark = snapshotMarkAsString(subjectNode.child("marks"))
                            val obtainedMark = obtainedMarkForMainExamSubject(studentMainExamResult, subjectName)
                            details.add(
                                buildString {
                                    append(subjectName.ifBlank { "Subject" })
                                    // With subject "Maths", max 100, obtained 78, a blank date and
                                    // time "10:00", the line is "Maths (Max: 100, Obt: 78) (TBA,
                                    // 10:00)"; when date and time are both blank the last bracket
                                    // is left off.
                                    append(" (Max: ${maxMark.ifBlank { "—" }}, Obt: ${obtainedMark.ifBlank { "—" }})")
                                    if (date.isNotBlank() || time.isNotBlank()) {
                                        append(" (")
                                        append(date.ifBlank { "TBA" })
                                        append(", ")
                                        append(time.ifBlank { "TBA" })
                                        append(")")
                                    }
                                }
                            )
                            if (firstDate.isBlank()) firstDate = date
                            if (firstTime.isBlank()) firstTime = time
                        }

                        // One item per main exam, carrying the per-subject lines; its maxMarks and
                        // obtainedMarks stay at their defaults.
                        list.add(
                            ExamScheduleItem(
                                examType = "Main Exam",
                                title = title.ifBlank { "Main Exam" },
                                subject = "",
                                date = firstDate,
                                time = firstTime,
                                subjectLines = details
                            )
                        )
                    }
                    finishExamSchedules(requests, list, linkedStudent)
                }

                override fun onCancelled(error: DatabaseError) {
                    Log.e("ParentDataViewModel", "Main exam load failed", error.toException())
                    finishExamSchedules(requests, list, linkedStudent)
                }
            })

        // Every class test of the session is read, then filtered on the client by its className
        // and section fields.
        base.child("Exam").child("class_test")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    for (examNode in snapshot.children) {
                        val className = examNode.child("className").getValue(String::class.java).orEmpty()
                        val section = examNode.child("section").getValue(String::class.java).orEmpty()
                        // The comparison is exact and case-sensitive against the linked student's
                        // class and section names.
                        if (className != linkedStudent.className || section != linkedStudent.sectionName) continue

                        val resultMarksNode = examNode
                            .child("Result")
                            .child(linkedStudent.srNo)
                            .child("marks")
                        // A student without a result gets "" as obtained marks, and the test is
                        // still listed.
                        val obtainMark = snapshotMarkAsString(resultMarksNode)
                        val maxMark = snapshotMarkAsString(examNode.child("maxMarks"))
                        // The stored examType, or "Class Test" when blank, becomes the title,
                        // while the item's own examType is always "Class Test".
                        val examType = examNode.child("examType").getValue(String::class.java).orEmpty().ifBlank { "Class Test" }
                        val subject = examNode.child("subject").getValue(String::class.java).orEmpty()
                        val date = examNode.child("date").getValue(String::class.java).orEmpty()
                        val time = examNode.child("time").getValue(String::class.java).orEmpty()

                        list.add(
                            ExamScheduleItem(
                                examType = "Class Test",
                                title = examType,
                                subject = subject,
                                date = date,
                                time = time,
                                maxMarks = maxMark,
                                obtainedMarks = obtainMark
                            )
                        )
                    }
                    finishExamSchedules(requests, list, linkedStudent)
                }

                override fun onCancelled(error: DatabaseError) {
                    Log.e("ParentDataViewModel", "Class test load failed", error.toException())
                    finishExamSchedules(requests, list, linkedStudent)
                }
            })
    }

    // Publishes the merged list once both exam reads have reported back.
    private fun finishExamSchedules(
        requests: AtomicInteger,
        list: MutableList<ExamScheduleItem>,
        linkedStudent: LinkedStudent
    ) {
        // Each read calls this exactly once, on success or on failure, so the list is published
        // when the count reaches 2, if the student is still the chosen one. A failed read only
        // leaves its items out; the merge and cache write still happen.
        if (requests.incrementAndGet() == 2 && isCurrent(linkedStudent)) {
            // Newest first by date as compareDate reads it, then by time as text.
            val examSchedulesSorted = list.sortedWith { a, b -> compareDate(b.date, a.date).takeIf { it != 0 } ?: b.time.compareTo(a.time) }
            _examSchedules.value = examSchedulesSorted
            // The cache receives the merged list even when one read failed, so a later cached load
            // shows only the part that arrived.
            cache.setExamSchedules(linkedStudent.schoolId, linkedStudent.srNo, examSchedulesSorted)
        }
    }

    /**
     * Reads the prepared summary at parent_view/srNo/latest_result; when the node is absent or the
     * read fails, loadLatestResultFallback rebuilds it from the exam data.
     */
    private fun loadLatestResult(linkedStudent: LinkedStudent) {
        val root = schoolSessionBase(linkedStudent)
            .child("parent_view")
            .child(linkedStudent.srNo)
            .child("latest_result")

        root.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (!isCurrent(linkedStudent)) return
                if (snapshot.exists()) {
                    val examType = snapshot.child("examType").getValue(String::class.java).orEmpty()
                    val examTitle = snapshot.child("examTitle").getValue(String::class.java).orEmpty()
                    val marksSummary = snapshot.child("marksSummary").getValue(String::class.java).orEmpty()
                        .ifBlank {
                            // Totals may be stored as whole or fractional numbers. A stored Long is
                            // taken first (a Long read would cut a fraction off), then a Double
                            // rounded to nearest, so 412.6 gives 413. The summary is then e.g.
                            // "413/500".
                            val obtained = (snapshot.child("totalObtainedMarks").value as? Long)?.toInt()
                                ?: snapshot.child("totalObtainedMarks").getValue(Double::class.java)?.roundToInt()
                            val total = (snapshot.child("totalMaxMarks").value as? Long)?.toInt()
                                ?: snapshot.child("totalMaxMarks").getValue(Double::class.java)?.roundToInt()
                            // A missing total on either side, or a total of 0, gives "", which
                            // then shows as "Result available".
                            if (obtained != null && total != null && total > 0) "$obtained/$total" else ""
                        }

                    val parsed = ResultHighlight(
                        examType = examType,
                        examTitle = examTitle,
                        marksSummary = marksSummary.ifBlank { "Result available" }
                    )
                    _latestResult.value = parsed
                    cache.setLatestResult(linkedStudent.schoolId, linkedStudent.srNo, parsed)
                } else {
                    // An absent node is treated as a summary not yet written, not as proof that no
                    // result exists.
                    loadLatestResultFallback(linkedStudent)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Log.w("ParentDataViewModel", "parent_view latest_result read failed", error.toException())
                loadLatestResultFallback(linkedStudent)
            }
        })
    }

    /**
     * Scans class tests and main exams for this student's results and keeps the one with the
     * newest date as compareDate reads it. Both listeners update the same newestResult and
     * latestDate, so whichever answers second holds the choice from both scans.
     */
    private fun loadLatestResultFallback(linkedStudent: LinkedStudent) {
        val base = schoolSessionBase(linkedStudent)
        // These captured vars are shared by both listeners and start empty, so if no result exists
        // anywhere, the empty ResultHighlight is what gets published.
        var newestResult = ResultHighlight()
        var latestDate = ""
        val requests = AtomicInteger(0)

        base.child("Exam").child("class_test")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    for (examNode in snapshot.children) {
                        val className = examNode.child("className").getValue(String::class.java).orEmpty()
                        val section = examNode.child("section").getValue(String::class.java).orEmpty()
                        if (className != linkedStudent.className || section != linkedStudent.sectionName) continue
                        val resultNode = examNode.child("Result").child(linkedStudent.srNo)
                        if (!resultNode.exists()) continue
                        // Passing the class test's examType as fallbackKey makes a result child
                        // with that name print its bare value, as a "marks" child does.
                        val summary = buildResultSummary(
                            resultNode = resultNode,
                            fallbackKey = examNode.child("examType").getValue(String::class.java).orEmpty()
                        )
                        val candidateDate = examNode.child("date").getValue(String::class.java).orEmpty()
                        // With >=, a later candidate with an equal date replaces the earlier one.
                        // The first blank-dated result beats the empty start because compareDate
                        // gives 0, but a blank date never beats a stored non-blank one, since
                        // blank sorts lowest.
                        if (compareDate(candidateDate, latestDate) >= 0) {
                            latestDate = candidateDate
                            newestResult = ResultHighlight(
                                examType = "Class Test",
                                examTitle = examNode.child("examType").getValue(String::class.java).orEmpty().ifBlank { "Class Test" },
                                marksSummary = summary.ifBlank { "Result available" }
                            )
                        }
                    }
                    // The value is passed as it stands now; only the call that brings the count to
                    // 2 publishes, and by then both scans have written into newestResult.
                    finishLatestResultFallback(requests, newestResult, linkedStudent)
                }

                override fun onCancelled(error: DatabaseError) {
                    Log.e("ParentDataViewModel", "Class test result load failed", error.toException())
                    finishLatestResultFallback(requests, newestResult, linkedStudent)
                }
            })

        base.child("Exam").child("Mainexam")
            .child(linkedStudent.className)
            .child(linkedStudent.sectionName)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    for (examNode in snapshot.children) {
                        val title = examNode.child("resultName").getValue(String::class.java).orEmpty()
                        val resultNode = examNode.child("Result").child(linkedStudent.srNo)
                        if (!resultNode.exists()) continue
                        // Main exam summaries list every subject as "key: value", since no
                        // fallbackKey is given.
                        val summary = buildResultSummary(resultNode)
                        // A main exam's date comes from its first subject child only; a blank or
                        // missing date there makes it sort lowest.
                        val subjectNode = examNode.child("subjects").children.firstOrNull()
                        val candidateDate = subjectNode
                            ?.child("date")
                            ?.getValue(String::class.java)
                            .orEmpty()
                        if (compareDate(candidateDate, latestDate) >= 0) {
                            latestDate = candidateDate
                            newestResult = ResultHighlight(
                                examType = "Main Exam",
                                examTitle = title.ifBlank { "Main Exam" },
                                marksSummary = summary.ifBlank { "Result available" }
                            )
                        }
                    }
                    finishLatestResultFallback(requests, newestResult, linkedStudent)
                }

                override fun onCancelled(error: DatabaseError) {
                    Log.e("ParentDataViewModel", "Main exam result load failed", error.toException())
                    finishLatestResultFallback(requests, newestResult, linkedStudent)
                }
            })
    }

    // Publishes the newest result once both exam reads have reported back.
    private fun finishLatestResultFallback(
        requests: AtomicInteger,
        newestResult: ResultHighlight,
        linkedStudent: LinkedStudent
    ) {
        // Fires on the second callback whether each read succeeded or failed, for the student
        // still chosen. If neither scan found a result for this student, an empty ResultHighlight
        // is published and cached over the previous one.
        if (requests.incrementAndGet() == 2 && isCurrent(linkedStudent)) {
            _latestResult.value = newestResult
            cache.setLatestResult(linkedStudent.schoolId, linkedStudent.srNo, newestResult)
        }
    }

    /**
     * Orders two date strings: both blank are equal, and blank comes before non-blank. Otherwise
     * four day-month-year patterns, with dashes or slashes, are tried on both strings, and the
     * first pattern that parses both decides by calendar time. If none fits both, plain text order
     * decides, so a dashed date and a slashed date compare as text.
     */
    private fun compareDate(dateA: String, dateB: String): Int {
        if (dateA.isBlank() && dateB.isBlank()) return 0
        if (dateA.isBlank()) return -1
        if (dateB.isBlank()) return 1

        val formats = listOf("dd-MM-yyyy", "d-M-yyyy", "dd/MM/yyyy", "d/M/yyyy")
        for (format in formats) {
            try {
                val formatter = SimpleDateFormat(format, Locale.US)
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them into the next year, so the loop moves on to the next pattern.
                formatter.isLenient = false
                val parsedA = formatter.parse(dateA)
                val parsedB = formatter.parse(dateB)
                if (parsedA != null && parsedB != null) {
                    return parsedA.compareTo(parsedB)
                }
            } catch (_: Exception) {
            }
        }
        return dateA.compareTo(dateB)
    }

    /**
     * Finds the obtained mark for one subject in a student's main-exam Result node: first the
     * child named exactly after the subject, then a case-insensitive match among the children. A
     * subject "maths" stored under "Maths" misses the exact read and is found by the scan. No
     * result node or a blank subject name gives "".
     */
    private fun obtainedMarkForMainExamSubject(resultNode: DataSnapshot, subjectName: String): String {
        if (!resultNode.exists() || subjectName.isBlank()) return ""
        val exactValue = resultNode.child(subjectName)
        val exact = snapshotMarkAsString(exactValue)
        if (exact.isNotBlank()) return exact

        for (entry in resultNode.children) {
            val key = entry.key.orEmpty()
            // Name fields sit beside the marks in the Result node and are never taken as a mark.
            if (key.equals("studentName", ignoreCase = true)) continue
            if (key.equals("fatherName", ignoreCase = true)) continue
            if (!key.equals(subjectName, ignoreCase = true)) continue
            val value = snapshotMarkAsString(entry)
            if (value.isNotBlank()) return value
        }
        return ""
    }

    /**
     * The type is tried in the order String, Long, Double, Int, each by the stored value's own
     * type, since a typed read of another type throws. A blank string falls through to the
     * numeric checks, and a node with none of these gives "".
     */
    private fun snapshotMarkAsString(node: DataSnapshot): String {
        if (!node.exists()) return ""
        val stringValue = node.value as? String
        if (!stringValue.isNullOrBlank()) return stringValue.trim()

        val longValue = node.value as? Long
        if (longValue != null) return longValue.toString()

        val doubleValue = node.value as? Double
        // A Double prints in Kotlin's decimal form, so 45.5 becomes "45.5".
        if (doubleValue != null) return doubleValue.toString()

        val intValue = node.value as? Int
        if (intValue != null) return intValue.toString()

        return ""
    }

    /**
     * Turns one Result node into comma-joined text of its marks, skipping name fields and blank or
     * non-text, non-number values. Keys equal to "marks" in any case, or to fallbackKey, give the
     * bare value, and other keys give "key: value". Children Maths 78 and Science 81 give "Maths:
     * 78, Science: 81", while a single marks child of 18 gives "18".
     */
    private fun buildResultSummary(resultNode: DataSnapshot, fallbackKey: String = ""): String {
        val parts = mutableListOf<String>()
        for (entry in resultNode.children) {
            val key = entry.key.orEmpty()
            if (key.equals("studentName", ignoreCase = true) || key.equals("fatherName", ignoreCase = true)) continue
            // A blank String stays blank here and is then skipped; it is not read as a number.
            val value = entry.value as? String
                ?: (entry.value as? Long)?.toString()
                ?: (entry.value as? Double)?.toString()
                ?: ""
            if (value.isBlank()) continue
            parts.add(if (key.equals("marks", ignoreCase = true) || key == fallbackKey) value else "$key: $value")
        }
        return parts.joinToString(", ")
    }
}
