/*
 * Seeds the stored last-seen marker for the legacy notification root before the child listener is
 * attached. On success the marker is the first child key; on failure it is "__none__". Both paths
 * mark init as done and then call attachListener with the tag "legacyRoot".
 */
package com.brarerex.parents.viewmodels

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class LegacyRootSnapshotListener(
    private val viewModel: SchoolViewModel,
    private val legacyPrefsKey: String,
    private val legacyInitKey: String,
    private val attachListener: (DatabaseReference, String, String) -> Unit,
    private val legacyRootRef: DatabaseReference
) : ValueEventListener {
    // Records the first existing key as already seen before attaching the child listener.
    override fun onDataChange(legacySnapshot: DataSnapshot) {
                // With no children this falls back to "__none__", the same marker the failure path
                // stores.
                val legacyLast = legacySnapshot.children.firstOrNull()?.key ?: "__none__"
                viewModel.notificationPrefs
                    .edit()
                    .putString(legacyPrefsKey, legacyLast)
                    .putBoolean(legacyInitKey, true)
                    .apply()
                attachListener(legacyRootRef, legacyPrefsKey, "legacyRoot")
            }

    /**
     * The read failed, so no existing key is known; "__none__" is stored as the marker and the
     * listener is attached anyway.
     */
    override fun onCancelled(error: DatabaseError) {
                viewModel.notificationPrefs
                    .edit()
                    .putString(legacyPrefsKey, "__none__")
                    .putBoolean(legacyInitKey, true)
                    .apply()
                attachListener(legacyRootRef, legacyPrefsKey, "legacyRoot")
            }
    }
