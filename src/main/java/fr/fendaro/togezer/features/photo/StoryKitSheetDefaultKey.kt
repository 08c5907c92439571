package fr.fendaro.togezer.features.photo

// Default content type for the theme list: no item declares one.
object StoryKitSheetDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
