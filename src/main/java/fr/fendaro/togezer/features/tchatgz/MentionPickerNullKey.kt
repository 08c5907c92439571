/*
 * A key function that ignores its argument and always returns null.
 */
package fr.fendaro.togezer.features.tchatgz

object MentionPickerNullKey : (Any?) -> Any? { override fun invoke(p1: Any?): Any? = null }
