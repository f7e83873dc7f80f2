/*
 * Lists five navigation destinations, each pairing a display label with a Material icon;
 * declaration order fixes each entry's ordinal and its position in entries().
 */
package com.brarerex.parents

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PendingActions
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Labels are string literals rather than string resources, so they are not localized.
 */
enum class AppDestinations(
    val label: String,
    val icon: ImageVector,
) {
    NEWS_FEED("News Feed", Icons.Default.Article),
    EXAMS("Exams", Icons.Default.PendingActions),
    HOME("Home", Icons.Default.Home),
    PROFILE("Profile", Icons.Default.AccountBox),
    ATTENDANCE("Attendance", Icons.Default.Checklist),
}
