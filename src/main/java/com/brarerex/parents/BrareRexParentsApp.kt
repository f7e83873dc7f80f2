/*
 * Hosts the signed-in screens in one Scaffold: a top bar for choosing among linked students,
 * opening notifications, changing the PIN or signing out; a bottom navigation bar over
 * AppDestinations; and a body chosen from three saved values. The inbox and the latest-result
 * screen are overlays that replace whatever destination is current, and any navigation bar tap
 * clears both. SchoolViewModel supplies the linked students, the chosen one and the notifications.
 * ParentDataViewModel is reloaded for each chosen student and feeds the attendance, exam and
 * result screens. The home grid changes screens only through callbacks into this composable's
 * state.
 */
package com.brarerex.parents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PendingActions
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brarerex.parents.models.LinkedStudent
import com.brarerex.parents.viewmodels.ParentDataViewModel
import com.brarerex.parents.viewmodels.SchoolViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tiles of the home grid; GridItemContent decides by title what a tap opens.
 */
private val homeTiles = listOf(
    "Student" to Icons.Default.Person,
    "School Name" to Icons.Default.School,
    "Attendance" to Icons.Default.Checklist,
    "Exam" to Icons.Default.PendingActions,
    "Result" to Icons.Default.EmojiEvents,
    "News Feed" to Icons.AutoMirrored.Filled.Article,
)

/**
 * The signed-in app: the chosen student's bar above, the destination's screen, and the
 * navigation bar below. The data of the chosen student is loaded whenever the choice changes.
 */
@Composable
fun BrareRexParentsApp(
    onSignOut: () -> Unit,
    onChangePin: () -> Unit,
    schoolViewModel: SchoolViewModel
) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // objects survive recomposition and are handed to every screen below that takes them.
    val parentDataViewModel = viewModel<ParentDataViewModel>()
    val newsFeedViewModel = viewModel<NewsFeedViewModel>()
    // rememberSaveable keeps the destination and both overlay flags across activity recreation; an
    // enum and booleans can be saved without a custom saver.
    var destination by rememberSaveable { mutableStateOf(AppDestinations.HOME) }
    // While either overlay flag is true the body ignores destination, but destination keeps its
    // value, so closing the overlay returns to the screen that was under it.
    var showLatestResult by rememberSaveable { mutableStateOf(false) }
    var showInbox by rememberSaveable { mutableStateOf(false) }
    // Read by delegation, so this composable recomposes, and the effect below restarts, whenever
    // the view model changes the chosen student.
    val selectedStudent by schoolViewModel.selectedLinkedStudent

    // Keyed on the chosen student, so each new choice cancels a run still in progress and loads
    // that student's data. The first composition also loads, and the value passed may be null when
    // no student is linked.
    LaunchedEffect(selectedStudent) { parentDataViewModel.loadForStudent(selectedStudent) }

    Scaffold(
        topBar = {
            StudentBar(schoolViewModel, onOpenInbox = { showInbox = true }, onSignOut, onChangePin)
        },
        bottomBar = {
            NavigationBar {
                // An item shows as selected only when no overlay is open, so nothing is
                // highlighted while the inbox or result is up. Tapping any item, even the current
                // one, closes both overlays.
                AppDestinations.entries.forEach { item ->
                    NavigationBarItem(
                        selected = item == destination && !showLatestResult && !showInbox,
                        onClick = {
                            destination = item
                            showLatestResult = false
                            showInbox = false
                        },
                        icon = { Icon(item.icon, contentDescription = null) },
                        label = { Text(item.label) }
                    )
                }
            }
        }
    ) { padding ->
        Box(
            Modifier
                .padding(padding)
                .fillMaxSize()
        ) {
            // Order matters here: the inbox is checked before the result, so with both flags set
            // the inbox is shown.
            when {
                showInbox -> NotificationInbox(schoolViewModel, onClose = { showInbox = false })
                showLatestResult -> LatestResultScreen(parentDataViewModel)
                else -> when (destination) {
                    // The feed gets SchoolViewModel as well, because it reloads notices whenever
                    // the list of added schools changes.
                    AppDestinations.NEWS_FEED -> NewsFeedScreen(newsFeedViewModel, schoolViewModel)
                    AppDestinations.EXAMS -> ExamsScreen(parentDataViewModel)
                    // The grid does not switch screens itself. It calls back here to set
                    // destination or to raise the result overlay.
                    AppDestinations.HOME -> HomeGrid(
                        onOpen = { destination = it },
                        onOpenResult = { showLatestResult = true }
                    )
                    // The nullable choice is passed as is, and StudentProfile shows a placeholder
                    // when it is null.
                    AppDestinations.PROFILE -> StudentProfile(selectedStudent)
                    AppDestinations.ATTENDANCE -> AttendanceScreen(parentDataViewModel)
                }
            }
        }
    }
}

/**
 * Top bar on the primary colour with the chosen student's name, a notification bell with an unread
 * badge, and two text buttons. The name opens a chooser of all linked students only when there are
 * two or more. It reads the same SchoolViewModel state as the app body, so choosing here triggers
 * the reload effect in BrareRexParentsApp.
 */
@Composable
private fun StudentBar(
    schoolViewModel: SchoolViewModel,
    onOpenInbox: () -> Unit,
    onSignOut: () -> Unit,
    onChangePin: () -> Unit
) {
    val students by schoolViewModel.linkedStudents
    val selected by schoolViewModel.selectedLinkedStudent
    val unread by schoolViewModel.unreadNotificationCount
    // Plain remember, so whether the menu is open is not kept across activity recreation.
    var chooserOpen by remember { mutableStateOf(false) }
    // Text buttons default to the primary colour, which would not show on the primary surface, so
    // their content colour is set to onPrimary.
    val barButtonColors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onPrimary)

    Surface(color = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name all the space the bell and buttons leave, and with the
            // ellipsis below a long name cannot push them off the row. The DropdownMenu anchors to
            // this Box.
            Box(Modifier.weight(1f)) {
                // The chooser opens only when there is more than one student to choose from.
                Row(
                    modifier = Modifier
                        .clickable(enabled = students.size > 1) { chooserOpen = true }
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Falls back twice: a blank student name shows the Sr. no. instead, and no
                    // chosen student shows the fixed text. For example, a blank name with Sr. no.
                    // 42 shows 42.
                    Text(
                        selected?.student?.studentName?.ifBlank { selected?.srNo } ?: "No linked student",
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The arrow follows the same two-or-more rule as the click, so with one
                    // student the name looks and acts as plain text.
                    if (students.size > 1) Icon(Icons.Default.ArrowDropDown, contentDescription = "Choose student")
                }
                // Each item reads as name with school in brackets. A choice closes the menu and
                // then tells the view model, which changes selectedLinkedStudent and so restarts
                // the load effect in the app body.
                DropdownMenu(expanded = chooserOpen, onDismissRequest = { chooserOpen = false }) {
                    students.forEach { student ->
                        DropdownMenuItem(
                            text = { Text("${student.student.studentName} (${student.schoolName})") },
                            onClick = {
                                chooserOpen = false
                                schoolViewModel.selectLinkedStudent(student)
                            }
                        )
                    }
                }
            }
            IconButton(onClick = onOpenInbox) {
                // The badge is drawn only for a positive count; at zero the bell stands alone. The
                // count is shown in full, so 120 reads 120.
                BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                    Icon(Icons.Default.Notifications, contentDescription = "Notifications")
                }
            }
            TextButton(onClick = onChangePin, colors = barButtonColors) { Text("Change PIN") }
            TextButton(onClick = onSignOut, colors = barButtonColors) { Text("Sign out") }
        }
    }
}

/**
 * Two-column grid of homeTiles with 16dp gutters and padding. GridItemContent is given one
 * callback per tile kind and returns the lambda that draws a tile by index. Result raises the
 * overlay, and the other callbacks set a destination.
 */
@Composable
private fun HomeGrid(onOpen: (AppDestinations) -> Unit, onOpenResult: () -> Unit) {
    // Built during composition with the current Android context, then invoked for each index as
    // tile(this, index), with the grid item scope as receiver.
    val tile = GridItemContent(
        items = homeTiles,
        context = LocalContext.current,
        onOpenProfile = { onOpen(AppDestinations.PROFILE) },
        onOpenAttendance = { onOpen(AppDestinations.ATTENDANCE) },
        onOpenExam = { onOpen(AppDestinations.EXAMS) },
        onOpenResult = onOpenResult,
        onOpenNewsFeed = { onOpen(AppDestinations.NEWS_FEED) }
    )
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Count, span and content type all come from homeTiles, so they stay in step. Every tile
        // spans one column, so the six tiles fill three rows of two.
        items(
            count = homeTiles.size,
            span = ItemSpanAt({ _, _ -> GridItemSpan(1) }, homeTiles),
            contentType = ItemContentTypeAt({ _ -> "tile" }, homeTiles)
        ) { index -> tile(this, index) }
    }
}

/**
 * Read-only details of one linked student, mixing fields of the link (school, class, section,
 * session, Sr. no.) with fields of the student record.
 */
@Composable
private fun StudentProfile(linkedStudent: LinkedStudent?) {
    // Null means nothing is linked, so only the message is composed and the function returns
    // early.
    if (linkedStudent == null) {
        Text("No student is linked to this phone number yet.", Modifier.padding(24.dp))
        return
    }
    val student = linkedStudent.student
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(student.studentName, style = MaterialTheme.typography.headlineSmall)
        // Each pair becomes a row of 40% label and 60% value. A blank value shows a dash, so every
        // label always gets a row.
        listOf(
            "School" to linkedStudent.schoolName,
            "Class" to linkedStudent.className,
            "Section" to linkedStudent.sectionName,
            "Session" to linkedStudent.academicSession,
            "Father's name" to student.fatherName,
            "Mother's name" to student.motherName,
            "Roll no." to student.rollNo,
            "Sr. no." to linkedStudent.srNo,
            "Date of birth" to student.dateOfBirth,
            "Blood group" to student.bloodGroup,
            "Address" to student.addressPta,
            "Mobile" to student.effectiveMobile(),
        ).forEach { (label, value) ->
            Row(Modifier.fillMaxWidth()) {
                Text(label, Modifier.weight(0.4f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(value.ifBlank { "—" }, Modifier.weight(0.6f))
            }
        }
    }
}

/**
 * Full-screen list of the view model's notificationInbox, under a header with the unread count, a
 * mark-all-read action and a Close that clears showInbox in the caller. Unread items have a bold
 * title and an Unread tag.
 */
@Composable
private fun NotificationInbox(schoolViewModel: SchoolViewModel, onClose: () -> Unit) {
    val inbox by schoolViewModel.notificationInbox
    val unread by schoolViewModel.unreadNotificationCount
    // Remembered, so the formatter is not rebuilt on each recomposition. It formats in the
    // device's default locale and time zone.
    val dateFormat = remember { SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Notifications", style = MaterialTheme.typography.titleLarge)
                Text("$unread unread", style = MaterialTheme.typography.bodySmall)
            }
            // Disabled at zero unread, so the view model is called only when something is left to
            // mark.
            TextButton(onClick = { schoolViewModel.markAllNotificationsRead() }, enabled = unread > 0) {
                Text("Mark all read")
            }
            TextButton(onClick = onClose) { Text("Close") }
        }
        // The empty message sits above an empty LazyColumn rather than replacing it.
        if (inbox.isEmpty()) Text("No notifications yet.")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(inbox) { item ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                item.title,
                                Modifier.weight(1f),
                                fontWeight = if (item.isRead) FontWeight.Normal else FontWeight.Bold
                            )
                            if (!item.isRead) Text("Unread", color = MaterialTheme.colorScheme.primary)
                        }
                        Text(item.body)
                        // A supplied date string wins. When it is blank, createdAt is formatted as
                        // epoch milliseconds, the unit Date(Long) takes, so 86400000 reads
                        // 02-01-1970 00:00 in UTC.
                        Text(
                            item.date.ifBlank { dateFormat.format(Date(item.createdAt)) },
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
