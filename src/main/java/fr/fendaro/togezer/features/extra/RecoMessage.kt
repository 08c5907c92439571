package fr.fendaro.togezer.features.extra

/** Un message de la reco de lieux : qui parle (« user » ou « assistant ») et ce qui est dit ; [id] le distingue dans la liste. */
internal data class RecoMessage(val id: String, val role: String, val content: String)
