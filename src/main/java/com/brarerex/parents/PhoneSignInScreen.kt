/*
 * Drives Firebase phone sign-in from one Compose screen. The typed number starts
 * verifyPhoneNumber, whose callbacks do one of three things: sign in at once, report a failure, or
 * pass the verification id to onOtpSent. The screen keeps only the typed number and code. The OTP
 * field, spinner, error text and button enablement all come from the state the caller passes in,
 * so the caller must update that state from the callbacks for the screen to move on.
 */
package com.brarerex.parents

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.firebase.FirebaseException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.util.concurrent.TimeUnit

/**
 * Phone sign-in in two steps: the number gets an OTP by SMS, then the OTP signs in. The outcome
 * goes to the callbacks; the state comes from SignInViewModel.
 */
@Composable
fun PhoneSignInScreen(
    state: SignInState,
    onSuccess: () -> Unit,
    onError: (Exception) -> Unit,
    onOtpSent: (String) -> Unit,
    onSignInStarted: () -> Unit
) {
    // The cast throws if the composition's context is not itself an Activity, so this screen must
    // be hosted directly in one; the Activity goes into the Firebase options below.
    val activity = LocalContext.current as Activity
    var phoneNumber by rememberSaveable { mutableStateOf("") }
    var otp by rememberSaveable { mutableStateOf("") }

    // Shared by both ways of getting a credential: the one onVerificationCompleted delivers and
    // the one built from the typed code; the outcome reaches the caller only through onSuccess or
    // onError.
    fun signIn(credential: PhoneAuthCredential) {
        Firebase.auth.signInWithCredential(credential)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .systemBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Sign in with your phone number", style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(
                value = phoneNumber,
                onValueChange = { phoneNumber = it },
                label = { Text("Phone number") },
                placeholder = { Text("+91XXXXXXXXXX") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // onSignInStarted runs before the request so the caller can set isSignInInProgress,
            // which disables both this button and Verify.
            Button(
                onClick = {
                    onSignInStarted()
                    val options = PhoneAuthOptions.newBuilder(Firebase.auth)
                        .setPhoneNumber(phoneNumber.trim())
                        .setTimeout(60L, TimeUnit.SECONDS)
                        .setActivity(activity)
                        .setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                            // Firebase can verify without a typed code, by instant verification or
                            // SMS auto-retrieval within the 60-second timeout; that credential
                            // signs in directly and the OTP step is skipped.
                            override fun onVerificationCompleted(credential: PhoneAuthCredential) = signIn(credential)

                            // The failure goes to onError unchanged; it only shows if the caller
                            // puts a message in state.signInError.
                            override fun onVerificationFailed(exception: FirebaseException) = onError(exception)

                            // Only the verification id is passed on, and the resending token is
                            // dropped; the id must come back as state.verificationId for Verify to
                            // work.
                            override fun onCodeSent(
                                verificationId: String,
                                token: PhoneAuthProvider.ForceResendingToken
                            ) = onOtpSent(verificationId)
                        })
                        .build()
                    PhoneAuthProvider.verifyPhoneNumber(options)
                },
                enabled = !state.isSignInInProgress,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Send OTP") }

            if (state.isOtpSent) {
                OutlinedTextField(
                    value = otp,
                    onValueChange = { otp = it },
                    label = { Text("OTP") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Pairs the trimmed code with state.verificationId; a null id is passed as an
                // empty string, so this step depends on the caller having stored the id from
                // onOtpSent.
                Button(
                    onClick = {
                        onSignInStarted()
                        signIn(PhoneAuthProvider.getCredential(state.verificationId.orEmpty(), otp.trim()))
                    },
                    enabled = !state.isSignInInProgress,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Verify") }
            }
            // The spinner and the error text are driven by state independently, so both can show
            // at once.
            if (state.isSignInInProgress) CircularProgressIndicator()
            state.signInError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
