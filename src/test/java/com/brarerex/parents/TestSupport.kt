package com.brarerex.parents

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brarerex.parents.data.local.AppDatabase
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

const val PHONE = "+919876543210"
const val PIN = "110001"

val app: Application get() = ApplicationProvider.getApplicationContext()

val db: DatabaseReference get() = FirebaseDatabase.getInstance().reference

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The current month's path keys, as ParentDataViewModel reads them. */
fun thisMonth(): Pair<String, String> = Calendar.getInstance().let {
    it.get(Calendar.YEAR).toString() to String.format(Locale.US, "%02d", it.get(Calendar.MONTH) + 1)
}

/**
 * Signed out, and the stand-in database holding the sample data of stubs/, its attendance (kept
 * under 2026/12 there) moved to the current month.
 */
fun seedSampleData() {
    FirebaseAuth.getInstance().signOut()
    db.setValue(Gson().fromJson(File("stubs/sample-data.json").readText(), Map::class.java))
    val (year, month) = thisMonth()
    listOf("SCH001/2026-27/attendance_by_student/101", "SCH002/2026-27/attendance").forEach { path ->
        val days = valueAt("$path/2026/12") as Map<*, *>
        db.child("$path/2026").setValue(null)
        db.child("$path/$year/$month").setValue(days.mapKeys { (day, _) -> "${(day as String).take(2)}-$month-$year" })
    }
    idle()
}

/** The stand-in database's value at path, read as the app reads it. */
fun valueAt(path: String): Any? {
    var value: Any? = null
    db.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            value = snapshot.value
        }

        override fun onCancelled(error: DatabaseError) = Unit
    })
    idle()
    return value
}

/** Makes every entry of the app's Room cache older by that much, as if the time had passed. */
fun ageCache(by: Duration) {
    val database = Room.databaseBuilder(app, AppDatabase::class.java, "brarerex_parents_cache.db")
        .allowMainThreadQueries()
        .build()
    database.openHelper.writableDatabase.execSQL(
        "UPDATE cache_entries SET updatedAtMs = updatedAtMs - ?",
        arrayOf<Any>(by.toMillis())
    )
    database.close()
}

/** The code the Auth stand-in logged for the last request, as the SMS would carry it. */
fun loggedCode(): String = ShadowLog.getLogsForTag("PhoneAuthStandIn").last().msg.takeLast(6)

/** Signs in through the Auth stand-in with the code it sent. */
fun signIn(phone: String = PHONE) {
    var verificationId = ""
    PhoneAuthProvider.verifyPhoneNumber(
        PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
            .setPhoneNumber(phone)
            .setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) = Unit
                override fun onVerificationFailed(exception: FirebaseException) = throw exception
                override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) {
                    verificationId = id
                }
            })
            .build()
    )
    idle()
    FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId, loggedCode()))
    idle()
}

private val launched = mutableListOf<ActivityScenario<*>>()
private val stores = mutableListOf<ViewModelStore>()

fun <A : Activity> launch(activity: Class<A>): ActivityScenario<A> = ActivityScenario.launch(activity).also { launched += it }

/** A view model made as the app makes it, by the default factory, each time a new one. */
fun <VM : ViewModel> newViewModel(type: Class<VM>): VM =
    ViewModelProvider(ViewModelStore().also { stores += it }, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[type]

/**
 * Closes what the test launched and clears the view models it made, as leaving the app does, so
 * that no listener outlives its test.
 */
fun closeLaunched() {
    launched.forEach { it.close() }
    launched.clear()
    stores.forEach { it.clear() }
    stores.clear()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Signed in with the sample data; MainActivity started and the PIN entered at its gate. */
fun ComposeTestRule.launchLinkedApp(): ActivityScenario<MainActivity> {
    seedSampleData()
    signIn()
    val scenario = launch(MainActivity::class.java)
    waitForText("Continue")
    onNodeWithText("PIN code").performTextReplacement(PIN)
    onNodeWithText("Continue").performClick()
    waitForText("Aarav Sharma")
    return scenario
}
