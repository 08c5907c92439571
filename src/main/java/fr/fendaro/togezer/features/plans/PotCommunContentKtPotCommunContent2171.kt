package fr.fendaro.togezer.features.plans

/** Transmet l'id de la cagnotte touchée à [onCagnotteTap]. */
internal class PotCommunContentKtPotCommunContent2171(private val onCagnotteTap: (String) ->
    Unit, private val cagnotte: CagnotteUI) : () -> Unit {
  override fun invoke() {
    // Only the id is passed on, never the whole CagnotteUI.
    onCagnotteTap(cagnotte.id)
  }
}
