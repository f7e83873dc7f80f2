/*
 * Finds the students of a phone across a batch of schools and makes them the linked students. Each
 * listener reads one school's data and adds the students from collectLinkedStudentsFromSnapshot to
 * a shared result. It counts as answered even when the data is missing or the read fails. After
 * the last answer the finisher removes duplicate students and publishes them, selecting the first.
 * It then resets the inbox, restarts the notification listeners per student, syncs the token and
 * clears the auto-linking flag.
 */
package com.brarerex.parents.viewmodels

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.brarerex.parents.FcmTokenSyncManager
import com.brarerex.parents.models.LinkedStudent
import com.brarerex.parents.models.School
import java.util.concurrent.atomic.AtomicInteger

class ResolveLinkedStudentsListener(
    private val viewModel: SchoolViewModel,
    private val school: School,
    private val normalizedPhone: String,
    private val session: String,
    private val result: MutableList<LinkedStudent>,
    private val processed: AtomicInteger,
    private val total: Int,
    private val validSchools: List<School>
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
                // A missing node adds nothing but must still count as answered, or the batch could
                // never finish.
                if (!snapshot.exists()) {
                    resolveLinkedStudentsForPhoneFinishIfDone(
                        processed,
                        total,
                        result,
                        viewModel,
                        validSchools,
                        normalizedPhone
                    )
                    // This return keeps the finisher from being called a second time for the same
                    // school.
                    return
                }
                val collected = viewModel.collectLinkedStudentsFromSnapshot(
                    root = snapshot,
                    school = school,
                    loginPhone = normalizedPhone,
                    academicSession = session
                )
                result.addAll(collected)
                if (collected.isEmpty()) {
                    // This debug message lasts only until the next school's message or the final
                    // summary replaces it.
                    viewModel.autoLinkDebug.value =
                        "No phone-matched student in school=${school.id}; currentTotal=${result.size}"
                }
                resolveLinkedStudentsForPhoneFinishIfDone(
                    processed,
                    total,
                    result,
                    viewModel,
                    validSchools,
                    normalizedPhone
                )
            }

    override fun onCancelled(error: DatabaseError) {
                Log.e("SchoolViewModel", "Student link scan failed: ${error.message}")
                resolveLinkedStudentsForPhoneFinishIfDone(
                    processed,
                    total,
                    result,
                    viewModel,
                    validSchools,
                    normalizedPhone
                )
            }
    }

/**
 * Once every school has answered: the phone's students become the linked ones (the first one
 * chosen), the inbox and notification listeners start again for them and their token is synced.
 */
internal fun resolveLinkedStudentsForPhoneFinishIfDone(
    processed: AtomicInteger,
    total: Int,
    result: MutableList<LinkedStudent>,
    viewModel: SchoolViewModel,
    validSchools: List<School>,
    normalizedPhone: String
) {
    if (processed.incrementAndGet() != total) return
    // The key joins school, class, section and srNo, and the first entry wins. For example, two
    // entries s1_5_A_12 become one.
    val dedup = result.distinctBy { "${it.schoolId}_${it.className}_${it.sectionName}_${it.srNo}" }
    viewModel.linkedStudents.value = dedup
    viewModel.selectedLinkedStudent.value = dedup.firstOrNull()
    Log.d("ParentNotif", "Linked students resolved: ${dedup.size} schoolIds=${dedup.map { it.schoolId }} srNos=${dedup.map { it.srNo }}")
    // The previous listeners are stopped and the inbox and unread count are cleared before the new
    // students' inbox is loaded and their listeners start.
    viewModel.stopParentNotificationsListener()
    viewModel.notificationInbox.value = emptyList()
    viewModel.unreadNotificationCount.value = 0
    viewModel.bootstrapInboxForLinkedStudents(dedup)
    dedup.forEach { viewModel.startParentNotificationsListener(it) }
    FcmTokenSyncManager.syncCurrentTokenForLinkedStudents(viewModel.getApplication(), dedup)
    // The flag is cleared only after the students are published, the listeners have started and
    // the token sync has been called.
    viewModel.isAutoLinkingSchools.value = false
    viewModel.autoLinkDebug.value = "Linked students=${dedup.size}, schools=${validSchools.size}, phone=$normalizedPhone"
}
