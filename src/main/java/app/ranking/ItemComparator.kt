/*
 * Adapts DefaultRanking to Comparator so lists of searches can be sorted with it.
 */
package app.ranking

import app.items.SortableItem

/**
 * Orders recent searches by the given ranking.
 */
class ItemComparator(private val ranking: DefaultRanking) : Comparator<SortableItem> {

    override fun compare(first: SortableItem, second: SortableItem): Int = ranking.compare(first, second)
}
