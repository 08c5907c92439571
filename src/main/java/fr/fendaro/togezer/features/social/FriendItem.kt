/*
 * Draws the item at a given list index as a FriendCard.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

public class FriendItem(private val items: List<@kotlin.jvm.JvmSuppressWildcards Any?>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        invokeimpl(scope, index)
    }

    @Composable
    fun invokeimpl(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the element at this index is not a DNAFriend.
        val friend = items[index] as DNAFriend
        FriendCard(friend)
    }
}
