/*
 * Lists the selectable zen activity filters, each pairing a display emoji with its French label.
 */
package fr.fendaro.togezer.features.zen

enum class ZenFilter(val emoji: String, val labelFR: String) {
    SPA("🛁", "Spa"),
    THALASSO("🌊", "Thalasso"),
    YOGA("🧘", "Yoga"),
    MASSAGES("💆", "Massages"),
    HEALTHY("🥗", "Healthy"),
    NATURE("🌿", "Nature"),
    MEDITATION("🧘‍♂️", "Méditation"),
    PILATES("🏋️", "Pilates"),
    HAMMAM("🧖", "Hammam")
}
