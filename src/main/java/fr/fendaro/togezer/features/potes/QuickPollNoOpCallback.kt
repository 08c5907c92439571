package fr.fendaro.togezer.features.potes

/** Rappel de vote sans effet, partagé. */
internal object QuickPollNoOpCallback : (String) -> Unit {
    /**
     * The vote id is ignored on purpose, and one shared instance lets a remembered value stay the
     * same across recompositions.
     */
    override fun invoke(it: String) {}
}
