/*
 * Builds the device's address-book list in three ContentResolver passes on the IO dispatcher. The
 * name pass creates one entry per CONTACT_ID in a shared map. The phone and email passes then only
 * append to entries already in that map, so the name pass must run first. Entries are finally
 * copied into immutable contacts, with their lists deduplicated, and sorted by lowercased given
 * name.
 */
package fr.fendaro.togezer.data.potes

import android.content.Context
import android.provider.ContactsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Charge la liste des contacts téléphoniques de l'appareil.
 *
 * Toute la query passe sur `Dispatchers.IO`.
 *
 * Dédup : CONTACT_ID unique servant de clé. On agrège les phones et emails de
 * chaque contact dans une liste puis on dédoublonne.
 */
class ContactsRepository {

    suspend fun loadContacts(context: Context): List<AndroidContact> = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val byId = mutableMapOf<String, MutableContact>()

        // 1. Récupérer les noms depuis StructuredName — clé canonique unique
        val nameCursor = resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.PHOTO_URI,
            ),
            "${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE),
            null,
        )
        // A null cursor leaves the map empty, so the later passes attach nothing and the result is
        // an empty list.
        nameCursor?.use {
            val idIdx = it.getColumnIndex(ContactsContract.Data.CONTACT_ID)
            val givenIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
            val familyIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
            val photoIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHOTO_URI)

            while (it.moveToNext()) {
                val id = it.getString(idIdx) ?: continue
                val given = it.getString(givenIdx).orEmpty()
                val family = it.getString(familyIdx).orEmpty()
                // A contact whose given and family names are both blank gets no entry, so its
                // phones and emails are dropped later too.
                if (given.isBlank() && family.isBlank()) continue
                // getColumnIndex returns -1 for a missing column, so the photo falls back to null
                // instead of failing the read.
                val photo = if (photoIdx >= 0) it.getString(photoIdx) else null
                // getOrPut keeps the first StructuredName row seen for an id, and later rows for
                // the same contact are ignored.
                byId.getOrPut(id) {
                    MutableContact(id, given, family, photo)
                }
            }
        }

        // 2. Attacher les téléphones
        resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            ),
            null, null, null,
        )?.use {
            val idIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val nIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (it.moveToNext()) {
                val id = it.getString(idIdx) ?: continue
                val n = it.getString(nIdx) ?: continue
                // Numbers whose CONTACT_ID has no entry from the name pass are silently discarded.
                byId[id]?.phones?.add(n)
            }
        }

        // 3. Attacher les emails
        resolver.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
            ),
            null, null, null,
        )?.use {
            val idIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)
            val eIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)
            while (it.moveToNext()) {
                val id = it.getString(idIdx) ?: continue
                val e = it.getString(eIdx) ?: continue
                byId[id]?.emails?.add(e)
            }
        }

        // distinct removes only exact string repeats, so "06 12" and "0612" both stay. Sorting on
        // the lowercased given name puts contacts with an empty given name first.
        byId.values
            .map { c -> AndroidContact(
                id = c.id,
                givenName = c.givenName,
                familyName = c.familyName,
                phones = c.phones.distinct(),
                emails = c.emails.distinct(),
                photoUri = c.photoUri,
            ) }
            .sortedBy { it.givenName.lowercase() }
    }

    /**
     * Mutable accumulator used only while the cursors are read, and it never leaves loadContacts.
     */
    private class MutableContact(
        val id: String,
        val givenName: String,
        val familyName: String,
        val photoUri: String?,
        val phones: MutableList<String> = mutableListOf(),
        val emails: MutableList<String> = mutableListOf(),
    )
}
