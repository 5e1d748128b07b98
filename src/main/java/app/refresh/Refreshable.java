/*
 * Declares one no-argument refresh callback for implementers to supply.
 */
package app.refresh;

public interface Refreshable {
    void refresh();
}
