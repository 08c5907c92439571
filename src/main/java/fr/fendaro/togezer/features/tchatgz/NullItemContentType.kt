package fr.fendaro.togezer.features.tchatgz

// contentType par defaut des elements : toujours null.
object NullItemContentType : (Any?) -> Nothing? {
    /**
     * A null contentType puts every item in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
