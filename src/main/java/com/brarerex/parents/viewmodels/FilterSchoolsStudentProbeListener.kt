/*
 * Collects one batch of per-school student reads made while searching for a phone number. Each
 * listener instance handles one school's answer: it adds the scan count, the masked sample numbers
 * and, on a match, the school to lists and counters shared by the whole batch, then calls the
 * finisher. The finisher increments the shared counter and continues only on the call that makes
 * it equal total. That call publishes a debug line and hands the matched schools to
 * persistLinkedSchools. A failed read still counts toward total, so the batch can finish when some
 * schools cannot be read.
 */
package com.brarerex.parents.viewmodels

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.brarerex.parents.models.School
import java.util.concurrent.atomic.AtomicInteger

class FilterSchoolsStudentProbeListener(
    private val viewModel: SchoolViewModel,
    private val normalizedPhone: String,
    private val scannedStudents: AtomicInteger,
    private val sampleNumbers: MutableList<String>,
    private val matched: MutableList<School>,
    private val school: School,
    private val processed: AtomicInteger,
    private val total: Int,
    private val candidateSchools: List<School>,
    private val pinCode: String
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
                val probe = viewModel.scanSchoolStudents(snapshot, normalizedPhone)
                scannedStudents.addAndGet(probe.scanned)
                sampleNumbers.addAll(probe.sampleMasked)
                if (probe.matched) matched.add(school)
                filterSchoolsByStudentPhoneFinish(
                    processed,
                    total,
                    matched,
                    sampleNumbers,
                    viewModel,
                    candidateSchools,
                    pinCode,
                    scannedStudents,
                    normalizedPhone
                )
            }

    /**
     * A cancelled read adds nothing to the shared lists but still counts as an answer, so the
     * remaining schools can complete the batch.
     */
    override fun onCancelled(error: DatabaseError) {
                filterSchoolsByStudentPhoneFinish(
                    processed,
                    total,
                    matched,
                    sampleNumbers,
                    viewModel,
                    candidateSchools,
                    pinCode,
                    scannedStudents,
                    normalizedPhone
                )
            }
    }

/** Once every candidate school has answered, those with a student of this phone become the linked ones. */
internal fun filterSchoolsByStudentPhoneFinish(
    processed: AtomicInteger,
    total: Int,
    matched: MutableList<School>,
    sampleNumbers: MutableList<String>,
    viewModel: SchoolViewModel,
    candidateSchools: List<School>,
    pinCode: String,
    scannedStudents: AtomicInteger,
    normalizedPhone: String
) {
    // Every answer, whether it succeeded or failed, increments the counter exactly once, so only
    // the last answer goes past this line.
    if (processed.incrementAndGet() != total) return
    // This keeps one School per id, in first-seen order. For example, matches with ids [a, b, a]
    // give two schools.
    val matchedSchools = matched.associateBy { it.id }.values.toList()
    // Only the first three distinct masked samples are shown, however many schools were scanned.
    viewModel.autoLinkDebug.value = "Fallback matched schools=${matchedSchools.size}/${candidateSchools.size} pin=$pinCode scanned=${scannedStudents.get()} sampleMobiles=[${sampleNumbers.distinct().take(3).joinToString()}] ids=${matchedSchools.map { it.id }}"
    viewModel.persistLinkedSchools(matchedSchools, normalizedPhone, pinCode)
}
