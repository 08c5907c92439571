/*
 * Holds one message text plus an isUser flag; equality compares both.
 */
package fr.fendaro.togezer.features.detail

data class ChatMsg(val isUser: Boolean, val text: String)
