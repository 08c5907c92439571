// Stand-in for Google News' RSS search that the Potes › Actus news (NewsRepository) asks, reached
// under /googlenews of this server when the debug backend is set: GET /rss/search answers an RSS
// feed with one item per interest of the query ("Cinéma OR Musique"), dated today.
package stubs.backend

import java.time.LocalDate

object RoutesGoogleNews {

    fun declarer(s: BackendStub) = with(s) {
        route("GET", "/googlenews/rss/search", publique = true, sansCle = true) {
            val termes = q("q").orEmpty().split(" OR ").map { it.trim() }.filter { it.isNotEmpty() }
            // Items here carry no pubDate or guid, unlike the items in Google News' own RSS search
            // feed.
            val items = termes.joinToString("") { t ->
                "<item><title>$t : ce qui se passe près de chez toi le ${LocalDate.now()}</title>" +
                    "<link>https://news.google.com/search?q=${java.net.URLEncoder.encode(t, "UTF-8")}</link>" +
                    "<source url=\"https://news.google.com\">Togezer Actus</source></item>"
            }
            Rep(200, "<?xml version=\"1.0\"?><rss><channel><title>$termes</title>$items</channel></rss>", "application/rss+xml; charset=utf-8")
        }
    }
}
