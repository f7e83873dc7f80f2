/*
 * Renders one square, clickable tile of a lazy grid for the title and icon pair at a given index,
 * and routes a tap on it by the tile's title. The class holds the item list, a Context and five
 * callbacks. invoke reads the pair, builds a remembered click handler, and lays out a Card with an
 * icon box above the title text. Five titles call their matching callback, "School Name" starts
 * SchoolProfileActivity through the Context, and any other title does nothing.
 */
package com.brarerex.parents

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

internal class GridItemContent(
    private val items: List<Pair<String, ImageVector>>,
    private val context: Context,
    private val onOpenProfile: () -> Unit,
    private val onOpenAttendance: () -> Unit,
    private val onOpenExam: () -> Unit,
    private val onOpenResult: () -> Unit,
    private val onOpenNewsFeed: () -> Unit
) {
    /**
     * Called once per grid cell with that cell's index; an index outside items makes the list
     * lookup throw IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val (title, icon) = items[index]
        // The handler is cached across recompositions and rebuilt only when the title, the Context
        // or one of the five callbacks changes, so a new callback passed in takes effect on the
        // next composition.
        val onClick = remember(
            title,
            context,
            onOpenProfile,
            onOpenAttendance,
            onOpenExam,
            onOpenResult,
            onOpenNewsFeed,
        ) { {
            // Titles are matched exactly and case-sensitively: "Student" calls onOpenProfile,
            // while "student" or "Students" falls through to the empty else branch.
            when (title) {
                "Student" -> onOpenProfile()
                "School Name" -> context.startActivity(
                    Intent(
                        context,
                        SchoolProfileActivity::class.java
                    )
                )

                "Attendance" -> onOpenAttendance()
                "Exam" -> onOpenExam()
                "Result" -> onOpenResult()
                "News Feed"  -> onOpenNewsFeed()
                else -> { /* no-op for remaining tiles */ }
            }
        }
        }
        // aspectRatio(1f) makes the card's height equal its width, so a 120 dp wide cell gives a
        // 120 dp square tile.
        Card(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Central icon on a rounded background
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .background(
                            MaterialTheme.colorScheme.primaryContainer,
                            RoundedCornerShape(14.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The title doubles as the accessibility description, so screen readers
                    // announce the same text that is shown below the icon.
                    Icon(
                        imageVector = icon,
                        contentDescription = title,
                        modifier = Modifier.size(32.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
