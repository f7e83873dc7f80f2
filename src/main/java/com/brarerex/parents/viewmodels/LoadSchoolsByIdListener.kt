/*
 * Resolves a batch of school ids to School records and keeps only those whose normalized PIN code
 * equals the requested one. Each listener reads one school. Shared lists and counters collect the
 * linked schools and the misses across the batch. The finisher acts once processed reaches total:
 * it writes a summary to autoLinkDebug and calls persistLinkedSchools.
 */
package com.brarerex.parents.viewmodels

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.brarerex.parents.models.School
import java.util.concurrent.atomic.AtomicInteger

class LoadSchoolsByIdListener(
    private val schoolId: String,
    private val viewModel: SchoolViewModel,
    private val pinCode: String,
    private val linked: MutableList<School>,
    private val pinMismatchCount: AtomicInteger,
    private val processed: AtomicInteger,
    private val total: Int,
    private val schoolIds: List<String>,
    private val normalizedPhone: String
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
                val school = snapshot.getValue(School::class.java)
                if (school != null) {
                    // The database key takes precedence over the stored id; a blank key keeps the
                    // stored id. For example, key "s1" with stored id "" gives id "s1".
                    val withId = school.copy(id = schoolId.ifBlank { school.id })
                    // Only the record's PIN is normalized here, so pinCode must already be in
                    // normalized form for the two to match.
                    if (viewModel.normalizePin(withId.pinCode) == pinCode) {
                        linked.add(withId)
                    } else {
                        pinMismatchCount.incrementAndGet()
                    }
                } else {
                    // A missing record has no PIN to compare, so it is counted as a mismatch.
                    pinMismatchCount.incrementAndGet()
                }
                loadSchoolsByIdsFinishIfDone(
                    processed,
                    total,
                    linked,
                    viewModel,
                    schoolIds,
                    pinMismatchCount,
                    pinCode,
                    normalizedPhone
                )
            }

    override fun onCancelled(error: DatabaseError) {
                Log.e("SchoolViewModel", "School lookup failed for $schoolId: ${error.message}")
                // A school whose details could not be read cannot be matched against the pin code.
                pinMismatchCount.incrementAndGet()
                loadSchoolsByIdsFinishIfDone(
                    processed,
                    total,
                    linked,
                    viewModel,
                    schoolIds,
                    pinMismatchCount,
                    pinCode,
                    normalizedPhone
                )
            }
    }

/** Once every school id has answered, the schools whose PIN code matched become the linked ones. */
internal fun loadSchoolsByIdsFinishIfDone(
    processed: AtomicInteger,
    total: Int,
    linked: MutableList<School>,
    viewModel: SchoolViewModel,
    schoolIds: List<String>,
    pinMismatchCount: AtomicInteger,
    pinCode: String,
    normalizedPhone: String
) {
    // Each school answers once, so the summary and persisting happen a single time, on the last
    // answer.
    if (processed.incrementAndGet() != total) return
    // This removes duplicates by id, keeping the last record per id in first-seen order.
    val linkedSchools = linked.associateBy { it.id }.values.toList()
    // The mismatch count includes missing records and failed reads as well as real PIN
    // differences.
    viewModel.autoLinkDebug.value = "Index-resolved=${schoolIds.size}, pinMatched=${linkedSchools.size}, pinMismatch=${pinMismatchCount.get()}, pin=$pinCode, ids=${linkedSchools.map { it.id }}"
    viewModel.persistLinkedSchools(linkedSchools, normalizedPhone, pinCode)
}
