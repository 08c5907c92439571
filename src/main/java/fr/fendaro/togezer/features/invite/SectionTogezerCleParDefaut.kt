/*
 * Lambda that yields null for every item, leaving rows without a content type.
 */
package fr.fendaro.togezer.features.invite

private val SectionTogezerCleParDefaut: (Any?) -> Any? = { null }
