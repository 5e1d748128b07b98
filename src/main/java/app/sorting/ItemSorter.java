/*
 * Sorts a list of items in place with an ItemComparator built on DefaultRanking.
 */
package app.sorting;

import java.util.Collections;
import java.util.List;

import app.items.SortableItem;
import app.ranking.DefaultRanking;
import app.ranking.ItemComparator;

public class ItemSorter {

    public static void sort(List<SortableItem> items) {
        // Collections.sort is stable, so items that rank equal keep their original order.
        Collections.sort(items, new ItemComparator(new DefaultRanking()));
    }
}
