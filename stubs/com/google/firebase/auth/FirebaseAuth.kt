// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication, email/password
// sign-in). No sign-in service is involved: accounts live in an in-memory table of this process.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Thrown (through the failed task) when an email/password pair is not in the account table. */
class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

/** The signed-in account. */
class FirebaseUser internal constructor(val uid: String, val email: String)

/** What a successful sign-in yields. */
class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseAuth private constructor() {

    private class Account(val uid: String, val password: String)

    /** Accounts by email (lower-cased: Firebase treats emails case-insensitively). Starts empty. */
    private val accounts = ConcurrentHashMap<String, Account>()

    /**
     * Stands in for creating the account in the Firebase console (Authentication > Users > Add
     * user). Tests and the README's start-up steps call it; the app never does. Adding an email
     * again replaces its password.
     */
    fun addAccount(email: String, password: String) {
        require(email.isNotBlank()) { "email is empty" }
        require(password.isNotEmpty()) { "password is empty" }
        val key = normalize(email)
        val uid = accounts[key]?.uid ?: UUID.randomUUID().toString().replace("-", "").take(28)
        accounts[key] = Account(uid, password)
    }

    /**
     * Succeeds only when [email] is in the account table with exactly this [password]; otherwise
     * the task fails with a [FirebaseAuthException]. Listeners run on the main thread.
     */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = normalize(email)
        val account = accounts[key]
        return when {
            account == null -> Tasks.forException(
                FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
            )
            account.password != password -> Tasks.forException(
                FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
            )
            else -> Tasks.forResult(AuthResult(FirebaseUser(account.uid, key)))
        }
    }

    private fun normalize(email: String) = email.trim().lowercase()

    companion object {
        private val instance = FirebaseAuth()

        /** The one shared instance. */
        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
