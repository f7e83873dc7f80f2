// Stand-in for Firebase Authentication's Kotlin extension (com.google.firebase.auth.ktx): see
// ../Auth.kt.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()
