/*
 * Applies the given per-member function to items[index], so callers supply only an index.
 */
package fr.fendaro.togezer.features.coloc

internal class MemberContentType(
    private val original: (ColocMemberUI) -> Any,
    private val items: List<ColocMemberUI>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = original(items[index])
}
