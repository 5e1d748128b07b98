/*
 * Shares one nullable sign-in controller across the booking flow.
 */
package store

import auth.AuthController

/**
 * Holds the sign-in controller of the booking form that is open, so other parts of the booking
 * flow reach the same session. Set when the form connects; null when none is open.
 */
object BookingStore {
    var controller: AuthController? = null
        private set

    /**
     * The only public way to set or clear the controller; pass null when no form is open.
     */
    fun setController(controller: AuthController?) {
        this.controller = controller
    }
}
