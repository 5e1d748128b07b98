/*
 * Lists the outcomes and phases a live trip check can report.
 */
package app.livelink

enum class TripState {
    PriceDown,
    Available,
    PriceUp,
    NotAvailable,
    Error,
    Confirming,
    NotSet;
}
