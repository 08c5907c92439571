/*
 * Serves contacts queries from the shared in-memory list, which tests fill after installer()
 * registers the provider.
 */
package stubs.contacts

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import org.robolectric.Robolectric
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the phone's contacts provider (ContactsContract): contacts kept in the test's
 * process, answered as the name, phone and e-mail rows of the Data table that the app queries.
 */
class CarnetAppareil : ContentProvider() {

    data class Contact(val id: String, val prenom: String, val nom: String, val telephones: List<String> = emptyList(), val emails: List<String> = emptyList())

    companion object {
        val contacts = CopyOnWriteArrayList<Contact>()

        /** Registers the provider under the contacts authority of the running test application. */
        fun installer() { Robolectric.setupContentProvider(CarnetAppareil::class.java, ContactsContract.AUTHORITY) }
    }

    /**
     * Unlike the platform provider, selection and sort are ignored, and a null projection yields
     * no columns rather than all of them.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val colonnes = projection ?: emptyArray()
        val curseur = MatrixCursor(colonnes)
        fun ligne(valeurs: Map<String, String?>) = curseur.addRow(colonnes.map { valeurs[it] })
        when (uri) {
            Phone.CONTENT_URI -> contacts.forEach { c -> c.telephones.forEach { ligne(mapOf(Phone.CONTACT_ID to c.id, Phone.NUMBER to it)) } }
            Email.CONTENT_URI -> contacts.forEach { c -> c.emails.forEach { ligne(mapOf(Email.CONTACT_ID to c.id, Email.ADDRESS to it)) } }
            ContactsContract.Data.CONTENT_URI -> if (args?.firstOrNull() == StructuredName.CONTENT_ITEM_TYPE) contacts.forEach {
                ligne(mapOf(ContactsContract.Data.CONTACT_ID to it.id, StructuredName.GIVEN_NAME to it.prenom, StructuredName.FAMILY_NAME to it.nom))
            }
        }
        return curseur
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
