/*
 * Runs the app's single activity, which puts the parent app behind Firebase phone sign-in and then
 * a six-digit PIN check. onCreate asks for notification permission, starts the ads SDK and sets
 * Compose content that follows Firebase auth through a listener. Signed-out users see the phone
 * sign-in screen, whose callbacks drive SignInViewModel. Signed-in users either get an automatic
 * school link with the saved PIN or see the PIN gate, and both routes call syncParentUidIndex
 * before ensureLinkedSchoolsForPhone. Only a true result from that link shows BrareRexParentsApp.
 */
package com.brarerex.parents

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.ads.MobileAds
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.brarerex.parents.ui.theme.BrareRexParentsTheme
import com.brarerex.parents.viewmodels.SchoolViewModel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Lazy, so Firebase.auth is first fetched when the composed content or the listener uses it.
     */
    private val auth by lazy { Firebase.auth }
    /**
     * registerForActivityResult has to be called before the activity is started, which is why this
     * is a field initializer. A denial only shows a toast and changes nothing else.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                Toast.makeText(
                    this,
                    "Please allow notification permission for attendance alerts.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestNotificationPermissionIfNeeded()
        MobileAds.initialize(this) {}
        enableEdgeToEdge()
        setContent {
            BrareRexParentsTheme {
                val viewModel = viewModel<SignInViewModel>()
                val schoolViewModel = viewModel<SchoolViewModel>()
                val state by viewModel.state.collectAsStateWithLifecycle()

                // rememberSaveable keeps both gate flags across configuration changes, so a
                // rotation does not bring back the PIN screen. forcePinPrompt means the user asked
                // to change the PIN, and it blocks the automatic link.
                var isPinConfirmed by rememberSaveable { mutableStateOf(false) }
                var forcePinPrompt by rememberSaveable { mutableStateOf(false) }
                val selectedPinCode by remember { schoolViewModel.selectedPinCode }

                // Observe Firebase auth state changes
                var firebaseUser by remember { mutableStateOf(auth.currentUser) }
                // Registers the listener once for this composition and removes it on dispose, so
                // the activity is not held after it leaves.
                DisposableEffect(Unit) {
                    val listener =
                        FirebaseAuth.AuthStateListener { firebaseAuth ->
                            firebaseUser = firebaseAuth.currentUser
                        }
                    auth.addAuthStateListener(listener)
                    onDispose { auth.removeAuthStateListener(listener) }
                }

                val onSignInSuccess = {
                    viewModel.onSignInSuccess()
                    Toast.makeText(applicationContext, "Sign in successful", Toast.LENGTH_LONG)
                        .show()
                }

                if (firebaseUser != null) {
                    // The automatic path needs exactly six characters. For example, a saved
                    // "12345" skips it and goes straight to the gate.
                    if (!isPinConfirmed && !forcePinPrompt && selectedPinCode.length == 6) {
                        // Try linking schools with the saved PIN code and
                        // skip the PIN gate when that succeeds.
                        LaunchedEffect(firebaseUser?.uid, selectedPinCode) {
                            // The LaunchedEffect is keyed on uid and PIN, so a different user or
                            // saved PIN restarts the link attempt.
                            coroutineScope {
                                schoolViewModel.syncParentUidIndex()
                                val ok = schoolViewModel.ensureLinkedSchoolsForPhone(
                                    firebaseUser?.phoneNumber,
                                    selectedPinCode
                                )
                                // A false result leaves the flag false, so the else branch below
                                // shows the gate with the saved PIN filled in.
                                isPinConfirmed = ok
                            }
                        }
                    }

                    if (isPinConfirmed && !forcePinPrompt) {
                        // onSignOut clears the flags and the linking cache before auth.signOut(),
                        // and the listener then sets the user to null. onChangePin sets
                        // forcePinPrompt, which shows the gate and stops the automatic link until
                        // a PIN is submitted.
                        BrareRexParentsApp(
                            onSignOut = {
                                isPinConfirmed = false
                                forcePinPrompt = false
                                schoolViewModel.clearSchoolLinkingCache()
                                auth.signOut()
                                viewModel.resetState()
                            },
                            onChangePin = {
                                isPinConfirmed = false
                                forcePinPrompt = true
                            },
                            schoolViewModel = schoolViewModel
                        )
                    } else {
                        // Submissions run in a scope tied to this composition, so a link still in
                        // progress is cancelled if the gate leaves composition.
                        val scope = rememberCoroutineScope()
                        PinCodeGateScreen(
                            initialPin = selectedPinCode,
                        ) { pin ->
                            scope.launch {
                                schoolViewModel.syncParentUidIndex()
                                val ok = schoolViewModel.ensureLinkedSchoolsForPhone(
                                    firebaseUser?.phoneNumber,
                                    pin
                                )
                                isPinConfirmed = ok
                                // Cleared even when ok is false, which turns the automatic path
                                // back on, and that path may retry with the saved PIN.
                                forcePinPrompt = false
                            }
                        }
                    }
                } else {
                    // Ensure gate resets when signed out
                    LaunchedEffect(Unit) {
                        // Resets the gate so the next sign-in goes through the PIN logic again
                        // instead of opening the app directly.
                        isPinConfirmed = false
                        forcePinPrompt = false
                    }
                    PhoneSignInScreen(
                        state = state,
                        onSuccess = { onSignInSuccess() },
                        onError = { exception -> viewModel.onSignInFailed(exception.message) },
                        onOtpSent = { code -> viewModel.onOtpSent(code) },
                        onSignInStarted = { viewModel.onSignInStarted() }
                    )
                }
            }
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS only became a runtime permission in API 33 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasPermission) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}
