/*
 * Checks the PIN gate that MainActivity shows to a signed-in parent. A five-digit code leaves the
 * gate in place. The six-digit PIN opens the student screen and records the parent's uid against
 * the phone under parent_uid_index. A second launch in the same process must then go straight to
 * the student screen.
 */
package com.brarerex.parents

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 2: the PIN gate of a signed-in parent. */
@RunWith(InstallProvidersRunner::class)
class PinGateTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        // Seeding signs out first, so signIn has to come after it; in the other order the test
        // would start signed out.
        seedSampleData()
        signIn()
    }

    @Test
    fun sixDigitPinLinksAndTheNextStartSkipsTheGate() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Continue")
            rule.onNodeWithText("PIN code").performTextReplacement("11000")
            rule.onNodeWithText("Continue").performClick()
            rule.waitForIdle()
            rule.onNodeWithText("Continue").assertExists()
            // The gate is still there and Sign out is absent, so the five-digit code did not get
            // the parent past the gate.
            rule.onNodeWithText("Sign out").assertDoesNotExist()

            rule.onNodeWithText("PIN code").performTextReplacement(PIN)
            rule.onNodeWithText("Continue").performClick()
            rule.waitForText("Aarav Sharma")
            rule.onNodeWithText("Sign out").assertExists()
            // The Functions stand-in recorded this parent's uid for the phone.
            assertEquals(PHONE, valueAt("parent_uid_index/${FirebaseAuth.getInstance().currentUser?.uid}"))
        }
        // FirebaseAuth.getInstance returns one shared instance for the process, so this second
        // start is still signed in as the same parent.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Aarav Sharma")
            rule.onNodeWithText("Continue").assertDoesNotExist()
        }
    }
}
