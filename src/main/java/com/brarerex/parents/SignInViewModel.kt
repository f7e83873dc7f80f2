/*
 * Exposes sign-in progress as a read-only StateFlow. Each callback atomically replaces the state
 * with an updated copy.
 */
package com.brarerex.parents

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SignInViewModel : ViewModel() {

    private val _state = MutableStateFlow(SignInState())
    val state: StateFlow<SignInState> = _state.asStateFlow()

    fun onSignInStarted() {
        // Any earlier error stays set until a success or failure overwrites it.
        _state.update { it.copy(isSignInInProgress = true) }
    }

    fun onOtpSent(verificationId: String) {
        _state.update { it.copy(isSignInInProgress = false, isOtpSent = true, verificationId = verificationId) }
    }

    fun onSignInSuccess() {
        // Success clears the OTP flag but keeps verificationId.
        _state.update { it.copy(isSignInSuccessful = true, signInError = null, isSignInInProgress = false, isOtpSent = false) }
    }

    fun onSignInFailed(error: String?) {
        // Failure keeps isOtpSent and verificationId, so the code can be re-entered without
        // sending a new OTP.
        _state.update { it.copy(isSignInSuccessful = false, signInError = error, isSignInInProgress = false) }
    }

    fun resetState() {
        _state.update { SignInState() }
    }
}
