/*
 * Links a signed-in parent to schools and students by phone number and PIN code, then keeps an
 * inbox of attendance notifications for the linked students. Auto-linking reuses the cached school
 * list when the phone and PIN equal the last synced pair. Otherwise it probes parent_phone_index
 * under several spellings of the phone, and fallbackScanSchoolsByPin offers a PIN-wide scan of
 * every school's students. Student records are read under schoolId/session/school_student, so each
 * school's academic session is fetched before any student read. Schools and the synced phone and
 * PIN are persisted through SchoolRepository, and exposed to the UI as Compose state. Selecting a
 * student attaches child listeners on a school-scoped and a root-level parent_notifications path,
 * with per-student baselines in SharedPreferences; those listeners are detached on clear and in
 * onCleared.
 */
package com.brarerex.parents.viewmodels

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctions
import com.brarerex.parents.FcmTokenSyncManager
import com.brarerex.parents.MainActivity
import com.brarerex.parents.R
import com.brarerex.parents.SessionPathHelper
import com.brarerex.parents.models.LinkedStudent
import com.brarerex.parents.models.ParentNotificationItem
import com.brarerex.parents.models.School
import com.brarerex.parents.models.Student
import com.brarerex.parents.repository.SchoolRepository
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.tasks.await

/**
 * Each public property is the same MutableState object as its private backing field, so writes
 * through either side reach the UI. Parallel Firebase reads that must all answer before a result
 * is published share AtomicInteger counters.
 */
class SchoolViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Persists the added schools and the last synced phone and PIN that the cache check in
     * ensureLinkedSchoolsForPhone compares.
     */
    private val repository = SchoolRepository(application)

    private val schools_ = mutableStateOf<List<School>>(emptyList())
    val schools: MutableState<List<School>> = schools_

    private val addedSchools_ = mutableStateOf<List<School>>(emptyList())
    val addedSchools: MutableState<List<School>> = addedSchools_

    private val linkedStudents_ = mutableStateOf<List<LinkedStudent>>(emptyList())
    val linkedStudents: MutableState<List<LinkedStudent>> = linkedStudents_

    private val selectedLinkedStudent_ = mutableStateOf<LinkedStudent?>(null)
    val selectedLinkedStudent: MutableState<LinkedStudent?> = selectedLinkedStudent_

    /**
     * Starts from the last synced PIN, or an empty string when none is stored, so the PIN survives
     * a process restart.
     */
    private val selectedPinCode_ = mutableStateOf(repository.getLastSyncedPinCode() ?: "")
    val selectedPinCode: MutableState<String> = selectedPinCode_

    /**
     * Set to true when an index lookup starts; the cache path and the no-schools branch of
     * resolveLinkedStudentsForPhone set it back to false.
     */
    private val isAutoLinkingSchools_ = mutableStateOf(false)
    val isAutoLinkingSchools: MutableState<Boolean> = isAutoLinkingSchools_
    /**
     * Human-readable trace of the latest auto-link step; each step overwrites it, except the
     * no-schools branch, which appends the previous text.
     */
    private val autoLinkDebug_ = mutableStateOf("")
    val autoLinkDebug: MutableState<String> = autoLinkDebug_

    private val notificationInbox_ = mutableStateOf<List<ParentNotificationItem>>(emptyList())
    val notificationInbox: MutableState<List<ParentNotificationItem>> = notificationInbox_
    private val unreadNotificationCount_ = mutableStateOf(0)
    val unreadNotificationCount: MutableState<Int> = unreadNotificationCount_
    /**
     * Every attached child listener with the reference it was attached to, so
     * stopParentNotificationsListener can detach each one.
     */
    private val notificationListeners_ = mutableListOf<Pair<DatabaseReference, ChildEventListener>>()
    /**
     * Holds "schoolId|srNo" identities whose listeners are attached; blocks a second attach for
     * the same student until stopParentNotificationsListener clears it.
     */
    private val activeListeningKeys_ = mutableSetOf<String>()

    /**
     * Opened on first access; stores per-student last-seen keys and init flags used by
     * startParentNotificationsListener.
     */
    internal val notificationPrefs: SharedPreferences by lazy {
        application.getSharedPreferences("parent_notification_state", Context.MODE_PRIVATE)
    }

    /**
     * Persisted schools are loaded here so the cache check can succeed right after start. The
     * channel must exist before showLocalAttendanceNotification posts to it on API 26 and above.
     */
    init {
        addedSchools_.value = repository.getAddedSchools()
        createAttendanceNotificationChannel()
    }

    /**
     * Calls the syncMyParentUidIndex Cloud Function; true when it reports ok.
     */
    suspend fun syncParentUidIndex(): Boolean {
        // With no signed-in user the function is not called and false is returned.
        val user = FirebaseAuth.getInstance().currentUser ?: return false
        return try {
            val functions = FirebaseFunctions.getInstance(FirebaseApp.getInstance())
            val callable = functions.getHttpsCallable("syncMyParentUidIndex")
            val result = callable.call().await()
            // Any response that is not a map, including null, counts as failure; only a Boolean
            // true under "ok" is success, so a string "true" gives false.
            val data = result.data as? Map<*, *> ?: return false
            data["ok"] == true
        } catch (e: Exception) {
            // Any exception from the call or from await is logged and turned into false instead of
            // being thrown to the caller.
            Log.w("SchoolVM", "syncParentUidIndex failed", e)
            false
        }
    }

    /**
     * Returns false only for an unusable phone or PIN; true means either the cache was used or an
     * asynchronous lookup began, whose results arrive later through the state fields.
     */
    fun ensureLinkedSchoolsForPhone(phoneNumber: String?, pinCode: String): Boolean {
        // A null, blank or digit-free phone falls back to the last synced phone, e.g. null with a
        // stored "+919876543210" gives "+919876543210".
        val normalizedPhone = normalizePhone(phoneNumber).ifBlank {
            normalizePhone(repository.getLastSyncedPhoneNumber())
        }
        val normalizedPin = normalizePin(pinCode)
        if (normalizedPhone.isBlank()) {
            autoLinkDebug_.value = "Phone empty after normalize"
            return false
        }
        // normalizePin keeps at most six digits, so "56001" is rejected while "560-0012" becomes
        // "560001" and passes.
        if (normalizedPin.length != 6) {
            autoLinkDebug_.value = "Invalid pin code"
            return false
        }
        // Stored before any lookup, so the UI shows the normalized PIN even when the lookup finds
        // nothing.
        selectedPinCode_.value = normalizedPin

        val lastSyncedPhone = normalizePhone(repository.getLastSyncedPhoneNumber())
        val lastSyncedPin = normalizePin(repository.getLastSyncedPinCode())
        val hasCachedSchools = addedSchools_.value.isNotEmpty()
        // All three conditions must hold; an empty cached list forces a fresh lookup even when
        // phone and PIN are unchanged.
        if (lastSyncedPhone == normalizedPhone && lastSyncedPin == normalizedPin && hasCachedSchools) {
            isAutoLinkingSchools_.value = false
            autoLinkDebug_.value = "Used cache. phone=$normalizedPhone pin=$normalizedPin schools=${addedSchools_.value.map { it.id }}"
            // Students are not cached here, so they are resolved again from the cached schools on
            // every cache hit.
            resolveLinkedStudentsForPhone(normalizedPhone, addedSchools_.value)
            return true
        }

        isAutoLinkingSchools_.value = true
        // Index keys may use various formats — try the variants of the raw phone, else of the normalized one.
        val rawCandidates = buildPhoneCandidates(phoneNumber)
        // The raw value yields no candidates when it is null or has no digits, which happens when
        // the phone came from the repository fallback.
        val phoneCandidates = rawCandidates.ifEmpty { buildPhoneCandidates(normalizedPhone) }
        autoLinkDebug_.value = "Index lookup started. pin=$normalizedPin candidates=$phoneCandidates"
        scanParentPhoneIndexCandidates(phoneCandidates, normalizedPin)
        return true
    }

    /**
     * Listeners are detached before the inbox is emptied. Once addedSchools is empty, the next
     * ensureLinkedSchoolsForPhone call cannot take the cache path.
     */
    fun clearSchoolLinkingCache() {
        stopParentNotificationsListener()
        addedSchools_.value = emptyList()
        linkedStudents_.value = emptyList()
        selectedLinkedStudent_.value = null
        notificationInbox_.value = emptyList()
        unreadNotificationCount_.value = 0
        FcmTokenSyncManager.clearLinkedStudents(getApplication())
        repository.clearSchoolLinkingCache()
    }

    /**
     * Listeners attached for a previously selected student stay attached; reselecting the same
     * student adds none because of the identity check.
     */
    fun selectLinkedStudent(student: LinkedStudent) {
        selectedLinkedStudent_.value = student
        startParentNotificationsListener(student)
    }

    /**
     * One-shot query on allschool filtered by pinCode; a result replaces the whole schools list,
     * while an error is only logged and leaves the list unchanged.
     */
    fun searchSchools(pinCode: String) {
        val db = FirebaseDatabase.getInstance().getReference("allschool")
        val query = db.orderByChild("pinCode").equalTo(pinCode)
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val schoolList = mutableListOf<School>()
                for (dataSnapshot in snapshot.children) {
                    dataSnapshot.getValue(School::class.java)?.let {
                        // The database key wins over the id stored in the record; the record id is
                        // used only when the key is blank.
                        val schoolKeyId = dataSnapshot.key.orEmpty()
                        val finalId = if (schoolKeyId.isNotBlank()) schoolKeyId else it.id
                        schoolList.add(it.copy(id = finalId))
                    }
                }
                schools_.value = schoolList
            }
            override fun onCancelled(error: DatabaseError) {
                Log.e("SchoolViewModel", "DatabaseError: ${error.message}")
            }
        })
    }

    /**
     * A school whose id is already present is ignored; the list is saved to the repository only
     * when it changed.
     */
    fun addSchoolToUser(school: School) {
        val currentList = addedSchools_.value.toMutableList()
        if (currentList.none { it.id == school.id }) {
            currentList.add(school)
            addedSchools_.value = currentList
            repository.saveAddedSchools(currentList)
        }
    }

    /**
     * Reads every candidate key under parent_phone_index in parallel and gathers the union of
     * school ids before handing them to the completion helper.
     */
    private fun scanParentPhoneIndexCandidates(phoneCandidates: List<String>, pinCode: String) {
        // With an empty list, firstOrNull is null, so the fallback scan receives an empty phone
        // string.
        if (phoneCandidates.isEmpty()) {
            autoLinkDebug_.value = "Index lookup skipped: no phone candidates"
            fallbackScanSchoolsByPin(phoneCandidates.firstOrNull().orEmpty(), pinCode)
            return
        }
        val indexRef = FirebaseDatabase.getInstance().getReference("parent_phone_index")
        // Insertion-ordered set, so an id listed under several candidate keys is kept once, in
        // first-seen order.
        val schoolIds = linkedSetOf<String>()
        val keysProbed = mutableListOf<String>()
        val total = phoneCandidates.size
        // Counts answered lookups; the completion helper compares it with total.
        val processed = AtomicInteger(0)

        // Runs once every candidate lookup has answered.
        fun completeIfDone() = scanParentPhoneIndexCandidatesCompleteIfDone(
            processed, total, schoolIds, this, pinCode, keysProbed, phoneCandidates
        )

        // Both the success and the cancel callback call completeIfDone, so the count still reaches
        // total when some reads fail.
        phoneCandidates.forEach { key ->
            indexRef.child(key).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Collect every schoolId under this candidate key.
                    val schoolsNode = snapshot.child("schools")
                    // Two layouts are accepted: entries under a "schools" child, or entries
                    // directly under the phone key.
                    val schoolChildren = if (schoolsNode.hasChildren()) schoolsNode.children else snapshot.children
                    for (child in schoolChildren) {
                        // The id comes from the entry's schoolId field, else the entry's own
                        // string value, else its key. For {"schools":{"a1":{"schoolId":"S9"}}}
                        // this gives "S9"; for {"S9": true} the value is not a String, so the key
                        // "S9" is used.
                        val schoolId = child.child("schoolId").getValue(String::class.java)
                            ?: (child.value as? String)
                            ?: child.key.orEmpty()
                        if (schoolId.isNotBlank()) {
                            schoolIds.add(schoolId)
                        }
                    }
                    // Records each key with its child count, or "error", as diagnostics passed to
                    // the completion helper.
                    keysProbed.add("$key=${snapshot.childrenCount}")
                    completeIfDone()
                }

                override fun onCancelled(error: DatabaseError) {
                    keysProbed.add("$key=error")
                    completeIfDone()
                }
            })
        }
    }

    /**
     * Starts one read per id under allschool; every listener gets the same result list and
     * counters plus the total count.
     */
    internal fun loadSchoolsByIds(schoolIds: List<String>, normalizedPhone: String, pinCode: String) {
        val allschoolRef = FirebaseDatabase.getInstance().getReference("allschool")
        val resolvedSchools = mutableListOf<School>()
        val processed = AtomicInteger(0)
        val pinMismatchCount = AtomicInteger()
        schoolIds.forEach { schoolId ->
            allschoolRef.child(schoolId).addListenerForSingleValueEvent(
                LoadSchoolsByIdListener(
                    schoolId, this, pinCode, resolvedSchools, pinMismatchCount, processed,
                    schoolIds.size, schoolIds, normalizedPhone
                )
            )
        }
    }

    /**
     * Publishes and saves the schools together with the phone and PIN the cache check compares,
     * then resolves students. An empty list is saved too, yet a later call with the same phone and
     * PIN still misses the cache because hasCachedSchools is false.
     */
    internal fun persistLinkedSchools(linkedSchools: List<School>, normalizedPhone: String, pinCode: String) {
        addedSchools_.value = linkedSchools
        repository.saveAddedSchools(linkedSchools)
        repository.saveLastSyncedPhoneNumber(normalizedPhone)
        repository.saveLastSyncedPinCode(pinCode)
        resolveLinkedStudentsForPhone(normalizedPhone, linkedSchools)
    }

    /**
     * Takes every school with the given pinCode as a candidate and keeps those whose students
     * carry a matching phone. When none are found or the read fails, an empty list is persisted,
     * so the linking flow still ends.
     */
    internal fun fallbackScanSchoolsByPin(normalizedPhone: String, pinCode: String) {
        val allschoolRef = FirebaseDatabase.getInstance().getReference("allschool")
        allschoolRef.orderByChild("pinCode").equalTo(pinCode)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val candidateSchools = mutableListOf<School>()
                    for (ds in snapshot.children) {
                        ds.getValue(School::class.java)?.let { parsed ->
                            val id = ds.key.orEmpty()
                            // Unlike searchSchools, records with a blank key are skipped, because
                            // the id is later used as a database path segment.
                            if (id.isNotBlank()) {
                                candidateSchools.add(parsed.copy(id = id))
                            }
                        }
                    }
                    if (candidateSchools.isEmpty()) {
                        autoLinkDebug_.value = "Fallback pin scan found 0 schools for pin=$pinCode"
                        persistLinkedSchools(emptyList(), normalizedPhone, pinCode)
                        return
                    }
                    autoLinkDebug_.value = "Fallback pin scan candidates=${candidateSchools.size} for pin=$pinCode"
                    filterSchoolsByStudentPhone(candidateSchools, normalizedPhone, pinCode)
                }

                override fun onCancelled(error: DatabaseError) {
                    autoLinkDebug_.value = "Fallback pin scan failed: ${error.message}"
                    persistLinkedSchools(emptyList(), normalizedPhone, pinCode)
                }
            })
    }

    /**
     * Fetches the sessions of all candidates first, then reads each school's school_student node
     * under its session. Each result goes to FilterSchoolsStudentProbeListener along with the
     * shared match list, counters and masked-sample list.
     */
    private fun filterSchoolsByStudentPhone(
        candidateSchools: List<School>,
        normalizedPhone: String,
        pinCode: String
    ) {
        val dbRef = FirebaseDatabase.getInstance().reference
        val inPinMatchedSchools = mutableListOf<School>()
        val processed = AtomicInteger(0)
        val scannedStudents = AtomicInteger()
        val sampleNumbers = mutableListOf<String>()
        val schoolIds = candidateSchools.map { it.id }

        fetchAcademicSessionsForSchools(schoolIds) { sessionBySchool ->
            candidateSchools.forEach { school ->
                val session = sessionBySchool[school.id] ?: SessionPathHelper.buildFallbackSession()
                dbRef.child(school.id)
                    .child(session)
                    .child("school_student")
                    .addListenerForSingleValueEvent(
                        FilterSchoolsStudentProbeListener(
                            this, normalizedPhone, scannedStudents, sampleNumbers, inPinMatchedSchools, school,
                            processed, candidateSchools.size, candidateSchools, pinCode
                        )
                    )
            }
        }
    }

    /**
     * Reads school_profile/academic_session for each school in parallel and calls onDone after the
     * last read answers.
     */
    private fun fetchAcademicSessionsForSchools(
        schoolIds: List<String>,
        onDone: (Map<String, String>) -> Unit
    ) {
        // Blank ids are dropped because they cannot form a path, and duplicates are read only
        // once.
        val validIds = schoolIds.filter { it.isNotBlank() }.distinct()
        // With nothing to read, onDone runs at once, within this call, with an empty map.
        if (validIds.isEmpty()) {
            onDone(emptyMap())
            return
        }
        val dbRef = FirebaseDatabase.getInstance().reference
        // Callbacks write to this map independently; the synchronized wrapper guards those writes.
        val sessionBySchool = Collections.synchronizedMap(mutableMapOf<String, String>())
        // Counts outstanding reads; only the decrement that reaches zero calls onDone, so it runs
        // once.
        val remaining = AtomicInteger(validIds.size)

        validIds.forEach { schoolId ->
            dbRef.child(schoolId)
                .child("school_profile")
                .child("academic_session")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // The remote value is normalized; when it is missing or normalizes to
                        // null, the cached or fallback session for this school is used.
                        val session = SessionPathHelper.normalizeSession(
                            snapshot.getValue(String::class.java)
                        ) ?: SessionPathHelper.getCachedOrFallback(getApplication(), schoolId)
                        // Whichever session was chosen is cached for this school, including one
                        // that came from the fallback.
                        SessionPathHelper.cacheSessionForSchool(getApplication(), schoolId, session)
                        sessionBySchool[schoolId] = session
                        if (remaining.decrementAndGet() == 0) {
                            // A plain copy is handed over, so onDone works on its own map.
                            onDone(HashMap(sessionBySchool))
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {
                        // A failed read still records a session and counts down, so onDone fires
                        // even when every read fails.
                        val fallback = SessionPathHelper.getCachedOrFallback(getApplication(), schoolId)
                        sessionBySchool[schoolId] = fallback
                        if (remaining.decrementAndGet() == 0) {
                            onDone(HashMap(sessionBySchool))
                        }
                    }
                })
        }
    }

    /** Normalizes to E.164 form for Firebase index keys and comparisons. */
    private fun normalizePhone(value: String?): String {
        // Null, blank or digit-free input gives an empty string, which callers treat as no phone.
        if (value.isNullOrBlank()) return ""
        val trimmed = value.trim()
        val digitsOnly = trimmed.filter { it.isDigit() }
        if (digitsOnly.isBlank()) return ""
        // A leading plus keeps the digits as given, exactly ten digits get +91, and anything else
        // just gets a plus. "98765 43210" gives "+919876543210", "+1 (555) 123-4567" gives
        // "+15551234567", and "09876543210" gives "+09876543210".
        return when {
            trimmed.startsWith("+") -> "+$digitsOnly"
            digitsOnly.length == 10 -> "+91$digitsOnly"
            else -> "+$digitsOnly"
        }
    }

    /**
     * Lookup variants for parent_phone_index keys.
     * Covers: normalized, +digits, plain digits, last 10 digits and +91 with the last 10 digits.
     */
    private fun buildPhoneCandidates(rawValue: String?): List<String> {
        // Null, blank or digit-free input yields no candidates, which makes
        // ensureLinkedSchoolsForPhone fall back to the normalized phone.
        if (rawValue.isNullOrBlank()) return emptyList()
        val trimmed = rawValue.trim()
        val digitsOnly = trimmed.filter { it.isDigit() }
        if (digitsOnly.isBlank()) return emptyList()
        val normalized = normalizePhone(trimmed)
        val plusDigits = "+$digitsOnly"
        // With fewer than ten digits the whole digit string is used, and the +91 variant below
        // becomes blank and is filtered out.
        val last10 = when {
            digitsOnly.length >= 10 -> digitsOnly.takeLast(10)
            else -> digitsOnly
        }
        // Example: "09876543210" yields "+09876543210", "09876543210", "9876543210" and
        // "+919876543210"; plusDigits duplicates the normalized form and is removed by distinct.
        return listOf(
            normalized,
            plusDigits,
            digitsOnly,
            last10,
            if (last10.length == 10) "+91$last10" else ""
        )
            .filter { it.isNotBlank() }
            .distinct()
    }

    /** Treat as same person when stored mobileNo and login phone differ only by +, spaces, or country code. */
    private fun isPhoneMatch(storedPhone: String, loginPhone: String): Boolean {
        // Blank values never match, not even two blanks.
        if (storedPhone.isBlank() || loginPhone.isBlank()) return false
        if (storedPhone == loginPhone) return true
        val storedDigits = normalizeDigits(storedPhone)
        val loginDigits = normalizeDigits(loginPhone)
        if (storedDigits.isBlank() || loginDigits.isBlank()) return false
        if (storedDigits == loginDigits) return true
        // Compares the last ten digits when both have at least ten. "+919876543210" reduces to
        // "9876543210" and equals a plain "9876543210"; numbers with fewer than ten digits must
        // match exactly.
        if (storedDigits.length >= 10 && loginDigits.length >= 10) {
            return storedDigits.takeLast(10) == loginDigits.takeLast(10)
        }
        return false
    }

    /**
     * Only schools with a non-blank id are resolved. With none left, the student list and
     * selection are cleared, linking is marked finished, and the method stops.
     */
    private fun resolveLinkedStudentsForPhone(normalizedPhone: String, schools: List<School>) {
        val validSchools = schools.filter { it.id.isNotBlank() }
        if (validSchools.isEmpty()) {
            // Captured before the overwrite below, so the earlier step's message survives in the
            // new text.
            val degradedDebug = autoLinkDebug_.value
            linkedStudents_.value = emptyList()
            selectedLinkedStudent_.value = null
            isAutoLinkingSchools_.value = false
            autoLinkDebug_.value = "No schools to resolve students. $degradedDebug"
            Log.d("ParentNotif", "No schools for notifications: $degradedDebug")
            return
        }
        val result = mutableListOf<LinkedStudent>()
        val processed = AtomicInteger(0)
        val dbRef = FirebaseDatabase.getInstance().reference
        val schoolIds = validSchools.map { it.id }

        // Sessions are fetched first; then each school's school_student node is read and passed to
        // ResolveLinkedStudentsListener with the shared result list and counter.
        fetchAcademicSessionsForSchools(schoolIds) { sessionBySchool ->
            validSchools.forEach { school ->
                val session = sessionBySchool[school.id] ?: SessionPathHelper.buildFallbackSession()
                dbRef.child(school.id)
                    .child(session)
                    .child("school_student")
                    .addListenerForSingleValueEvent(
                        ResolveLinkedStudentsListener(
                            this, school, normalizedPhone, session, result, processed, validSchools.size, validSchools
                        )
                    )
            }
        }
    }

    /**
     * Keeps only digits and then the first six, e.g. "560 001-9" gives "560001"; null or blank
     * gives "".
     */
    internal fun normalizePin(value: String?): String {
        if (value.isNullOrBlank()) return ""
        return value.filter { it.isDigit() }.take(6)
    }

    /**
     * More than ten digits keep the last ten, e.g. "+91 98765 43210" gives "9876543210"; shorter
     * strings are returned as their digits.
     */
    private fun normalizeDigits(value: String): String {
        val digits = value.filter { it.isDigit() }
        return when {
            digits.length > 10 -> digits.takeLast(10)
            digits.length == 11 && digits.startsWith("0") -> digits.takeLast(10)
            else -> digits
        }
    }

    /**
     * Outcome of scanning one school's student tree: whether any student matched the login phone,
     * how many student-shaped nodes were counted, and up to six masked numbers.
     */
    internal data class StudentProbeResult(
        val matched: Boolean,
        val scanned: Int,
        val sampleMasked: List<String>
    )

    /**
     * Only the last four digits are shown, e.g. "+919876543210" gives "***3210"; fewer than four
     * digits give "***".
     */
    private fun maskPhone(value: String): String {
        val digits = value.filter { it.isDigit() }
        if (digits.length < 4) return "***"
        return "***${digits.takeLast(4)}"
    }

    /**
     * Depth-first walk over the whole subtree that stops at the first student whose phone matches
     * the login phone.
     */
    internal fun scanSchoolStudents(root: DataSnapshot, loginPhone: String): StudentProbeResult {
        var scanned = 0
        val sample = mutableListOf<String>()
        var matched = false

        fun walk(node: DataSnapshot, path: List<String>) {
            // Stop walking once a matching student was found.
            if (matched) return

            // Parse any map node as a student when it has at least one student-shaped field.
            parseStudentSafe(node)?.let { student ->
                val rawMobile = student.effectiveMobile()
                val hasStudentShape = rawMobile.isNotBlank() ||
                    student.studentName.isNotBlank() ||
                    student.srNo.isNotBlank() ||
                    student.rollNo.isNotBlank()
                if (hasStudentShape) {
                    // Counted before the match test, so the matching student is included in
                    // scanned.
                    scanned++
                    if (sample.size < 6 && rawMobile.isNotBlank()) {
                        sample.add(maskPhone(rawMobile))
                    }
                    val normalized = normalizePhone(rawMobile)
                    // The stored number is normalized first, so "9876543210" in the data matches a
                    // login phone of "+919876543210".
                    if (isPhoneMatch(normalized, loginPhone)) {
                        matched = true
                        // This leaves only the current call; every pending sibling call then
                        // returns at the matched check at its top.
                        return
                    }
                }
            }

            // Children are visited even below a student node, each child key appended to the path.
            node.children.forEach { child ->
                walk(child, path + (child.key ?: ""))
            }
        }

        walk(root, emptyList())
        return StudentProbeResult(matched = matched, scanned = scanned, sampleMasked = sample)
    }

    /**
     * Unlike scanSchoolStudents, the walk does not stop at a match, so every matching student
     * anywhere in the tree is returned, e.g. siblings sharing a parent's number.
     */
    internal fun collectLinkedStudentsFromSnapshot(
        root: DataSnapshot,
        school: School,
        loginPhone: String,
        academicSession: String
    ): List<LinkedStudent> {
        val linked = mutableListOf<LinkedStudent>()
        fun walk(node: DataSnapshot, path: List<String>) {
            parseStudentSafe(node)?.let { student ->
                val rawMobile = student.effectiveMobile()
                val hasStudentShape = rawMobile.isNotBlank() ||
                    student.studentName.isNotBlank() ||
                    student.srNo.isNotBlank() ||
                    student.rollNo.isNotBlank()
                if (hasStudentShape && isPhoneMatch(normalizePhone(rawMobile), loginPhone)) {
                    // For a student at path ["5", "A", "101"] with blank srNo, classes and
                    // section, this gives srNo "101" from the node key, class "5" and section "A".
                    val srNoResolved = student.srNo.ifBlank {
                        // Fall back to the node key, then to the last path segment.
                        val nodeKey = node.key.orEmpty()
                        if (nodeKey.isNotBlank()) nodeKey else path.lastOrNull().orEmpty()
                    }
                    val className = student.classes.ifBlank {
                        // The class is taken three levels up the path, which is only possible when
                        // the path has at least three segments.
                        if (path.size >= 3) path[path.size - 3] else ""
                    }
                    val sectionName = student.section.ifBlank {
                        // The section is taken from the segment just above the student node's key.
                        if (path.size >= 2) path[path.size - 2] else ""
                    }
                    linked.add(
                        LinkedStudent(
                            schoolId = school.id,
                            schoolName = school.schoolName.ifBlank { school.id },
                            className = className,
                            sectionName = sectionName,
                            srNo = srNoResolved,
                            student = student.copy(srNo = srNoResolved),
                            academicSession = academicSession
                        )
                    )
                }
            }
            node.children.forEach { child ->
                walk(child, path + (child.key ?: ""))
            }
        }
        walk(root, emptyList())
        return linked
    }

    /**
     * Returns null unless mobileNo, mobileNumber, studentName or srNo is non-blank, so container
     * nodes parse as no student; missing fields become empty strings.
     */
    private fun parseStudentSafe(node: DataSnapshot): Student? {
        val mobileNo = node.child("mobileNo").getValue(String::class.java) ?: ""
        val mobileNumber = node.child("mobileNumber").getValue(String::class.java) ?: ""
        val studentName = node.child("studentName").getValue(String::class.java) ?: ""
        val srNo = node.child("srNo").getValue(String::class.java) ?: ""
        val hasAny = mobileNo.isNotBlank() || mobileNumber.isNotBlank() || studentName.isNotBlank() || srNo.isNotBlank()
        if (!hasAny) return null
        return Student(
            srNo = srNo,
            studentName = studentName,
            fatherName = node.child("fatherName").getValue(String::class.java) ?: "",
            motherName = node.child("motherName").getValue(String::class.java) ?: "",
            classes = node.child("classes").getValue(String::class.java) ?: "",
            section = node.child("section").getValue(String::class.java) ?: "",
            rollNo = node.child("rollNo").getValue(String::class.java) ?: "",
            dateOfBirth = node.child("dateOfBirth").getValue(String::class.java) ?: "",
            bloodGroup = node.child("bloodGroup").getValue(String::class.java) ?: "",
            addressPta = node.child("addressPta").getValue(String::class.java) ?: "",
            profileImageId = node.child("profileImageId").getValue(String::class.java) ?: "",
            mobileNumber = mobileNumber,
            mobileNo = mobileNo,
        )
    }

    /**
     * Students with a blank schoolId or srNo get no listeners, since both are path segments and
     * part of the identity.
     */
    internal fun startParentNotificationsListener(linkedStudent: LinkedStudent) {
        if (linkedStudent.schoolId.isBlank() || linkedStudent.srNo.isBlank()) return
        val listenerIdentity = "${linkedStudent.schoolId}|${linkedStudent.srNo}"
        // add returns false when the identity is already present, which stops a second set of
        // listeners for the same student.
        if (!activeListeningKeys_.add(listenerIdentity)) {
            Log.d("ParentNotif", "Listener already active for $listenerIdentity")
            return
        }

        val schoolRef = FirebaseDatabase.getInstance().reference
            .child(linkedStudent.schoolId)
            .child("parent_notifications")
            .child(linkedStudent.srNo)
        val legacyRootRef = FirebaseDatabase.getInstance().reference
            .child("parent_notifications")
            .child(linkedStudent.srNo)
        // School-scoped keys include schoolId, but legacy keys use srNo alone, so the same srNo in
        // two schools shares one legacy baseline.
        val stateKey = "last_seen_${linkedStudent.schoolId}_${linkedStudent.srNo}"
        val initKey = "init_${linkedStudent.schoolId}_${linkedStudent.srNo}"
        val legacyStateKey = "legacy_last_seen_${linkedStudent.srNo}"
        val legacyInitKey = "legacy_init_${linkedStudent.srNo}"

        Log.d("ParentNotif", "Attach start schoolId=${linkedStudent.schoolId} srNo=${linkedStudent.srNo}")

        // Creates a listener bound to the given state key, attaches it to the five newest
        // children, and records the pair for later detaching.
        fun attachNotificationListener(ref: DatabaseReference, currentStateKey: String, source: String) {
            val listener = ParentNotificationChildListener(this, currentStateKey, linkedStudent, source)

            // A child listener on a query also reports the children already inside it, so up to
            // five existing entries arrive first, then newer additions.
            ref.limitToLast(5).addChildEventListener(listener)
            notificationListeners_.add(ref to listener)
            Log.d("ParentNotif", "Listener attached source=$source path=${ref.path}")
        }

        // On first use the newest existing key is stored as the last-seen baseline before the
        // listener is attached.
        if (!notificationPrefs.getBoolean(initKey, false)) {
            schoolRef.limitToLast(1).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // limitToLast(1) with default ordering yields at most the newest child by key;
                    // "__none__" marks an empty node.
                    val lastKey = snapshot.children.firstOrNull()?.key ?: "__none__"
                    notificationPrefs.edit()
                        .putString(stateKey, lastKey)
                        .putBoolean(initKey, true)
                        .apply()
                    attachNotificationListener(schoolRef, stateKey, "schoolScoped")
                    // The legacy path is handled inside this callback, so it always attaches after
                    // the school-scoped listener.
                    legacyRootRef.limitToLast(1).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(legacySnapshot: DataSnapshot) {
                            // The legacy init flag is per srNo and may already be set from another
                            // school, so an existing baseline is kept.
                            if (!notificationPrefs.getBoolean(legacyInitKey, false)) {
                                val lastLegacyKey = legacySnapshot.children.firstOrNull()?.key ?: "__none__"
                                notificationPrefs.edit()
                                    .putString(legacyStateKey, lastLegacyKey)
                                    .putBoolean(legacyInitKey, true)
                                    .apply()
                            }
                            attachNotificationListener(legacyRootRef, legacyStateKey, "legacyRoot")
                        }

                        override fun onCancelled(error: DatabaseError) {
                            notificationPrefs.edit().putString(legacyStateKey, "__none__").putBoolean(legacyInitKey, true).apply()
                            attachNotificationListener(legacyRootRef, legacyStateKey, "legacyRoot")
                        }
                    })
                }

                // A failed read still marks init done with "__none__" as the baseline and attaches
                // the school-scoped listener.
                override fun onCancelled(error: DatabaseError) {
                    notificationPrefs.edit().putString(stateKey, "__none__").putBoolean(initKey, true).apply()
                    attachNotificationListener(schoolRef, stateKey, "schoolScoped")
                }
            })
        } else {
            // Already initialized: the school-scoped listener attaches right away, and the legacy
            // path is initialized through LegacyRootSnapshotListener, which receives the attach
            // helper as a function reference.
            attachNotificationListener(schoolRef, stateKey, "schoolScoped")
            if (!notificationPrefs.getBoolean(legacyInitKey, false)) {
                legacyRootRef.limitToLast(1).addListenerForSingleValueEvent(
                    LegacyRootSnapshotListener(
                        this, legacyStateKey, legacyInitKey, ::attachNotificationListener, legacyRootRef
                    )
                )
            } else {
                attachNotificationListener(legacyRootRef, legacyStateKey, "legacyRoot")
            }
        }
    }

    /**
     * Detaches every recorded child listener and clears all identities, so any student can be
     * attached again afterwards.
     */
    internal fun stopParentNotificationsListener() {
        notificationListeners_.forEach { (ref, listener) ->
            ref.removeEventListener(listener)
        }
        notificationListeners_.clear()
        activeListeningKeys_.clear()
    }

    /**
     * Updates the local inbox and unread count first, then writes isRead true for every item,
     * already-read ones included; the writes are neither awaited nor checked.
     */
    fun markAllNotificationsRead() {
        val current = notificationInbox_.value
        val updated = current.map { it.copy(isRead = true) }
        notificationInbox_.value = updated
        unreadNotificationCount_.value = 0
        updated.forEach { item ->
            val ref = if (item.isLegacyRoot) {
                FirebaseDatabase.getInstance().reference
                    .child("parent_notifications")
                    .child(item.srNo)
                    .child(item.key)
            } else {
                FirebaseDatabase.getInstance().reference
                    .child(item.schoolId)
                    .child("parent_notifications")
                    .child(item.srNo)
                    .child(item.key)
            }
            ref.child("isRead").setValue(true)
        }
    }

    /**
     * Channels exist only from API 26; the id must match the one used in
     * showLocalAttendanceNotification, and creating an existing channel again has no effect.
     */
    private fun createAttendanceNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "attendance_parent_channel",
                "Attendance Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Attendance updates for parents"
            }
            val manager = getApplication<Application>().getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
    }

    internal fun showLocalAttendanceNotification(title: String, body: String) {
        val context = getApplication<Application>()
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions are
        // treated as granted.
        val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
        if (!hasPermission) {
            Log.w("ParentNotif", "Notification permission missing; skip local notification")
            return
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code comes from the clock; FLAG_IMMUTABLE is needed because API 31 and later
        // require a mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, "attendance_parent_channel")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // The notification id also comes from the clock, so notifications posted at different
        // milliseconds stack instead of replacing each other.
        NotificationManagerCompat.from(context)
            .notify(System.currentTimeMillis().toInt(), notification)
        Log.d("ParentNotif", "Local notification shown title=$title")
    }

    /**
     * Builds the text used when a notification has no body: with a blank name the srNo "101" is
     * used, and with a blank status and date it reads "101 attendance is updated on" followed by
     * today's dd-MM-yyyy date.
     */
    internal fun buildFallbackBody(linkedStudent: LinkedStudent, status: String, date: String): String {
        val displayDate = if (date.isNotBlank()) {
            date
        } else {
            SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
        }
        val studentLabel = linkedStudent.student.studentName.ifBlank { linkedStudent.srNo }
        val displayStatus = status.ifBlank { "updated" }
        return "$studentLabel attendance is $displayStatus on $displayDate."
    }

    /**
     * Items are identical when key, schoolId, srNo and the legacy flag all match; duplicates are
     * dropped, and the unread count is recomputed from the whole merged list.
     */
    internal fun addNotificationToInbox(item: ParentNotificationItem) {
        val existing = notificationInbox_.value
        val alreadyExists = existing.any {
            it.key == item.key &&
                it.schoolId == item.schoolId &&
                it.srNo == item.srNo &&
                it.isLegacyRoot == item.isLegacyRoot
        }
        if (alreadyExists) return
        val merged = (existing + item).sortedWith(NewestNotificationFirstComparator())
        notificationInbox_.value = merged
        unreadNotificationCount_.value = merged.count { !it.isRead }
    }

    /**
     * For each student with both ids set, reads the 30 newest entries from both notification paths
     * once; read errors are ignored, and addNotificationToInbox drops entries already present.
     */
    internal fun bootstrapInboxForLinkedStudents(students: List<LinkedStudent>) {
        val dbRef = FirebaseDatabase.getInstance().reference
        students.forEach { linkedStudent ->
            if (linkedStudent.schoolId.isBlank() || linkedStudent.srNo.isBlank()) return@forEach
            dbRef.child(linkedStudent.schoolId)
                .child("parent_notifications")
                .child(linkedStudent.srNo)
                .limitToLast(30)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        snapshot.children.forEach { child ->
                            parseNotificationSnapshot(linkedStudent, child, isLegacyRoot = false)?.let { item ->
                                addNotificationToInbox(item)
                            }
                        }
                    }

                    override fun onCancelled(error: DatabaseError) = Unit
                })

            dbRef.child("parent_notifications")
                .child(linkedStudent.srNo)
                .limitToLast(30)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        snapshot.children.forEach { child ->
                            parseNotificationSnapshot(linkedStudent, child, isLegacyRoot = true)?.let { item ->
                                addNotificationToInbox(item)
                            }
                        }
                    }

                    override fun onCancelled(error: DatabaseError) = Unit
                })
        }
    }

    /**
     * Returns null only when the snapshot has no key; a blank title becomes "Attendance Update"
     * and a blank body is built from status and date.
     */
    private fun parseNotificationSnapshot(
        linkedStudent: LinkedStudent,
        snapshot: DataSnapshot,
        isLegacyRoot: Boolean
    ): ParentNotificationItem? {
        val key = snapshot.key ?: return null
        val title = snapshot.child("title").getValue(String::class.java).orEmpty().ifBlank { "Attendance Update" }
        val body = snapshot.child("body").getValue(String::class.java).orEmpty().ifBlank {
            val status = snapshot.child("status").getValue(String::class.java).orEmpty()
            val date = snapshot.child("date").getValue(String::class.java).orEmpty()
            buildFallbackBody(linkedStudent, status, date)
        }
        // A missing createdAt uses the current time and a missing isRead counts as unread.
        return ParentNotificationItem(
            key = key,
            schoolId = linkedStudent.schoolId,
            srNo = linkedStudent.srNo,
            title = title,
            body = body,
            status = snapshot.child("status").getValue(String::class.java).orEmpty(),
            date = snapshot.child("date").getValue(String::class.java).orEmpty(),
            studentName = snapshot.child("studentName").getValue(String::class.java).orEmpty(),
            createdAt = snapshot.child("createdAt").getValue(Long::class.java) ?: System.currentTimeMillis(),
            isRead = snapshot.child("isRead").getValue(Boolean::class.java) ?: false,
            isLegacyRoot = isLegacyRoot
        )
    }

    /**
     * Detaches every notification listener before the ViewModel goes away.
     */
    override fun onCleared() {
        stopParentNotificationsListener()
        super.onCleared()
    }
}
