// Part of the backend stand-in: the server reads and writes the app's documents in the same
// (stand-in) Firestore database the app uses, as the real backend shares the app's database, and
// reads the signed-in account from the Auth stand-in; every account's `users` document is projected
// into its public profile as the server's trigger does.
package stubs.backend

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

object DocumentsPartages : BackendStub.Documents {

    init {
        // The server projects every account whose `users` document is written or changed, as its trigger does.
        val vus = HashMap<String, Any?>()
        FirebaseFirestore.getInstance().collection("users").addSnapshotListener { s, _ ->
            s?.documents.orEmpty().filter { vus.put(it.id, it.data) != it.data && it.id !in BackendStub.donnees.supprimes }
                .forEach { synchronized(BackendStub.donnees) { BackendStub.donnees.projeter(it.id) } }
        }
    }

    private fun ref(chemin: String): DocumentReference {
        val p = chemin.split('/')
        var r = FirebaseFirestore.getInstance().collection(p[0]).document(p[1])
        for (i in 2 until p.size step 2) r = r.collection(p[i]).document(p[i + 1])
        return r
    }

    override fun lire(chemin: String): Map<String, Any?>? = ref(chemin).get().result.data

    override fun ecrire(chemin: String, champs: Map<String, Any?>) {
        ref(chemin).set(champs.mapValues { it.value ?: FieldValue.delete() }, SetOptions.merge())
    }

    override fun tous(chemin: String): Map<String, Map<String, Any?>> =
        FirebaseFirestore.getInstance().collection(chemin).get().result.documents.associate { it.id to it.data.orEmpty() }

    /**
     * Only the account signed in through FirebaseAuth is reached here and in compte below: another
     * uid is neither deleted nor found (null), whereas Firebase Admin's deleteUser and getUser act
     * on any uid.
     */
    override fun supprimerCompte(uid: String) {
        FirebaseAuth.getInstance().currentUser?.takeIf { it.uid == uid }?.delete()
    }

    override fun compte(uid: String): Map<String, Any?>? =
        FirebaseAuth.getInstance().currentUser?.takeIf { it.uid == uid }?.let { u ->
            mapOf(
                "email" to u.email,
                "emailVerified" to u.isEmailVerified,
                "providers" to u.providerData.map { it.providerId },
                "displayName" to u.displayName,
            )
        }
}
