/*
 * Wraps Compose's UriHandler as a callable that opens a URL, ignoring blank strings.
 */
package fr.fendaro.togezer.features.experiences

import androidx.compose.ui.platform.UriHandler

internal class OpenUrl(private val uriHandler: UriHandler) {
    operator fun invoke(url: String) {
        if (url.isNotBlank()) uriHandler.openUri(url)
    }
}
