/*
 * Two values, DEPART and RETURN, with no data attached.
 */
package com.dalratro.dalratro.quaridex.ui

/**
 * Which leg a results screen lists.
 */
enum class TripType {
    DEPART, RETURN
}
