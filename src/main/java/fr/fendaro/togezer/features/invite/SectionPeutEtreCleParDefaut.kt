/*
 * Default contentType lambda that returns null for any item, so no content type.
 */
package fr.fendaro.togezer.features.invite

private val SectionPeutEtreCleParDefaut: (Any?) -> Any? = { null }
