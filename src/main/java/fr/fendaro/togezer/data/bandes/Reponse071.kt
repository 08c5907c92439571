/*
 * Wraps an HTTP-style status code with optional details; ok is true for codes 200 through 299.
 */
package fr.fendaro.togezer.data.bandes

data class Reponse071(
    val code: Int,
    val statut: String? = null,
    val raison: String? = null,
    val retires: Int = 0
) { val ok: Boolean get() = code in 200..299 }
