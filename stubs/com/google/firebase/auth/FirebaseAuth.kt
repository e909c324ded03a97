// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication, email/password
// sign-in). No sign-in service is involved: accounts live in an in-memory table of this process.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

/** Thrown (through the failed task) when an email/password pair is not in the account table. */
class FirebaseAuthException(message: String) : Exception(message)

/** What a successful sign-in yields. */
class AuthResult internal constructor()

/**
 * Sign-in completes at once with no network. Here an empty email or password yields a failed task,
 * whereas Firebase Authentication throws IllegalArgumentException at the call.
 */
class FirebaseAuth private constructor() {

    /** Passwords by email (lower-cased: Firebase treats emails case-insensitively). Starts empty. */
    private val accounts = ConcurrentHashMap<String, String>()

    /**
     * Stands in for creating the account in the Firebase console (Authentication > Users > Add
     * user). Tests and the README's start-up steps call it; the app never does. Adding an email
     * again replaces its password.
     */
    fun addAccount(email: String, password: String) {
        require(email.isNotBlank()) { "email is empty" }
        require(password.isNotEmpty()) { "password is empty" }
        accounts[normalize(email)] = password
    }

    /**
     * Succeeds only when [email] is in the account table with exactly this [password]; otherwise
     * the task fails with a [FirebaseAuthException]. Listeners run on the main thread.
     */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        if (accounts[normalize(email)] == password) Tasks.forResult(AuthResult())
        else Tasks.forException(FirebaseAuthException("The email or the password is wrong."))

    private fun normalize(email: String) = email.trim().lowercase()

    companion object {
        private val instance = FirebaseAuth()

        /** The one shared instance. */
        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
