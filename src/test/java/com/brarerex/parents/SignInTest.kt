/*
 * Exercises phone sign-in on MainActivity's form and the notification permission request made at
 * start. The auth layer generates a six-digit code for each request and logs it. The tests read
 * that code back from the log to sign in, pick a different code to make sign-in fail, or send a
 * malformed number so verification fails before any code exists.
 */
package com.brarerex.parents

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1 and 16: phone sign-in from MainActivity, and the notification permission on start. */
@RunWith(InstallProvidersRunner::class)
class SignInTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun tearDown() = closeLaunched()

    @Before
    fun setUp() = seedSampleData()

    /**
     * Waits for the form, then replaces the field's whole text, so earlier input cannot mix with
     * the new number.
     */
    private fun requestOtp(phone: String) {
        rule.waitForText("Send OTP")
        rule.onNodeWithText("Phone number").performTextReplacement(phone)
        rule.onNodeWithText("Send OTP").performClick()
    }

    @Test
    fun loggedCodeSignsInAndTheGateShows() {
        launch(MainActivity::class.java)
        requestOtp(PHONE)
        rule.waitForText("Verify")
        // The last log line under the auth tag belongs to this request, and its final six
        // characters are the code.
        rule.onNodeWithText("OTP").performTextReplacement(loggedCode())
        rule.onNodeWithText("Verify").performClick()
        rule.waitForText("Continue")
        assertEquals("Sign in successful", ShadowToast.getTextOfLatestToast())
        // The user carries the number as it was requested, and the uid is derived from it, so the
        // same number gets the same uid on every sign-in.
        assertEquals(PHONE, FirebaseAuth.getInstance().currentUser?.phoneNumber)
    }

    @Test
    fun wrongCodeShowsTheErrorAndStaysSignedOut() {
        launch(MainActivity::class.java)
        requestOtp(PHONE)
        rule.waitForText("Verify")
        // Any code other than the logged one fails: a logged 000000 gets 111111, and any other
        // logged code gets 000000.
        val wrong = if (loggedCode() == "000000") "111111" else "000000"
        rule.onNodeWithText("OTP").performTextReplacement(wrong)
        rule.onNodeWithText("Verify").performClick()
        // This is the message of the exception signInWithCredential sets when the code does not
        // match.
        rule.waitForText("The verification code is invalid.")
        assertNull(FirebaseAuth.getInstance().currentUser)
        rule.onNodeWithText("Send OTP").assertExists()
    }

    @Test
    fun numberThatIsNotAPhoneNumberShowsTheError() {
        launch(MainActivity::class.java)
        // The number has no leading + and too few digits, so it fails the E.164 check,
        // onVerificationFailed runs and no code is made. The error message ends with the number,
        // hence the substring match.
        requestOtp("98765")
        rule.waitForText("The format of the phone number provided is incorrect", substring = true)
        // onCodeSent never fires, so the OTP step never appears.
        rule.onNodeWithText("Verify").assertDoesNotExist()
    }

    @Test
    fun notificationPermissionIsAskedAndRefusalShowsTheToast() {
        launch(MainActivity::class.java).onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertNotNull(request)
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            // Feeding back a denial with the same request code runs the activity's own result
            // handling.
            activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED)
            )
        }
        // This is read after onActivity returns, so the toast from the denial is the latest one.
        assertEquals("Please allow notification permission for attendance alerts.", ShadowToast.getTextOfLatestToast())
    }
}
