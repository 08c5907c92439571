// Stand-in for Firebase Auth's signed-in user (firebase-auth is not served here): a view of an
// account kept by the FirebaseAuth stand-in. getIdToken answers "stub-id-token.<uid>", the
// token the backend stand-in accepts as "Authorization: Bearer stub-id-token.<uid>".
package com.google.firebase.auth

import android.net.Uri
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface UserInfo {
    val uid: String
    val providerId: String
    val email: String?
    val displayName: String?
    val phoneNumber: String?
    val photoUrl: Uri?
    val isEmailVerified: Boolean
}

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    internal val account: FirebaseAuth.Account,
) : UserInfo {
    // Like the real user object, the verified flag is refreshed from the account by reload().
    private var verified = account.emailVerified

    override val uid: String get() = account.uid
    override val providerId: String get() = "firebase"
    override val email: String? get() = account.email
    override val displayName: String? get() = account.displayName
    override val phoneNumber: String? get() = account.phoneNumber
    override val photoUrl: Uri? get() = account.photoUrl
    override val isEmailVerified: Boolean get() = verified

    /** The "firebase" entry first, then one entry per linked provider ("password", "phone", "google.com"...). */
    val providerData: List<UserInfo>
        get() = (listOf(providerId) + account.providers).map { Info(it, uid, email, displayName, phoneNumber, photoUrl, verified) }

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        if (auth.exists(account)) Tasks.forResult(GetTokenResult("stub-id-token.$uid")) else gone()

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> = ifExists {
        if (request.setsName) account.displayName = request.displayName
    }

    fun reload(): Task<Void> = ifExists { verified = account.emailVerified }

    /** No mail can be opened here: the link counts as followed at once; reload() then shows it. */
    fun sendEmailVerification(): Task<Void> = ifExists {
        val mail = account.email ?: throw FirebaseAuthException("ERROR_MISSING_EMAIL", "This account has no email address.")
        account.emailVerified = true
        Log.i(FirebaseAuth.TAG, "verification mail sent to $mail")
    }

    fun delete(): Task<Void> = ifExists { auth.delete(account) }

    private fun ifExists(block: () -> Unit): Task<Void> = try {
        if (!auth.exists(account)) gone() else { block(); Tasks.forResult(null) }
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

    private fun <T> gone(): Task<T> = Tasks.forException(FirebaseAuthInvalidUserException(
        "ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.",
    ))

    private data class Info(
        override val providerId: String, override val uid: String, override val email: String?,
        override val displayName: String?, override val phoneNumber: String?, override val photoUrl: Uri?,
        override val isEmailVerified: Boolean,
    ) : UserInfo
}

class GetTokenResult internal constructor(val token: String?)

class UserProfileChangeRequest private constructor(internal val displayName: String?, internal val setsName: Boolean) {
    /**
     * Only a display name can be set in this stub; Firebase's builder also has setPhotoUri.
     */
    class Builder {
        private var name: String? = null
        private var setsName = false
        fun setDisplayName(displayName: String?) = apply { name = displayName; setsName = true }
        fun build() = UserProfileChangeRequest(name, setsName)
    }
}
