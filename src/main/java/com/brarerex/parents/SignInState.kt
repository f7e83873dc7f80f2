/*
 * Immutable snapshot of OTP sign-in progress, published by SignInViewModel.
 */
package com.brarerex.parents

data class SignInState(
    val isSignInSuccessful: Boolean = false,
    val signInError: String? = null,
    val isSignInInProgress: Boolean = false,
    val isOtpSent: Boolean = false,
    val verificationId: String? = null
)
