/*
 * Compose UI tests under InstallProvidersRunner that start the app through shared helpers and
 * click through its screens. They check what the screens show and what the app writes to the
 * database. They also check what it leaves in the notification manager, Firebase Auth and shared
 * preferences.
 */
package com.brarerex.parents

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 4, 6, 7, 8, 12 and 15: the signed-in app shell around the screens. */
@RunWith(InstallProvidersRunner::class)
class AppShellTest {
    /**
     * An empty rule launches nothing itself; each test starts its own activities, and the rule
     * finds their Compose content.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * JUnit runs this after every test, including failed ones.
     */
    @After
    fun tearDown() = closeLaunched()

    @Test
    fun profileShowsTheChosenStudentAndTheChooserSwitchesStudent() {
        rule.launchLinkedApp()
        rule.onNodeWithText("Profile").performClick()
        rule.waitForText("Rohit Sharma")
        // onNodeWithText matches the whole text and fails on zero or several matches, so each
        // value must appear exactly once.
        listOf("Green Valley Public School", "14-03-2016", "B+", "12 MG Road, New Delhi", "9876543210", "101")
            .forEach { rule.onNodeWithText(it).assertExists() }

        rule.onNodeWithContentDescription("Choose student").performClick()
        rule.onNodeWithText("Diya Sharma (Sunrise Academy)").performClick()
        // The wait is on text belonging to the newly chosen student, so the next check cannot see
        // the previous student's screen.
        rule.waitForText("02-08-2018")
        rule.onNodeWithText("+91 98765 43210").assertExists()
        // The chosen student's data is loaded: Diya has no exams where Aarav has two.
        rule.onNodeWithText("Exams").performClick()
        rule.waitForText("No exams scheduled.")
    }

    @Test
    fun eachHomeTileOpensItsView() {
        val scenario = rule.launchLinkedApp()
        // Returns Home before each tile so every tile is opened from the home screen; substring
        // matching is needed because the expected words sit inside longer lines.
        fun openTile(title: String, shows: String) {
            rule.onNodeWithText("Home").performClick()
            rule.onNodeWithContentDescription(title).performClick()
            rule.waitForText(shows, substring = true)
        }
        openTile("Student", "Father's name")
        openTile("Attendance", "Present:")
        openTile("Exam", "Unit test 3")
        openTile("Result", "Latest result")
        openTile("News Feed", "Science fair results")

        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithContentDescription("School Name").performClick()
        // The school tile starts a separate activity; Robolectric records the intent rather than
        // running it, and nextStartedActivity reads it back.
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(SchoolProfileActivity::class.java.name, started.component?.className)
        }
    }

    @Test
    fun schoolProfileShowsTheLinkedSchools() {
        rule.launchLinkedApp()
        launch(SchoolProfileActivity::class.java)
        rule.waitForText("School ID: SCH001")
        rule.onNodeWithText("Green Valley Public School").assertExists()
        rule.onNodeWithText("E-mail: office@greenvalley.example").assertExists()
        // Two linked schools share this PIN, so all matches are counted; a single-node finder
        // would fail on two.
        rule.onAllNodesWithText("PIN code: 110001").assertCountEquals(2)
        rule.onNodeWithText("School ID: SCH003").assertDoesNotExist()
    }

    @Test
    fun notificationsFillTheInboxAndMarkAllReadWritesIsRead() {
        // Granted first so the app may post system notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.launchLinkedApp()
        rule.onNodeWithContentDescription("Notifications").performClick()
        rule.waitForText("2 unread")
        rule.onNodeWithText("Attendance marked").assertExists()
        // The legacy one has no body: it is built from the student, status and date.
        rule.onNodeWithText("Aarav Sharma attendance is Absent on 15-12-2026.").assertExists()

        db.child("SCH001/parent_notifications/101/-NS002").setValue(
            mapOf("title" to "Attendance marked", "body" to "Aarav Sharma is absent today.", "createdAt" to 1797500000000L)
        )
        rule.waitForText("3 unread")
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails unless exactly one notification was posted, so the two items present at
        // launch must post none and only the one written here does.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("Aarav Sharma is absent today.", shadowOf(posted).contentText)

        rule.onNodeWithText("Mark all read").performClick()
        rule.waitForText("0 unread")
        // Both per-school items and the one at the top-level path must be marked; the last path
        // has no school segment.
        listOf("SCH001/parent_notifications/101/-NS001", "SCH001/parent_notifications/101/-NS002", "parent_notifications/101/-NL001")
            .forEach { assertEquals(true, valueAt("$it/isRead")) }
    }

    @Test
    fun changePinShowsTheGateAndSignOutShowsSignIn() {
        rule.launchLinkedApp()
        rule.onNodeWithText("Change PIN").performClick()
        rule.waitForText("Continue")
        // The gate replaces the shell, but the Firebase user stays signed in.
        assertNotNull(FirebaseAuth.getInstance().currentUser)

        rule.onNodeWithText("Continue").performClick()
        rule.waitForText("Sign out")
        rule.onNodeWithText("Sign out").performClick()
        rule.waitForText("Send OTP")
        // Signing out must clear both the Firebase user and the saved school list.
        assertNull(FirebaseAuth.getInstance().currentUser)
        val prefs = app.getSharedPreferences("brarerex_pro_parents", Context.MODE_PRIVATE)
        assertNull(prefs.getString("addedSchools", null))
    }
}
