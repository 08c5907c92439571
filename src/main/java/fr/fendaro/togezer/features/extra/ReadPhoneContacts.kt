/*
 * Reads phone-number rows from the device contacts provider, sorted by display name, and returns
 * one ImportableContact per distinct number. A null cursor gives an empty list, and any exception
 * is logged and returns the contacts collected before it.
 */
package fr.fendaro.togezer.features.extra

import android.content.Context
import android.provider.ContactsContract
import android.util.Log

fun readPhoneContacts(context: Context): List<ImportableContact> { val result  = mutableListOf<ImportableContact>()
    val seen    = mutableSetOf<String>()
    return try {
        val cursor = context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            ),
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
        ) ?: return result
        cursor.use { cur ->
            while (cur.moveToNext()) { val name   = cur.getString(0) ?: ""
                val number = cur.getString(1) ?: ""
                if (name.isBlank() || number.isBlank()) continue
                // Numbers are compared as raw text and rows arrive sorted by name, so a number
                // shared by two contacts keeps the alphabetically first name.
                if (seen.add(number)) result.add(ImportableContact(name, number)) }; }
        result }
    catch (e: Exception) {
        Log.e("ContactsImport", "🟥 lecture du carnet : ${e.message}")
        result
    }
}
