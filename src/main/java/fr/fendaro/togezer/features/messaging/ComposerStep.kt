package fr.fendaro.togezer.features.messaging

/** Étapes du stepper du composer. */
enum class ComposerStep(val number: Int, val label: String) {
    /**
     * Step numbers are 1-based and follow declaration order.
     */
    RecipientPicker(1, "Destinataire"),
    Compose(2, "Message"),
    Preview(3, "Aperçu & envoi")
}
