/*
 * Looks up each phone-number variant in a phone index and gathers the school ids stored under it.
 * All listeners of one batch share the id set, the debug lines and the counter. The finisher waits
 * until every candidate has answered. It then loads the matched schools by id, or, if none
 * matched, falls back to scanning the schools of the PIN code.
 */
package com.brarerex.parents.viewmodels

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.concurrent.atomic.AtomicInteger

class ParentPhoneIndexListener(
    private val matchedSchools: LinkedHashSet<String>,
    private val debugLines: MutableList<String>,
    private val candidate: String,
    private val processed: AtomicInteger,
    private val total: Int,
    private val viewModel: SchoolViewModel,
    private val pinCode: String,
    private val phoneCandidates: List<String>
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
                // The child keys under a phone entry are the school ids; blank keys are dropped.
                val ids = snapshot.children.mapNotNull { child -> child.key }.filter { it.isNotBlank() }
                // A school found under several variants is stored once, in the order it was first
                // found.
                matchedSchools.addAll(ids)
                debugLines.add("$candidate:${ids.size}")
                scanParentPhoneIndexCandidatesCompleteIfDone(
                    processed,
                    total,
                    matchedSchools,
                    viewModel,
                    pinCode,
                    debugLines,
                    phoneCandidates
                )
            }

    override fun onCancelled(error: DatabaseError) {
                Log.e("SchoolViewModel", "Phone index read failed for $candidate: ${error.message}")
                // A failed variant is recorded with its error code and still counts as answered.
                debugLines.add("$candidate:error(${error.code})")
                scanParentPhoneIndexCandidatesCompleteIfDone(
                    processed,
                    total,
                    matchedSchools,
                    viewModel,
                    pinCode,
                    debugLines,
                    phoneCandidates
                )
            }
    }

/**
 * Once every phone candidate has answered: the matched schools are loaded, or with none the
 * schools of the PIN code are scanned for the phone instead.
 */
internal fun scanParentPhoneIndexCandidatesCompleteIfDone(
    processed: AtomicInteger,
    total: Int,
    matchedSchools: LinkedHashSet<String>,
    viewModel: SchoolViewModel,
    pinCode: String,
    debugLines: MutableList<String>,
    phoneCandidates: List<String>
) {
    // Only the call that brings processed to total continues past this line.
    if (processed.incrementAndGet() != total) return
    if (matchedSchools.isEmpty()) {
        viewModel.autoLinkDebug.value = "Index matched=0; fallback scan pin=$pinCode; probes=${debugLines.joinToString(" | ")}"
        // Only the first candidate is passed on, so phoneCandidates must not be empty or first()
        // throws.
        viewModel.fallbackScanSchoolsByPin(phoneCandidates.first(), pinCode)
    } else {
        val matchedIds = matchedSchools.toList()
        viewModel.autoLinkDebug.value = "Index matched=${matchedIds.size} ids=$matchedIds; probes=${debugLines.joinToString(" | ")}"
        viewModel.loadSchoolsByIds(matchedIds, phoneCandidates.first(), pinCode)
    }
}
