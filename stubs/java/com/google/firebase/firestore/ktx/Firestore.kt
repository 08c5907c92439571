// Stand-in for Firebase Firestore: the `Firebase.firestore` extension, giving the database kept in
// the app's process (see ../FirebaseFirestore.kt).
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

val Firebase.firestore: FirebaseFirestore get() = FirebaseFirestore.getInstance()
