// Stand-in for the Appwrite server of the surprise mode (AppwriteClient, reached under /v1 of this
// server when the debug backend is set): the one REST call the app makes, creating a document in a
// collection. Documents are kept in BackendStub.donnees.listes under "appwrite/{database}/{collection}".
package stubs.backend

object RoutesAppwrite {

    fun declarer(s: BackendStub) = with(s) {
        route("POST", "/v1/databases/{db}/collections/{col}/documents", publique = true, sansCle = true) {
            val data = corps.optJSONObject("data") ?: refus(400, "document_invalid_structure")
            // $createdAt is epoch milliseconds here, where Appwrite returns an ISO 8601 date
            // string.
            val doc = obj("\$id" to d.id(), "\$databaseId" to v("db"), "\$collectionId" to v("col"), "\$createdAt" to System.currentTimeMillis())
            data.keys().forEach { doc.put(it, data.get(it)) }
            d.liste("appwrite/${v("db")}/${v("col")}").add(doc)
            Rep(201, doc)
        }
    }

    private val d get() = BackendStub.donnees
}
