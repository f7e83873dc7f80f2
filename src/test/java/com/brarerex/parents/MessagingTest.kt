/*
 * Calls the messaging service's callbacks directly. It checks the notifications posted for three
 * payload shapes and the database entries written for a refreshed token.
 */
package com.brarerex.parents

import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import android.util.Base64
import com.brarerex.parents.viewmodels.SchoolViewModel
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 13: the messaging service's pushed messages and new tokens. */
@RunWith(InstallProvidersRunner::class)
class MessagingTest {
    /**
     * lazy delays creating the service until a test first uses it, which is after setUp has seeded
     * the data.
     */
    private val service by lazy { Robolectric.setupService(ParentFirebaseMessagingService::class.java) }

    @Before
    fun setUp() = seedSampleData()

    @After
    fun tearDown() = closeLaunched()

    private fun posted(): List<Pair<CharSequence?, CharSequence?>> {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).allNotifications.map { shadowOf(it).contentTitle to shadowOf(it).contentText }
    }

    @Test
    fun messagePostsItsTitleAndBodyThenTheDataKeysThenTheFixedText() {
        // Each pair is a message and its expected title and text. Notification fields win over
        // data keys, and a missing notification body falls back to the data body. With neither,
        // the fixed defaults apply.
        listOf(
            RemoteMessage(mapOf("title" to "Data title"), RemoteMessage.Notification("Absent today", "Aarav was absent.")) to
                ("Absent today" to "Aarav was absent."),
            RemoteMessage(mapOf("body" to "Data body"), RemoteMessage.Notification("Late today", null)) to
                ("Late today" to "Data body"),
            RemoteMessage(emptyMap(), null) to ("Attendance Update" to "New attendance update received."),
        ).forEach { (message, expected) ->
            service.onMessageReceived(message)
            assertTrue("$expected in ${posted()}", expected in posted())
            // Notifications take the millisecond as their id: the next message comes a moment later.
            SystemClock.sleep(1)
        }
    }

    @Test
    fun newTokenIsStoredForTheLinkedStudents() {
        // Students are linked first so onNewToken has linked students to write the token for.
        newViewModel(SchoolViewModel::class.java).ensureLinkedSchoolsForPhone(PHONE, PIN)
        idle()
        service.onNewToken("renewed-token")
        // The key is the URL-safe Base64 of the token with padding kept: 13 bytes give 20
        // characters ending in "==".
        val tokenKey = Base64.encodeToString("renewed-token".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        // Both per-school paths and the one legacy path for student 205 must hold the token.
        for (path in listOf("parent_token_map/SCH001/101", "parent_token_map/SCH002/205", "parent_token_map_legacy/205")) {
            assertEquals("renewed-token", valueAt("$path/$tokenKey/token"))
        }
    }
}
