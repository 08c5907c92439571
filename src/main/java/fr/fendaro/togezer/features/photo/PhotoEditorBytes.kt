/*
 * Downloads the full content at a URL into memory as bytes, off the main thread.
 */
package fr.fendaro.togezer.features.photo

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPhotoBytes(url: String): ByteArray = withContext(Dispatchers.IO) {
    URL(url).openStream().use { it.readBytes() }
}
