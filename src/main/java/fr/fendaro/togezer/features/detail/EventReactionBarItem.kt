/*
 * Renders one reaction chip for each index of a lazy list and turns a tap on it into a Firestore
 * write. EventReactionBarItem reads the option at the index and derives its selection and count
 * from the two shared MutableState values. It caches an EventReactionBarClick in the composer and
 * draws a Surface whose content is an EventReactionBarContent. The click launches a coroutine that
 * deletes or sets the user's reaction document. The shared states are only read here, so the chips
 * change only when other code updates those states.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.firestore.FirebaseFirestore

import fr.fendaro.togezer.ui.components.compose
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerViolet

import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Item lambda for a lazy list: it is called with the item scope, the index, the composer and the
 * caller's change flags. The index must lie within items, because an index out of range makes the
 * list lookup throw.
 */
class EventReactionBarItem(
    private val items: List<ReactionOption>,
    private val myUid: String,
    private val scope: CoroutineScope,
    private val db: FirebaseFirestore,
    private val eventId: String,
    private val myReactions: MutableState<Set<String>>,
    private val reactionCounts: MutableState<Map<String, Int>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(itemScope: LazyItemScope, i: Int, composer: Composer, over: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Merge the caller's change flags with our own checks of the item scope and index
        var dirty = over
        // When both bits of mask 6 in over are clear, the composer is asked whether itemScope
        // changed: a change adds 4 and no change adds 2. The index check below works the same way
        // with 32 or 16.
        if (over and 6 == 0) {
            dirty = over or (if (composer.changed(itemScope)) 4 else 2)
        }
        if (over and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(i)) 32 else 16)
        }
        // 0x93 is 147, so the test is false only when the masked flags equal exactly 146. For
        // example, 2 + 16 + 128 gives 146: scope and index are reported unchanged and the caller
        // set 128. In that case shouldExecute can skip the body.
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val opt = this.items[i]
            // This group must be closed by endReplaceGroup below, on the same path and before the
            // trace ends.
            composer.startReplaceGroup(466562181)
            sourceInformation(composer, "CN(opt)*130@5611L975,149@6602L570,127@5410L1762:Tier3Features.kt#ky7asu")
            val selected = (this.myReactions.value).contains(opt.emoji)
            // An emoji missing from reactionCounts counts as 0, which hides the number in the
            // chip.
            val count = (this.reactionCounts.value)[opt.emoji] ?: 0
            // Selected chips are violet at 0.2 alpha and the others white at 0.06.
            val bg = (if (selected) TogezerViolet else Color.White).copy(
                alpha = if (selected) 0.2f else 0.06f
            )
            val shape = RoundedCornerShape(20.dp)
            sourceInformationMarkerStart(composer, 1261985623, "CC(remember):Tier3Features.kt#9igjgp")
            // Kotlin's or on Booleans does not short-circuit, so all six changed calls run on
            // every pass.
            val changed = composer.changed(this.myUid)
            val changed1 = composer.changedInstance(this.scope)
            val changed2 = composer.changedInstance(this.db)
            val changed3 = composer.changed(this.eventId)
            val changed4 = composer.changed(opt)
            val changed5 = composer.changed(selected)
            var rememberedValue = composer.rememberedValue()
            // Rebuild the click handler only when one of its captured values changed
            if (changed or changed1 or changed2 or changed3 or changed4 or changed5 ||
                rememberedValue == Composer.Companion.Empty
            ) {
                // selected is captured at composition time, so a tap acts on the state shown on
                // screen. When selection flips, a new handler replaces this one.
                rememberedValue = EventReactionBarClick(this.myUid, this.scope, this.db, this.eventId, opt, selected)
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = rememberedValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            composer.compose {
            Surface(
                modifier = Modifier.clickable(onClick = onClick),
                shape = shape,
                color = bg,
                content = rememberComposableLambda(
                    552411555,
                    true,
                    EventReactionBarContent(opt, count, selected)
                ) as @Composable () -> Unit
            )
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When the item is skipped, the composer keeps its previous output for this item.
            composer.skipToGroupEnd()
        }
    }
}

/**
 * Tap on a reaction: removes my reaction when [selected], adds it otherwise, in
 * events/{eventId}/liveReactions/{uid}_{emoji}; the bar's listener then updates the counts.
 */
class EventReactionBarClick(
    private val myUid: String,
    private val scope: CoroutineScope,
    private val db: FirebaseFirestore,
    private val eventId: String,
    private val opt: ReactionOption,
    private val selected: Boolean,
) : () -> Unit {
    override fun invoke() {
        // The write runs in the caller's scope, so cancelling that scope can stop a tap before the
        // write completes.
        scope.launch {
            // The document id joins the uid and the emoji, so one user has at most one document
            // per emoji, and a repeated add overwrites it.
            val ref = db.collection("events").document(eventId)
                .collection("liveReactions").document("${myUid}_${opt.emoji}")
            try {
                // Any Throwable from delete or set is caught and discarded, and nothing in this
                // class reports it.
                if (selected) ref.delete().await()
                else ref.set(mapOf("emoji" to opt.emoji, "userUID" to myUid, "timestamp" to FieldValue.serverTimestamp())).await()
            } catch (_: Throwable) {}
        }
    }
}

/** Inside of a reaction chip: the emoji, then its count when there is one. */
class EventReactionBarContent(
    private val opt: ReactionOption,
    private val count: Int,
    private val selected: Boolean,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = composer.compose {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(opt.emoji, fontSize = 14.sp)
            // With a count of 0 only the emoji is shown; when the chip is selected, the number is
            // drawn in violet.
            if (count > 0) Text("$count", color = if (selected) TogezerViolet else OnSurfaceMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}
