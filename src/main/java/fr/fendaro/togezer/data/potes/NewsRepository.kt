/*
 * Fetches a news RSS search feed for up to three interest labels and turns it into NewsItem
 * objects. loadNews builds the query URL, runs a GET on the IO dispatcher and hands the whole body
 * to parseRSS. parseRSS splits the text on <item> and uses extractTag and extractTagWithAttr,
 * which do plain string searches rather than XML parsing, to read each item's title, source and
 * link. Any failure returns an empty list, the same result as finding no news.
 */
package fr.fendaro.togezer.data.potes

import android.util.Log
import fr.fendaro.togezer.util.EmulateurDebug
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NewsRepository {
    suspend fun loadNews(interests: List<InterestCategory>): List<NewsItem> = withContext(Dispatchers.IO) {
        // Empty interests return at once, with no network request.
        if (interests.isEmpty()) return@withContext emptyList()
        // Prendre les 3 premiers intérêts
        val query = interests.take(3).joinToString(" OR ") { it.label }
        // Google News, or the debug backend's stand-in under /googlenews when one is set.
        val hote = EmulateurDebug.backend?.let { "$it/googlenews" } ?: "https://news.google.com"
        // Example: labels "Jazz" and "Cinéma" give the query "Jazz OR Cinéma", encoded as
        // "Jazz+OR+Cin%C3%A9ma"; language and region are fixed to French and France.
        val url = "$hote/rss/search?q=${URLEncoder.encode(query, "UTF-8")}&hl=fr&gl=FR&ceid=FR:fr"

        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("User-Agent", "Togezer/1.0")

            val responseCode = connection.responseCode
            // Any status outside 200..299 is logged and gives an empty list, and the connection is
            // closed before returning.
            if (responseCode !in 200..299) {
                Log.e("NewsRepo", "🟥 Google News HTTP $responseCode")
                connection.disconnect()
                return@withContext emptyList()
            }

            val xml = connection.inputStream.bufferedReader().readText()
            connection.disconnect()

            // Parse RSS XML
            val newsList = parseRSS(xml)
            Log.d("NewsRepo", "🟩 ${newsList.size} news chargées pour: $query")
            newsList
        } catch (e: Exception) {
            // Timeouts, I/O errors and malformed URLs all end up here as an empty list instead of
            // propagating.
            Log.e("NewsRepo", "🟥 Erreur news: ${e.message}")
            emptyList()
        }
    }

    private fun parseRSS(xml: String): List<NewsItem> {
        val items = mutableListOf<NewsItem>()
        // drop(1) discards the channel header that comes before the first item.
        val itemBlocks = xml.split("<item>").drop(1)

        // At most ten items are read, and those with a blank title are skipped, so fewer may come
        // back.
        itemBlocks.take(10).forEach { block ->
            val title = extractTag(block, "title")
                .replace("<![CDATA[", "").replace("]]>", "").trim()
            // The source tag carries attributes, so it needs the prefix search; a missing source
            // becomes "Google News".
            val source = extractTagWithAttr(block, "source").ifBlank { "Google News" }
            val url = extractTag(block, "link").trim()

            if (title.isNotBlank()) {
                items.add(NewsItem(
                    id = UUID.randomUUID().toString(),
                    title = title,
                    source = source,
                    link = url
                ))
            }
        }
        return items
    }

    private fun extractTag(xml: String, tag: String): String {
        val open = "<$tag>"
        val close = "</$tag>"
        val start = xml.indexOf(open)
        if (start < 0) return ""
        // The close tag is searched after the opening one: for "<title>A</title>", start is 0 and
        // end is 8, giving "A".
        val end = xml.indexOf(close, start + open.length)
        if (end < 0) return ""
        return xml.substring(start + open.length, end)
    }

    private fun extractTagWithAttr(xml: String, tag: String): String {
        // Chercher juste <source> avec ou sans attribut url
        val openPrefix = "<$tag"
        val close = "</$tag>"
        val start = xml.indexOf(openPrefix)
        if (start < 0) return ""
        // Trouver le > de fermeture de la balise ouvrante
        val tagEnd = xml.indexOf(">", start)
        if (tagEnd < 0) return ""
        val end = xml.indexOf(close, tagEnd + 1)
        if (end < 0) return ""
        return xml.substring(tagEnd + 1, end).trim()
    }
}
