// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions). The real callables
// run on Google's servers; this one runs the only callable the app calls, syncMyParentUidIndex,
// against the stand-in database: for the signed-in user it records uid -> phone number under
// parent_uid_index and answers {ok: true}. Any other name, or no user, fails.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class HttpsCallableResult internal constructor(val data: Any?)

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(): Task<HttpsCallableResult> {
        if (name != "syncMyParentUidIndex") return Tasks.forException(FirebaseException("NOT_FOUND: $name"))
        val user = FirebaseAuth.getInstance().currentUser
            ?: return Tasks.forException(FirebaseException("UNAUTHENTICATED"))
        FirebaseDatabase.getInstance().getReference("parent_uid_index").child(user.uid).setValue(user.phoneNumber)
        return Tasks.forResult(HttpsCallableResult(mapOf("ok" to true)))
    }
}

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFunctions = FirebaseFunctions()
    }
}
