/*
 * Supplies the list and the blank elements that JsonUtils.readList fills from a JSON array.
 */
package log;

import java.util.List;

import models.JsonConvertible;

public interface ItemFactory<M extends JsonConvertible> {
	List<M> newList(int capacity);
	M create();
}
