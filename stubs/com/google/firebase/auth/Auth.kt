// Stand-in for Firebase Authentication's phone sign-in (com.google.firebase.auth). The real one
// needs Google's servers to send the SMS and check the code; this plain stand-in keeps the real
// call shape: each verification request gets a generated code, written to the log as the SMS
// would carry it, and only that code signs in. Only the members the app calls.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

private val mainHandler: Handler get() = Handler(Looper.getMainLooper())

class FirebaseUser internal constructor(val uid: String, val phoneNumber: String?)

class AuthResult internal constructor()

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String)

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    /** verificationId -> (phone number, code sent to it) */
    internal val pendingCodes = ConcurrentHashMap<String, Pair<String, String>>()

    /** Each listener hears the current state once added, then every sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        mainHandler.post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        mainHandler.post {
            val pending = pendingCodes[credential.verificationId]
            if (pending == null || pending.second != credential.smsCode) {
                source.setException(
                    FirebaseAuthInvalidCredentialsException("The verification code is invalid.")
                )
            } else {
                pendingCodes.remove(credential.verificationId)
                // The same phone number always gets the same uid, as a real account would.
                val uid = UUID.nameUUIDFromBytes(pending.first.toByteArray()).toString().replace("-", "")
                val user = FirebaseUser(uid, pending.first)
                changeUser(user)
                source.setResult(AuthResult())
            }
        }
        return source.task
    }

    fun signOut() = changeUser(null)

    private fun changeUser(user: FirebaseUser?) {
        currentUser = user
        listeners.forEach { listener -> mainHandler.post { listener.onAuthStateChanged(this) } }
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber: String? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }

        /** No SMS is sent here, so there is nothing to retrieve automatically: the timeout is not used. */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this

        /** No reCAPTCHA flow here, so the activity is not used. */
        fun setActivity(activity: Activity) = this

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) =
            apply { this.callbacks = callbacks }

        fun build(): PhoneAuthOptions = PhoneAuthOptions(
            auth,
            requireNotNull(phoneNumber) { "You must specify a phone number" },
            requireNotNull(callbacks) { "You must specify callbacks" }
        )
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth): Builder = Builder(auth)
    }
}

object PhoneAuthProvider {
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(exception: FirebaseException)

        open fun onCodeSent(verificationId: String, token: ForceResendingToken) = Unit
    }

    class ForceResendingToken internal constructor()

    private val e164 = Regex("^\\+[1-9]\\d{7,14}$")
    private val random = SecureRandom()

    /** A number that isn't an E.164 phone number fails; otherwise a code is "sent" and logged. */
    @JvmStatic
    fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val phone = options.phoneNumber.trim()
        if (!e164.matches(phone)) {
            mainHandler.post {
                options.callbacks.onVerificationFailed(
                    FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect: $phone")
                )
            }
            return
        }
        val verificationId = UUID.randomUUID().toString()
        val code = String.format("%06d", random.nextInt(1_000_000))
        options.auth.pendingCodes[verificationId] = phone to code
        Log.i("PhoneAuthStandIn", "SMS to $phone: your verification code is $code")
        mainHandler.post { options.callbacks.onCodeSent(verificationId, ForceResendingToken()) }
    }

    @JvmStatic
    fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential =
        PhoneAuthCredential(verificationId, smsCode)
}
