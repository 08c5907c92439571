// Stand-in for Firebase Auth's exceptions (firebase-auth is not served here): the failures the
// FirebaseAuth stand-in reports, with the real SDK's error codes ("ERROR_WRONG_PASSWORD"...).
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

/** Bad email format, wrong password, wrong or expired SMS code, bad phone number. */
open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

/** Unknown email, or an account that was deleted. */
class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

/** The email is already registered. */
class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthWeakPasswordException(errorCode: String, message: String, val reason: String?) :
    FirebaseAuthInvalidCredentialsException(errorCode, message)
