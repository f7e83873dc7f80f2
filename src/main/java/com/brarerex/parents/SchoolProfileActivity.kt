/*
 * Shows a read-only, scrollable list of the linked schools. onCreate loads them once from
 * SchoolRepository and hands the list to a Compose tree, where each school becomes one card.
 */
package com.brarerex.parents

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarerex.parents.repository.SchoolRepository
import com.brarerex.parents.ui.theme.BrareRexParentsTheme

/**
 * Shows the schools linked to the parent, as SchoolRepository saved them.
 */
class SchoolProfileActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once, before setContent. The list is plain data, not Compose state, so schools
        // linked later show only after the activity is created again.
        val schools = SchoolRepository(this).getAddedSchools()
        setContent {
            BrareRexParentsTheme {
                Surface(Modifier.fillMaxSize()) {
                    // The Column scrolls as a whole and composes every card, however many schools
                    // there are.
                    Column(
                        modifier = Modifier
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text("School profile", style = MaterialTheme.typography.headlineSmall)
                        // With no schools, only this line shows under the heading.
                        if (schools.isEmpty()) Text("No school is linked yet.")
                        schools.forEach { school ->
                            Card(Modifier.fillMaxWidth()) {
                                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // A blank name, including one of spaces only, falls back to
                                    // the id as the card title; the id line below still shows as
                                    // well.
                                    Text(school.schoolName.ifBlank { school.id }, style = MaterialTheme.typography.titleMedium)
                                    Text("School ID: ${school.id}")
                                    Text("E-mail: ${school.emailId}")
                                    Text("PIN code: ${school.pinCode}")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
