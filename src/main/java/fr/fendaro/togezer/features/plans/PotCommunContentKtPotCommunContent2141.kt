package fr.fendaro.togezer.features.plans

/** Transmet l'id de la coloc touchée à [onColocTap]. */
internal class PotCommunContentKtPotCommunContent2141(private val onColocTap: (String) -> Unit,
  private val coloc: ColocUI) : () -> Unit {
  override fun invoke() {
    // Only the id is passed on, never the whole ColocUI.
    onColocTap(coloc.id)
  }
}
