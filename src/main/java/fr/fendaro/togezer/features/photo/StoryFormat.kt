package fr.fendaro.togezer.features.photo

/**
 * aspectRatio is width over height, e.g. Story is 9/16 = 0.5625.
 */
enum class StoryFormat(val label: String, val aspectRatio: Float) {
  /** Ratio 9:16 — format Story */
  Story("Story 9:16", 9f / 16f),

  /** Ratio 1:1 — format carré */
  Square("Carré 1:1", 1f),
}
