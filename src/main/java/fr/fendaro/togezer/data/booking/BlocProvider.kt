/*
 * Describes outside booking sites as URL templates, opens them in a browser, and asks the app
 * backend for hotel and flight offers. A caller fills a template through buildUrl. openInBrowser
 * then wraps the result in a backend affiliate redirect when awinMID is set, and fires an
 * ACTION_VIEW intent. The companion object holds a fixed catalogue, grouped into per-category
 * lists and one combined list. searchHotels and searchFlights each POST a JSON body to BACKEND on
 * the IO dispatcher and add the current ID token when there is one. Each maps the JSON reply into
 * offer objects and returns an empty list on any exception.
 */
package fr.fendaro.togezer.data.booking

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import fr.fendaro.togezer.auth.AuthManager
import fr.fendaro.togezer.data.api.TogezerBackendConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * One immutable catalogue entry. The id also becomes the android_ suffix of the clickref parameter
 * when the link is sent through the backend redirect.
 */
data class BlocProvider(
    val id: String,
    val labelFR: String,
    val labelEN: String,
    val emoji: String,
    val urlTemplate: String,        // {destination} {startDate} {endDate} {participants}
    val awinMID: Int? = null,       // si present, le lien passe par la redirection AWIN du backend
    val category: ProviderCategory
) {
    /**
     * No entry in the catalogue uses INSURANCE, so none of the registry lists holds an insurance
     * provider.
     */
    enum class ProviderCategory { ACCOMMODATION, TRANSPORT, EXPERIENCE, INSURANCE }

    /**
     * Only two languages exist here, so any choice other than English gets the French label.
     */
    fun label(isEN: Boolean) = if (isEN) labelEN else labelFR

    /**
     * Plain string substitution where only destination is URL-encoded; dates go in raw and must
     * already be in the form the target site expects. Placeholders that a template lacks are
     * ignored, and so are arguments with no matching placeholder. With the defaults,
     * group_adults={participants} becomes group_adults=2 and checkin={startDate} becomes checkin=
     * with an empty value.
     */
    fun buildUrl(
        destination: String = "",
        startDate: String = "",
        endDate: String = "",
        participants: Int = 2
    ): String = urlTemplate
        .replace("{destination}", Uri.encode(destination))
        .replace("{startDate}", startDate)
        .replace("{endDate}", endDate)
        .replace("{participants}", "$participants")

    /**
     * Both defaults and argument order match buildUrl, so the same call shape works for either
     * method.
     */
    fun openInBrowser(
        context: Context,
        destination: String = "",
        startDate: String = "",
        endDate: String = "",
        participants: Int = 2
    ) {
        // The filled URL is built first because the redirect needs the final target, not the
        // template.
        val url = buildUrl(destination, startDate, endDate, participants)
        // The whole target URL is encoded again as one query value, so its own ? and & stay inside
        // target instead of splitting the backend query. For an entry with awinMID set, the link
        // becomes BACKEND/api/affiliate/awin?mid=<awinMID>&target=<encoded
        // url>&clickref=android_<id>.
        val deeplink = if (awinMID != null) {
            "$BACKEND/api/affiliate/awin?mid=$awinMID&target=${Uri.encode(url)}&clickref=android_$id"
        } else url
        // If no app handles ACTION_VIEW for the link, nothing opens. A non-Activity context also
        // needs FLAG_ACTIVITY_NEW_TASK, which is not set.
        try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))) } catch (e: ActivityNotFoundException) {}
    }

    /**
     * Shared instances built once with the class. Entries without awinMID open their filled
     * template directly, and entries with it always go through the backend redirect.
     */
    companion object {
        // ─── HEBERGEMENT ─────────────────────────────────────────────
        val booking = BlocProvider(
            id = "booking", labelFR = "Booking.com", labelEN = "Booking.com",
            emoji = "🏨",
            urlTemplate = "https://www.booking.com/searchresults.html?ss={destination}&checkin={startDate}&checkout={endDate}&group_adults={participants}",
            category = ProviderCategory.ACCOMMODATION
        )
        val holidu = BlocProvider(
            id = "holidu", labelFR = "Holidu (maisons)", labelEN = "Holidu (houses)",
            emoji = "🏡",
            urlTemplate = "https://www.holidu.fr/s/{destination}?checkin={startDate}&checkout={endDate}&adults={participants}",
            awinMID = 67556,
            category = ProviderCategory.ACCOMMODATION
        )
        val appartCity = BlocProvider(
            id = "appartcity", labelFR = "Appart'City", labelEN = "Appart'City",
            emoji = "🏢",
            urlTemplate = "https://www.appartcity.com/fr/search?destination={destination}&arrival={startDate}&departure={endDate}",
            awinMID = 7218,
            category = ProviderCategory.ACCOMMODATION
        )
        /**
         * This template uses only {destination} as a path segment, so dates and participants never
         * reach the site.
         */
        val auberges = BlocProvider(
            id = "auberges", labelFR = "Auberges de jeunesse", labelEN = "Youth hostels",
            emoji = "🛏️",
            urlTemplate = "https://www.hifrance.org/auberges-de-jeunesse/{destination}",
            awinMID = 117941,
            category = ProviderCategory.ACCOMMODATION
        )
        val hrs = BlocProvider(
            id = "hrs", labelFR = "HRS (300 000 hôtels)", labelEN = "HRS (300,000 hotels)",
            emoji = "🏨",
            urlTemplate = "https://www.hrs.com/fr/recherche-hotel?query={destination}&startDate={startDate}&endDate={endDate}",
            awinMID = 13263,
            category = ProviderCategory.ACCOMMODATION
        )
        val hostelworld = BlocProvider(
            id = "hostelworld", labelFR = "Hostelworld", labelEN = "Hostelworld",
            emoji = "🌍",
            urlTemplate = "https://www.hostelworld.com/st/hostels/{destination}?dateFrom={startDate}&dateTo={endDate}",
            category = ProviderCategory.ACCOMMODATION
        )

        // ─── TRANSPORT ───────────────────────────────────────────────
        val blablacar = BlocProvider(
            id = "blablacar", labelFR = "BlaBlaCar", labelEN = "BlaBlaCar",
            emoji = "🚗",
            urlTemplate = "https://www.blablacar.fr/search?fn={destination}&fc=&tn=&tc=&db={startDate}",
            category = ProviderCategory.TRANSPORT
        )
        /**
         * The destination fills the origin parameter here, and only the start date is used;
         * endDate and participants are dropped.
         */
        val trainline = BlocProvider(
            id = "trainline", labelFR = "Trainline", labelEN = "Trainline",
            emoji = "🚄",
            urlTemplate = "https://www.thetrainline.com/fr/book/results?origin={destination}&outwardDate={startDate}",
            category = ProviderCategory.TRANSPORT
        )
        val rentacar = BlocProvider(
            id = "rentacar", labelFR = "Rent a Car", labelEN = "Rent a Car",
            emoji = "🚘",
            urlTemplate = "https://www.rentacar.fr/location-voiture/{destination}?dateDepart={startDate}&dateRetour={endDate}",
            awinMID = 7427,
            category = ProviderCategory.TRANSPORT
        )
        val europcar = BlocProvider(
            id = "europcar", labelFR = "Europcar", labelEN = "Europcar",
            emoji = "🚘",
            urlTemplate = "https://www.europcar.fr/fr-fr/booking?pickupLocation={destination}&pickupDate={startDate}&returnDate={endDate}",
            awinMID = 7418,
            category = ProviderCategory.TRANSPORT
        )
        val vipCars = BlocProvider(
            id = "vipcars", labelFR = "VIP Cars", labelEN = "VIP Cars",
            emoji = "🏎️",
            urlTemplate = "https://www.vipcars.com/fr/?pickup_location={destination}&pickup_date={startDate}&return_date={endDate}",
            awinMID = 58019,
            category = ProviderCategory.TRANSPORT
        )
        val yescapa = BlocProvider(
            id = "yescapa", labelFR = "Yescapa (vans)", labelEN = "Yescapa (vans)",
            emoji = "🚐",
            urlTemplate = "https://www.yescapa.fr/search?address={destination}&start={startDate}&end={endDate}",
            awinMID = 52893,
            category = ProviderCategory.TRANSPORT
        )
        val free2move = BlocProvider(
            id = "free2move", labelFR = "Free2Move", labelEN = "Free2Move",
            emoji = "🔑",
            urlTemplate = "https://www.free2move.com/fr-FR/car-sharing/{destination}",
            awinMID = 67890,
            category = ProviderCategory.TRANSPORT
        )
        /**
         * The template has no placeholders, so every argument to buildUrl is dropped and the same
         * page always opens, apart from the redirect wrapping.
         */
        val brittanyFerries = BlocProvider(
            id = "brittany", labelFR = "Brittany Ferries", labelEN = "Brittany Ferries",
            emoji = "⛴️",
            urlTemplate = "https://www.brittany-ferries.fr/traversees",
            awinMID = 114552,
            category = ProviderCategory.TRANSPORT
        )

        // ─── EXPERIENCES ─────────────────────────────────────────────
        val getYourGuide = BlocProvider(
            id = "gyg", labelFR = "GetYourGuide", labelEN = "GetYourGuide",
            emoji = "🎒",
            urlTemplate = "https://www.getyourguide.com/s/?q={destination}&date_from={startDate}&date_to={endDate}",
            category = ProviderCategory.EXPERIENCE
        )
        val tiqets = BlocProvider(
            id = "tiqets", labelFR = "Tiqets", labelEN = "Tiqets",
            emoji = "🎫",
            urlTemplate = "https://www.tiqets.com/fr/search?query={destination}",
            awinMID = 7437,
            category = ProviderCategory.EXPERIENCE
        )
        val manawa = BlocProvider(
            id = "manawa", labelFR = "Manawa", labelEN = "Manawa",
            emoji = "⛷️",
            urlTemplate = "https://www.manawa.com/fr/recherche?q={destination}",
            awinMID = 74920,
            category = ProviderCategory.EXPERIENCE
        )
        val sportDecouverte = BlocProvider(
            id = "sportdec", labelFR = "Sport Découverte", labelEN = "Sport Découverte",
            emoji = "🪂",
            urlTemplate = "https://www.sport-decouverte.com/recherche?q={destination}",
            awinMID = 75954,
            category = ProviderCategory.EXPERIENCE
        )
        val fnacSpectacles = BlocProvider(
            id = "fnac", labelFR = "Fnac Spectacles", labelEN = "Fnac Spectacles",
            emoji = "🎭",
            urlTemplate = "https://www.fnacspectacles.com/recherche?q={destination}",
            awinMID = 12494,
            category = ProviderCategory.EXPERIENCE
        )
        val visorando = BlocProvider(
            id = "visorando", labelFR = "Visorando", labelEN = "Visorando",
            emoji = "🦶",
            urlTemplate = "https://www.visorando.com/recherche?q={destination}",
            category = ProviderCategory.EXPERIENCE
        )

        // ─── REGISTRE ────────────────────────────────────────────────
        val accommodationProviders = listOf(booking, holidu, appartCity, auberges, hrs, hostelworld)
        /**
         * Order inside each list is kept as written, so any screen that walks these lists shows
         * entries in that order.
         */
        val transportProviders     = listOf(blablacar, trainline, rentacar, europcar, vipCars, yescapa, free2move, brittanyFerries)
        val experienceProviders    = listOf(getYourGuide, tiqets, manawa, sportDecouverte, fnacSpectacles, visorando)
        /**
         * Concatenates the three lists in accommodation, transport, then experience order. A
         * provider declared above but added to none of the lists would not appear here.
         */
        val allProviders = accommodationProviders + transportProviders + experienceProviders
    }
}

private const val AWIN_AFFID = "YOUR_AWIN_AFFILIATE_ID"

/**
 * One base URL shared by the affiliate redirect links and both search calls; internal so other
 * files in the module can reach it.
 */
internal val BACKEND = TogezerBackendConfig.BASE_URL

// En cas d'erreur, une liste vide est renvoyée.
suspend fun searchHotels(
    destination: String,
    checkIn: String,
    checkOut: String,
    guests: Int = 2
): List<HotelOffer> = withContext(Dispatchers.IO) {
    // Any failure lands in the catch below. That includes no network, a 4xx or 5xx status (reading
    // inputStream throws for those) and a reply that is not valid JSON.
    try {
        val url = URL("$BACKEND/api/nuitee/search")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("x-api-key", "YOUR_API_KEY")
        // The Authorization header is sent only when currentIdToken returns a value; otherwise the
        // request carries just the API key header.
        AuthManager.currentIdToken()?.let { token ->
            conn.setRequestProperty("Authorization", "Bearer $token")
        }
        // doOutput has to be true before outputStream is requested, or HttpURLConnection refuses
        // to open a body stream for the POST.
        conn.doOutput = true

        val body = JSONObject().apply {
            put("destination", destination)
            put("checkin", checkIn)
            put("checkout", checkOut)
            put("guests", guests)
        }
        // Writing the body and then reading inputStream is what actually sends the request and
        // waits for the reply. toByteArray encodes in UTF-8.
        conn.outputStream.write(body.toString().toByteArray())

        val response = conn.inputStream.bufferedReader().readText()
        val json = JSONObject(response)
        // A reply object with no hotels array gives an empty list rather than an exception.
        val hotelsArray = json.optJSONArray("hotels") ?: JSONArray()

        (0 until hotelsArray.length()).map { i ->
            val h = hotelsArray.getJSONObject(i)
            // Missing fields fall back quietly: stars to 0, price to 0.0, currency to EUR, and
            // text fields to empty strings. imageUrl uses a null fallback, so it can be null when
            // image is absent.
            HotelOffer(
                id = h.optString("hotelId"),
                name = h.optString("name"),
                stars = h.optInt("starRating", 0),
                price = h.optDouble("price", 0.0),
                currency = h.optString("currency", "EUR"),
                roomName = h.optString("roomName", ""),
                boardType = h.optString("boardName", ""),
                imageUrl = h.optString("image", null),
                cancellation = h.optString("cancellation", ""),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }
}

// En cas d'erreur, une liste vide est renvoyée.
suspend fun searchFlights(
    from: String,
    to: String,
    departureDate: String,
    passengers: Int = 1,
): List<FlightOffer> = withContext(Dispatchers.IO) {
    try {
        val url = URL("$BACKEND/api/flights/search")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("x-api-key", "YOUR_API_KEY")
        AuthManager.currentIdToken()?.let { token ->
            conn.setRequestProperty("Authorization", "Bearer $token")
        }
        conn.doOutput = true

        val body = JSONObject().apply {
            put("from", from)
            put("to", to)
            put("departureDate", departureDate)
            put("passengers", passengers)
        }
        conn.outputStream.write(body.toString().toByteArray())

        val response = conn.inputStream.bufferedReader().readText()
        // Unlike the hotel search, the flight reply must be a top-level JSON array. An object
        // reply throws here and ends as an empty list.
        val json = JSONArray(response)

        (0 until json.length()).map { i ->
            val f = json.getJSONObject(i)
            // Only the first segment is read, so a multi-leg offer shows the first leg's airline,
            // airports and times. With no segments, an empty object stands in, giving blank
            // strings and a duration of 0.
            val segment = f.optJSONArray("segments")?.optJSONObject(0) ?: JSONObject()
            // Airline and timing fields come from the segment, while id, price, currency, cabin
            // class and baggage come from the offer itself. optDouble without a fallback gives NaN
            // when totalPrice is missing, not 0.0 as in the hotel mapping.
            FlightOffer(
                id = f.optString("id"),
                airline = segment.optString("airline"),
                airlineName = segment.optString("airlineName"),
                flightNumber = segment.optString("flightNumber"),
                departureAirport = segment.optString("departureAirport"),
                arrivalAirport = segment.optString("arrivalAirport"),
                departureTime = segment.optString("departureDateTime"),
                arrivalTime = segment.optString("arrivalDateTime"),
                durationMinutes = segment.optInt("durationMinutes"),
                price = f.optDouble("totalPrice"),
                currency = f.optString("currency", "EUR"),
                cabinClass = f.optString("cabinClass", "economy"),
                baggageIncluded = f.optBoolean("baggageIncluded", false),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }
}
