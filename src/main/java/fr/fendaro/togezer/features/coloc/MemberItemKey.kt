/*
 * Produces each lazy-list key by applying the given function to items[index].
 */
package fr.fendaro.togezer.features.coloc

internal class MemberItemKey(
    private val original: (ColocMemberUI) -> Any,
    private val items: List<ColocMemberUI>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = original(items[index])
}
