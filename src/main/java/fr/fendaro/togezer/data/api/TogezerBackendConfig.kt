package fr.fendaro.togezer.data.api

import fr.fendaro.togezer.util.EmulateurDebug

/**
 * BASE_URL is a getter, so it is read again on each access and follows later changes to the debug
 * emulator backend.
 */
object TogezerBackendConfig {

    // La clé API du backend.
    const val API_KEY: String = "YOUR_API_KEY"

    // Le backend de l'émulateur de debug, s'il est posé, prime sur l'URL par défaut.
    val BASE_URL: String get() = EmulateurDebug.backend ?: "https://backend.example"
}
