/*
 * Stateless comparison logic; ItemComparator wraps it for sorting.
 */
package app.ranking

import app.items.SortableItem

/**
 * The default order of recent searches: a higher priority first, and among equal priorities the
 * most recent first.
 */
class DefaultRanking {

    /** Negative when [first] ranks before [second]. */
    fun compare(first: SortableItem, second: SortableItem): Int {
        if (first.priority != second.priority) {
            // Arguments swapped for descending order: priorities 3 and 1 give 1.compareTo(3) = -1,
            // so first leads.
            return second.priority.compareTo(first.priority)
        }
        return second.timestamp.compareTo(first.timestamp)
    }
}
