package fr.fendaro.togezer.features.ai

//
// Domain model for an insight, with French and English texts.
//

data class TGZInsight(
    val id: String,
    val type: String,
    val messageFR: String,
    val messageEN: String = "",
    val detailFR: String? = null,
    val detailEN: String? = null,
    val actionLabelFR: String? = null,
    val actionLabelEN: String? = null,
    val shareText: String? = null,
    val bandId: String? = null,
    val eventId: String? = null,
    val metadata: Map<String, String> = emptyMap()
)
