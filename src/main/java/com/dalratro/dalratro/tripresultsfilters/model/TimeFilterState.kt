/*
 * Gives a Triple's first, second and third parts the names morning, afternoon and evening, so
 * readers can use those names instead.
 */
package com.dalratro.dalratro.tripresultsfilters.model

/**
 * Morning, afternoon and evening selection of the time-of-day filter. It travels as the
 * "activeTimeFilter" extra, read back as a Triple, so it is one.
 */
typealias TimeFilterState<A, B, C> = Triple<A, B, C>

val <A> TimeFilterState<A, *, *>.morning: A
    get() = first

val <B> TimeFilterState<*, B, *>.afternoon: B
    get() = second

val <C> TimeFilterState<*, *, C>.evening: C
    get() = third
