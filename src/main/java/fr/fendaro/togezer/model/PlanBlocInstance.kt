package fr.fendaro.togezer.model

/**
 * Instance de bloc attachée à un plan : `id` = type de bloc (`guests`, `budget`, …), `values` =
 * valeurs saisies pour ce bloc.
 */
data class PlanBlocInstance(
    val id: String,
    val values: Map<String, String> = emptyMap(),
    val wasPrefilled: Boolean = false
)
